/*
 * Drives the app's screens in one test method and prints each through show. Host.start readies the
 * host before any screen opens, and launch, follow and results handed back by hand move from one
 * screen to the next. The optional picture pass waits on RecognizeService's fields and the
 * progress bar, and the second launch reuses the same process after onCreate runs again.
 */
package handwriting.to.text.convert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import handwriting.to.text.convert.activity.CameraXLiveActivity;
import handwriting.to.text.convert.activity.ImageRecognizeActivity;
import handwriting.to.text.convert.activity.PremiumActivity;
import handwriting.to.text.convert.service.RecognizeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Starts the app in its host, Robolectric, as a user would, and prints what each screen shows:
 * the first run (intro, pay wall, closed unpaid, camera screen; with -Dpicture=FILE it opens that
 * picture and recognises it through the vision server replacement), then the app started again.
 * Not a test: run it with mvn -q test -Dtest=Start [-Dpicture=FILE] (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Must run before the first screen opens, since it grants permissions, adds the camera and
        // binds RecognizeService.
        RecognizeService service = Host.start();

        System.out.println("== First run");
        Activity intro = launchApp(app);
        show(intro);
        intro.findViewById(R.id.btnNext).performClick();
        // The intro opens the pay wall for a result; Robolectric does not deliver it, so it is
        // handed back by hand with the pay wall's code and data.
        Intent payWallIntent = shadowOf(intro).getNextStartedActivityForResult().intent;
        PremiumActivity payWall = Host.launch(PremiumActivity.class, payWallIntent);
        show(payWall);
        System.out.println("-- Close");
        payWall.findViewById(R.id.btnClose).performClick();
        shadowOf(intro).receiveResult(payWallIntent, shadowOf(payWall).getResultCode(), shadowOf(payWall).getResultIntent());
        // The camera screen is what the intro starts once it has the pay wall's result.
        CameraXLiveActivity camera = (CameraXLiveActivity) Host.follow(intro);
        show(camera);

        String picture = System.getProperty("picture");
        if (picture != null && !picture.isEmpty()) {
            Process server = Host.startVisionServer();
            try {
                System.out.println("-- Open picture " + picture);
                ImageRecognizeActivity result = Host.pickPicture(camera, Uri.fromFile(new File(picture).getAbsoluteFile()));
                // A non-empty data id means recognition finished, a non-empty error message that
                // it failed; each wait gives up after 20 s and the run goes on.
                Host.idleUntil(() -> !service.getDataID().isEmpty() || !service.getErrorMessage().isEmpty());
                // The progress bar hides after that, so the screen is read only then.
                Host.idleUntil(() -> result.findViewById(R.id.circularProgressBar).getVisibility() == View.GONE);
                show(result);
                // Only a recognised picture has a text screen to open.
                if (!service.getDataID().isEmpty()) {
                    System.out.println("-- Text");
                    result.findViewById(R.id.btnText).performClick();
                    Activity text = Host.follow(result);
                    Host.idleUntil(() -> ((TextView) text.findViewById(R.id.tvTextHistory)).getText().length() > 0);
                    show(text);
                }
            } finally {
                // Stops the server even when a step throws.
                server.destroy();
            }
        }

        System.out.println("== Started again");
        // Runs the app's start again in the same process, so the stored preferences count a second
        // run.
        app.onCreate();
        Activity again = launchApp(app);
        show(again);
        // The screen launched again starts another for a result, and that one is shown too.
        show(Host.launch(shadowOf(again).getNextStartedActivityForResult().intent));
    }

    private static Activity launchApp(App app) throws ClassNotFoundException {
        return Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static void show(Activity activity) {
        System.out.print(Host.screen(activity));
        // A toast is printed with the screen that raised it and then cleared, so each shows once.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }
}
