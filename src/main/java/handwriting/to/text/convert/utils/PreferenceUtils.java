/*
 * Keeps a first-run flag in the private "private_sp" preferences file; isFirstRun reads true until
 * setFirstRun stores false, and apply writes asynchronously.
 */
package handwriting.to.text.convert.utils;

import android.content.Context;

public class PreferenceUtils {
    public static boolean isFirstRun(Context mContext) {
        return mContext.getSharedPreferences("private_sp", Context.MODE_PRIVATE).getBoolean("isfirstrun", true);
    }

    public static void setFirstRun(Context mContext, boolean isFirst) {
        mContext.getSharedPreferences("private_sp", Context.MODE_PRIVATE).edit().putBoolean("isfirstrun", isFirst).apply();
    }
}
