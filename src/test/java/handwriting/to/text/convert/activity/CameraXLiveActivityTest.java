/*
 * Drives the live camera screen end to end under Robolectric. Each test starts from a fresh launch
 * of the activity through Host, and the camera is shut down after each test. The first test waits
 * for the preview to bind a camera and reads that camera from a private field through reflection.
 * It then checks the torch and a shutter press when the host's camera sends no frames. The second
 * test checks that the back button and the back key both open the history screen.
 */
package handwriting.to.text.convert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.TorchState;

import com.google.android.gms.ads.AdView;

import handwriting.to.text.convert.Host;
import handwriting.to.text.convert.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CameraXLiveActivityTest {

    /**
     * The activity under test, launched again before every test.
     */
    private CameraXLiveActivity camera;

    @Before
    public void setUp() throws Exception {
        Host.start();
        camera = Host.launch(CameraXLiveActivity.class, null);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs @After methods even when a test fails, so the camera is shut down after every
        // test and the next test does not start with it still held.
        Host.shutDownCamera();
    }

    @Test
    public void thePreviewBindsToTheCameraItsTorchTurnsOnAndTheShutterFindsNoFrame() throws Exception {
        // the camera provider starts and binds the preview to the host's camera
        assertTrue(Host.idleUntil(() -> bound() != null));
        // A toast at this point would mean the camera failed to start, so the screen must still be
        // silent once binding succeeds.
        assertNull(ShadowToast.getTextOfLatestToast());

        LinearLayout ad = camera.findViewById(R.id.ad_view);
        // The ad container must hold an AdView as its first child once the screen is up.
        assertTrue(ad.getChildAt(0) instanceof AdView);

        // The id is spelled btnLigth in the layout. The torch state is read from the bound
        // camera's info, so the check below waits until the camera reports TorchState.ON.
        camera.findViewById(R.id.btnLigth).performClick();
        assertTrue(Host.idleUntil(() -> bound().getCameraInfo().getTorchState().getValue() == TorchState.ON));

        // the host's camera sends no frames
        camera.findViewById(R.id.fabCamera).performClick();
        // The toast is posted to the main looper, so the looper is drained before reading it.
        Host.idle();
        assertEquals("Can not get photo image", ShadowToast.getTextOfLatestToast());
        // After the failed capture the shutter is enabled again and the progress spinner is
        // hidden, so the user can retry.
        assertTrue(camera.findViewById(R.id.fabCamera).isEnabled());
        assertEquals(View.GONE, camera.findViewById(R.id.circularProgressBar).getVisibility());
    }

    /**
     * Reads the activity's private bindedCamera field. It returns null until the provider has
     * bound the preview, which is what the first wait in the test relies on.
     */
    private Camera bound() {
        try {
            Field field = CameraXLiveActivity.class.getDeclaredField("bindedCamera");
            field.setAccessible(true);
            return (Camera) field.get(camera);
        } catch (ReflectiveOperationException e) {
            // Wraps reflection failures in AssertionError so a renamed or removed field fails the
            // test instead of forcing a checked exception on every caller.
            throw new AssertionError(e);
        }
    }

    @Test
    public void backOpensTheHistory() {
        camera.findViewById(R.id.btnBack).performClick();
        // getNextStartedActivity removes the intent it returns, so the check after the back key
        // sees only the start made by that key.
        assertEquals(HistoryActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        assertTrue(camera.isFinishing());
        camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HistoryActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }
}
