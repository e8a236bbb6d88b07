package handwriting.to.text.convert;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import handwriting.to.text.convert.activity.CameraXLiveActivity;
import handwriting.to.text.convert.activity.ImageRecognizeActivity;
import handwriting.to.text.convert.service.RecognizeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does and Robolectric does not: the user grants the manifest's
 * permissions, RecognizeService hands its binder to whoever binds it, and the progress bar's
 * endless animation does not keep the main looper busy. Also starts screens and reads them.
 */
public final class Host {

    public static RecognizeService start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        ShadowChoreographer.setPaused(true);
        RecognizeService service = Robolectric.setupService(RecognizeService.class);
        Intent intent = new Intent(app, RecognizeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, RecognizeService.class), service.onBind(intent));
        return service;
    }

    /**
     * Starts the vision server replacement of stubs/ on a free loopback port and points the app at
     * it; the caller destroys the process.
     */
    public static Process startVisionServer() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("java", "stubs/vision/VisionServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) throw new IOException("vision server: " + line);
        System.setProperty("vision.server", "http://127.0.0.1:" + port);
        return server;
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen that the given one started last, as Android would. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** The user opens a picture through the camera screen's picker; returns the result screen that follows. */
    public static ImageRecognizeActivity pickPicture(CameraXLiveActivity camera, Uri picture) throws Exception {
        camera.findViewById(R.id.btnImageOpen).performClick();
        Intent picker = shadowOf(camera).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_GET_CONTENT.equals(shadowOf(camera).getNextStartedActivity().getAction())) {
            throw new AssertionError("no picker");
        }
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        if (!idleUntil(() -> shadowOf(camera).peekNextStartedActivity() != null)) throw new AssertionError("no result screen");
        return (ImageRecognizeActivity) follow(camera);
    }

    /** Runs what the main looper has for the next frames: with the choreographer paused, layout needs time to pass. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs work off the main thread, as Room wants, and waits for its result. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /** What the screen shows: texts, the words of image buttons, and pictures. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(":\n");
        read(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void read(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            sb.append("  [").append(view.getContentDescription()).append("]\n");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            sb.append("  (picture ").append(((ImageView) view).getDrawable().getIntrinsicWidth()).append('x')
                    .append(((ImageView) view).getDrawable().getIntrinsicHeight()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) read(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
