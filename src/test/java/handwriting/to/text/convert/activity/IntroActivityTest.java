/*
 * Checks how the intro screen routes the user on first and later runs, paid or unpaid, and that a
 * screen rotation neither repeats the intro nor starts the pay wall twice. The pay wall is started
 * for a result. Returning RESULT_OK from it leads on to the camera screen, and the intro finishes.
 * The rotate helper recreates the activity from its saved state, so each assertion after a
 * rotation runs against the new instance.
 */
package handwriting.to.text.convert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import handwriting.to.text.convert.Host;
import handwriting.to.text.convert.R;
import handwriting.to.text.convert.utils.CryptUtils;
import handwriting.to.text.convert.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void firstRunShowsTheIntroThenThePayWallThenTheCamera() {
        // A fresh start has the first-run flag set, so the first intro slide is shown.
        IntroActivity intro = Host.launch(IntroActivity.class, null);
        assertEquals("Handwriting to text", ((TextView) intro.findViewById(R.id.tvSlideTitle)).getText().toString());
        assertEquals(intro.getString(R.string.intro_page1_desc), ((TextView) intro.findViewById(R.id.tvSlideDesc)).getText().toString());

        intro.findViewById(R.id.btnNext).performClick();
        // The pay wall is started for a result, so it appears in the for-result queue.
        Intent payWall = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(PremiumActivity.class.getName(), payWall.getComponent().getClassName());

        // back from the pay wall unpaid, and no interstitial has loaded: the camera screen
        shadowOf(intro).receiveResult(payWall, Activity.RESULT_OK, new Intent());
        assertEquals(CameraXLiveActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    /** The screen turns: the activity saves its state and ends, and a new one starts from that state. */
    private static ActivityController<IntroActivity> rotate(ActivityController<IntroActivity> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        return Robolectric.buildActivity(IntroActivity.class).setup(state);
    }

    @Test
    public void aRotatedIntroShowsTheIntroAgainAndAnOpenPayWallIsNotStartedTwice() {
        ActivityController<IntroActivity> intro = rotate(Robolectric.buildActivity(IntroActivity.class).setup());
        assertNotNull(intro.get().findViewById(R.id.introPager));
        // A rotation before Next was pressed starts nothing and leaves the pager showing.
        assertNull(shadowOf(intro.get()).getNextStartedActivity());

        intro.get().findViewById(R.id.btnNext).performClick();
        Intent payWall = shadowOf(intro.get()).getNextStartedActivityForResult().intent;
        // Removes the same start from the plain started-activity queue, so the check after the
        // rotation sees only starts made after it.
        shadowOf(intro.get()).getNextStartedActivity();
        intro = rotate(intro);
        assertNull(shadowOf(intro.get()).getNextStartedActivity());
        // The result is delivered to the rotated activity, which must still act on it and open the
        // camera.
        shadowOf(intro.get()).receiveResult(payWall, Activity.RESULT_OK, new Intent());
        assertEquals(CameraXLiveActivity.class.getName(), shadowOf(intro.get()).getNextStartedActivity().getComponent().getClassName());

        // a later run, unpaid: the pay wall that routing opened is not opened again
        ActivityController<IntroActivity> routing = Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals(PremiumActivity.class.getName(), shadowOf(routing.get()).getNextStartedActivity().getComponent().getClassName());
        rotate(routing);
        // The rotation of this routing instance must not start a second pay wall.
        assertNull(shadowOf(routing.get()).getNextStartedActivity());
    }

    @Test
    public void laterRunsRouteUnpaidToThePayWallAndPaidToTheCamera() {
        // Clearing the first-run flag skips the intro slides.
        PreferenceUtils.setFirstRun(RuntimeEnvironment.getApplication(), false);
        IntroActivity unpaid = Host.launch(IntroActivity.class, null);
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(unpaid).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The paid flag is stored under the salted MD5 of the premiumw SKU, not under the SKU name
        // itself.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(CryptUtils.salt_md5("premiumw", CryptUtils.DEFAULT_SALT), true).commit();
        IntroActivity paid = Host.launch(IntroActivity.class, null);
        assertEquals(CameraXLiveActivity.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
        assertTrue(paid.isFinishing());
    }
}
