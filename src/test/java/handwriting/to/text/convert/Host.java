package handwriting.to.text.convert;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.provider.MediaStore;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

import handwriting.to.text.convert.activity.CameraXLiveActivity;
import handwriting.to.text.convert.activity.ImageRecognizeActivity;
import handwriting.to.text.convert.historydb.HistoryDB;
import handwriting.to.text.convert.historydb.HistoryEntry;
import handwriting.to.text.convert.service.RecognizeService;
import handwriting.to.text.convert.utils.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does and Robolectric does not: the user grants the manifest's
 * permissions, the manifest's content providers are created, the device has a back camera, RecognizeService hands its binder to whoever binds it, and the progress bar's
 * endless animation does not keep the main looper busy. Also starts screens and reads them.
 */
public final class Host {

    public static RecognizeService start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // each test is a new process: no database left open by an earlier one
        Field database = HistoryDB.class.getDeclaredField("INSTANCE");
        database.setAccessible(true);
        database.set(null, null);
        // Android creates the manifest's content providers when the app starts; Robolectric on first use
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        ShadowChoreographer.setPaused(true);
        addBackCamera(app);
        RecognizeService service = Robolectric.setupService(RecognizeService.class);
        Intent intent = new Intent(app, RecognizeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, RecognizeService.class), service.onBind(intent));
        return service;
    }

    /** The device's camera, as Robolectric's camera manager offers it: a back camera with a flash, a 4x zoom and small output sizes. */
    private static void addBackCamera(Application app) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 320, 240));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(320, 240))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /**
     * Each test is a new process: CameraX, which is one per process, ends its start against this
     * test's camera and shuts down, so that nothing of it runs on into the next test.
     */
    public static void shutDownCamera() throws Exception {
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication());
        if (!idleUntil(provider::isDone)) throw new AssertionError("CameraX did not start");
        ListenableFuture<Void> shutdown = provider.get().shutdownAsync();
        if (!idleUntil(shutdown::isDone)) throw new AssertionError("CameraX did not shut down");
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

    /** Starts the screen that an intent names, as Android would. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Starts the screen that the given one started last. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /** The user opens a picture through the camera screen's picker; returns the result screen that follows. */
    public static ImageRecognizeActivity pickPicture(CameraXLiveActivity camera, Uri picture) throws Exception {
        shadowOf(camera).clearNextStartedActivities();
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

    /** Runs the main looper while background work goes on, until the condition holds (20 s at most). */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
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

    /**
     * Saves an original and a result picture with the app's FileUtils and a history entry for them
     * through the app's DAO, created the given milliseconds ago.
     */
    public static HistoryEntry saveEntry(String resultJson, long age) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HistoryEntry entry = new HistoryEntry(HistoryEntry.generateID());
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        entry.setOrig_uri(FileUtils.saveBitmap(app, picture, "orig_" + entry.getDataID() + ".png").toString());
        entry.setResult_img_uri(FileUtils.saveBitmap(app, picture, "result_" + entry.getDataID() + ".png").toString());
        entry.setResult_json(resultJson);
        entry.setCreateDate(new Date(System.currentTimeMillis() - age));
        offMain(() -> {
            HistoryDB.getInstance(app).historyDBDao().insert_HistoryEntry(entry);
            return null;
        });
        return entry;
    }

    /** The host's output stream for the Downloads entry that a PDF export inserts (no MediaStore here). */
    public static File downloadsEntry() throws IOException {
        File pdf = File.createTempFile("export", ".pdf");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        shadowOf(resolver).setNextDatabaseIdForInserts(1);
        shadowOf(resolver).registerOutputStreamSupplier(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), () -> {
                    try {
                        return new FileOutputStream(pdf);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
        return pdf;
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
