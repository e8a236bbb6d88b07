/*
 * Checks the run counter, the first-run time and the open events that the app's start records, by
 * running onCreate again on the one application instance.
 */
package handwriting.to.text.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * True when any log entry of the analytics tag contains "event NAME".
     */
    private static boolean logged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("event " + event));
    }

    @Test
    public void startCountsRunsKeepsTheFirstRunAndSendsTheOpenEvents() {
        // Robolectric has already run onCreate once, so the counter starts at 1 and the first-run
        // time is set.
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(1, sp.getInt("dsruncount", 0));
        long firstRun = sp.getLong("firsttimerun", 0);
        assertNotEquals(0, firstRun);
        assertEquals(firstRun, sp.getLong("paywalltimer", 0));
        assertFalse(logged("second_open"));

        // Each extra onCreate acts as another start over the same stored preferences; the
        // first-run time must stay as it was.
        app.onCreate();
        assertEquals(2, sp.getInt("dsruncount", 0));
        assertEquals(firstRun, sp.getLong("firsttimerun", 0));
        assertTrue(logged("second_open"));
        assertFalse(logged("third_open"));

        app.onCreate();
        assertTrue(logged("third_open"));
    }
}
