package handwriting.to.text.convert.utils;

import android.app.Activity;
import android.view.Surface;

public class DeviceUtils {
    /**
     * The screen rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The turn in degrees, 0 to 270, for a rotation difference in degrees; 450 gives 90.
     */
    public static int getOrientation(int degrees) {
        return ((degrees % 360) + 360) % 360 / 90 * 90;
    }
}
