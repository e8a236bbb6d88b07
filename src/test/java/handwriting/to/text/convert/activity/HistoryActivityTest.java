/*
 * Covers the history list: ordering, ages, thumbnails, opening a result, deleting by long press,
 * and the two toolbar buttons. Before each test, setUp stores two entries three minutes and 61
 * seconds old. It then launches the list and waits until both rows are laid out, so every test can
 * index rows 0 and 1 directly. Database reads and writes in the tests go through Host.offMain
 * rather than the test thread.
 */
package handwriting.to.text.convert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import handwriting.to.text.convert.Host;
import handwriting.to.text.convert.R;
import handwriting.to.text.convert.historydb.HistoryDB;
import handwriting.to.text.convert.historydb.HistoryDBDao;
import handwriting.to.text.convert.historydb.HistoryDetails;
import handwriting.to.text.convert.historydb.HistoryEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * The entry saved 3 minutes ago. It should sort second and survive the deletion test.
     */
    private HistoryEntry older;
    /**
     * The entry saved 61 seconds ago. It should sort first and be the row that the tap and
     * long-press tests act on.
     */
    private HistoryEntry newer;
    private HistoryActivity history;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Host.start();
        older = Host.saveEntry(HistoryTextActivityTest.JSON, 3 * 60_000);
        newer = Host.saveEntry(HistoryTextActivityTest.JSON, 61_000);
        history = Host.launch(HistoryActivity.class, null);
        list = history.findViewById(R.id.historyListView);
        // Rows are bound asynchronously, so later tests index children only after both exist.
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 2));
    }

    @Test
    public void listsNewestFirstWithThumbnailAndAgeAndATapOpensTheResult() throws Exception {
        TextView age = list.getChildAt(0).findViewById(R.id.dtCreated);
        // 61,000 ms is shown as "1 minute ago" and 180,000 ms as "3 minutes ago", which shows
        // whole minutes and the newest entry at index 0.
        assertEquals("1 minute ago", age.getText().toString());
        assertEquals("3 minutes ago", ((TextView) list.getChildAt(1).findViewById(R.id.dtCreated)).getText().toString());
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.imgPreview);
        // Picasso replaces the placeholder with the 40x30 result picture
        assertTrue(Host.idleUntil(() -> {
            Drawable d = thumbnail.getDrawable();
            // A width of 40 tells the loaded result picture apart from the placeholder.
            return d != null && d.getIntrinsicWidth() == 40;
        }));

        list.getChildAt(0).performClick();
        // peekNextStartedActivity leaves the intent in the queue, unlike getNextStartedActivity.
        Intent open = shadowOf(history).peekNextStartedActivity();
        assertEquals(newer.getDataID(), open.getStringExtra("KEY_DATAID"));
        ImageRecognizeActivity result = (ImageRecognizeActivity) Host.follow(history);
        ImageView preview = result.findViewById(R.id.preview);
        // The result screen is ready when its preview has a drawable and its spinner is gone.
        assertTrue(Host.idleUntil(() -> preview.getDrawable() != null
                && result.findViewById(R.id.circularProgressBar).getVisibility() == View.GONE));
    }

    @Test
    public void aLongPressDeletesTheEntryItsDetailsAndItsPictures() throws Exception {
        HistoryDBDao dao = HistoryDB.getInstance(RuntimeEnvironment.getApplication()).historyDBDao();
        // A details row for the newer entry is added first, so the test can show that deleting the
        // entry also removes its details.
        Host.offMain(() -> {
            dao.insert_HistoryDetails(new HistoryDetails(newer.getDataID()));
            return null;
        });
        // Row 0 is the newer entry, as the ordering test established.
        list.getChildAt(0).performLongClick();
        // Waits on both the adapter count and the result file, so the remaining checks run only
        // after the deletion has finished.
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 1
                && !new File(Uri.parse(newer.getResult_img_uri()).getPath()).exists()));
        assertFalse(new File(Uri.parse(newer.getOrig_uri()).getPath()).exists());
        assertNull(Host.offMain(() -> dao.get_History(newer.getDataID())));
        assertTrue(Host.offMain(() -> dao.getAll_HistoryDetails(newer.getDataID())).isEmpty());
        // Only the older entry is left, at the head of the stored list.
        assertEquals(older.getDataID(), Host.offMain(dao::getAll_History).get(0).getDataID());
    }

    @Test
    public void theCameraButtonReplacesTheListAndTheMenuButtonOpensTheMenu() {
        history.findViewById(R.id.btnMenu).performClick();
        // The menu button only starts MenuActivity. The list is not finished until the camera
        // button is pressed.
        assertEquals(MenuActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        history.findViewById(R.id.fabCamera).performClick();
        assertEquals(CameraXLiveActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertTrue(history.isFinishing());
    }
}
