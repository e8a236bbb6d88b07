package handwriting.to.text.convert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.TorchState;

import com.google.android.gms.ads.AdView;

import handwriting.to.text.convert.Host;
import handwriting.to.text.convert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CameraXLiveActivityTest {

    private CameraXLiveActivity camera;

    @Before
    public void setUp() throws Exception {
        Host.start();
        camera = Host.launch(CameraXLiveActivity.class, null);
    }

    @Test
    public void thePreviewBindsToTheCameraWhoseTorchFocusAndZoomWorkAndTheShutterFindsNoFrame() throws Exception {
        // the camera provider starts and binds the preview to the host's camera
        assertTrue(Host.idleUntil(() -> bound() != null));
        assertNull(ShadowToast.getTextOfLatestToast());

        LinearLayout ad = camera.findViewById(R.id.ad_view);
        assertTrue(ad.getChildAt(0) instanceof AdView);

        camera.findViewById(R.id.btnLigth).performClick();
        assertTrue(Host.idleUntil(() -> bound().getCameraInfo().getTorchState().getValue() == TorchState.ON));

        // a tap focuses there, a spreading pinch zooms in
        View preview = camera.findViewById(R.id.preview_view);
        long t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 100, 0));
        preview.dispatchTouchEvent(ResultScreensTest.event(t, MotionEvent.ACTION_DOWN, 1, 200, 200));
        preview.dispatchTouchEvent(ResultScreensTest.event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200, 300));
        preview.dispatchTouchEvent(ResultScreensTest.event(t + 50, MotionEvent.ACTION_MOVE, 2, 100, 400));
        preview.dispatchTouchEvent(ResultScreensTest.event(t + 100, MotionEvent.ACTION_MOVE, 2, 50, 450));
        assertTrue(Host.idleUntil(() -> bound().getCameraInfo().getZoomState().getValue().getZoomRatio() > 1.2f));

        // the host's camera sends no frames
        camera.findViewById(R.id.fabCamera).performClick();
        Host.idle();
        assertEquals("Can not get photo image", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.findViewById(R.id.fabCamera).isEnabled());
        assertEquals(View.GONE, camera.findViewById(R.id.circularProgressBar).getVisibility());
    }

    private Camera bound() {
        try {
            Field field = CameraXLiveActivity.class.getDeclaredField("bindedCamera");
            field.setAccessible(true);
            return (Camera) field.get(camera);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void backOpensTheHistory() {
        camera.findViewById(R.id.btnBack).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        assertTrue(camera.isFinishing());
        camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HistoryActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }
}
