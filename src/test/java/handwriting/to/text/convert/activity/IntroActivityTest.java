package handwriting.to.text.convert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import handwriting.to.text.convert.Host;
import handwriting.to.text.convert.R;
import handwriting.to.text.convert.utils.CryptUtils;
import handwriting.to.text.convert.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void firstRunShowsTheIntroThenThePayWallThenTheCamera() {
        IntroActivity intro = Host.launch(IntroActivity.class, null);
        assertEquals("Handwriting to text", ((TextView) intro.findViewById(R.id.tvSlideTitle)).getText().toString());
        assertEquals(intro.getString(R.string.intro_page1_desc), ((TextView) intro.findViewById(R.id.tvSlideDesc)).getText().toString());

        intro.findViewById(R.id.btnNext).performClick();
        Intent payWall = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(PremiumActivity.class.getName(), payWall.getComponent().getClassName());

        // back from the pay wall unpaid, and no interstitial has loaded: the camera screen
        shadowOf(intro).receiveResult(payWall, Activity.RESULT_OK, new Intent());
        assertEquals(CameraXLiveActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void laterRunsRouteUnpaidToThePayWallAndPaidToTheCamera() {
        PreferenceUtils.setFirstRun(RuntimeEnvironment.getApplication(), false);
        IntroActivity unpaid = Host.launch(IntroActivity.class, null);
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(unpaid).getNextStartedActivityForResult().intent.getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(CryptUtils.salt_md5("premiumw", CryptUtils.DEFAULT_SALT), true).commit();
        IntroActivity paid = Host.launch(IntroActivity.class, null);
        assertEquals(CameraXLiveActivity.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
        assertTrue(paid.isFinishing());
    }
}
