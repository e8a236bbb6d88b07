/*
 * Shows a long toast from any thread, and does nothing once the activity is finishing.
 */
package handwriting.to.text.convert.view;

import android.app.Activity;
import android.widget.Toast;

/**
 * Простое всплывающее уведомление
 */
public class ExtToast {
  public static void showMessage(final Activity activity, final String message) {
    if (!activity.isFinishing()) { // Если экран не уничтожается
      activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }
  }
}
