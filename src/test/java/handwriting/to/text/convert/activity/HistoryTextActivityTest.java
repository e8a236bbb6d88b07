/*
 * Exercises the text screen for one stored history entry: showing the recognised text, sharing it,
 * copying it and its JSON, exporting the result image as a PDF, and the error paths. Entries are
 * created through Host.saveEntry and opened by DataID with the open helper. Text appears
 * asynchronously, so each test waits for the text view to fill before pressing buttons. JSON is
 * shared with the other history tests as their stored recognition response.
 */
package handwriting.to.text.convert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import handwriting.to.text.convert.Host;
import handwriting.to.text.convert.R;
import handwriting.to.text.convert.historydb.HistoryEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HistoryTextActivityTest {

    /**
     * A response with two text annotations: one covers the whole page, "Buy milk\ntoday\n", and
     * the other is the single word "Buy". The screen must show the whole-page description, not the
     * word. The vertices are empty objects, so no box coordinates are given.
     */
    static final String JSON = "{\"responses\":[{\"textAnnotations\":["
            + "{\"locale\":\"en\",\"description\":\"Buy milk\\ntoday\\n\",\"boundingPoly\":{\"vertices\":[{},{},{},{}]}},"
            + "{\"description\":\"Buy\",\"boundingPoly\":{\"vertices\":[{},{},{},{}]}}]}]}";

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private static HistoryTextActivity open(String dataID) {
        // The screen finds its entry only through the KEY_DATAID extra.
        Intent intent = new Intent().putExtra("KEY_DATAID", dataID);
        return Host.launch(HistoryTextActivity.class, intent);
    }

    private static String clip(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the current primary clip. It assumes a clip has been
        // set and fails with an exception otherwise.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void showsTheFullTextAndSharesAndCopiesIt() throws Exception {
        HistoryEntry entry = Host.saveEntry(JSON, 0);
        HistoryTextActivity activity = open(entry.getDataID());
        TextView text = activity.findViewById(R.id.tvTextHistory);
        assertTrue(Host.idleUntil(() -> text.getText().length() > 0));
        assertEquals("Buy milk\ntoday\n", text.getText().toString());

        activity.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser, so the actual send intent is the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Buy milk\ntoday\n", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.btnCopy).performClick();
        assertEquals("Buy milk\ntoday\n", clip(activity));
        activity.findViewById(R.id.btnCopyJSON).performClick();
        // Copy JSON puts the stored response on the clipboard exactly as it was saved.
        assertEquals(JSON, clip(activity));
    }

    @Test
    public void exportsTheResultImageAsAPdfAndOffersAViewer() throws Exception {
        HistoryEntry entry = Host.saveEntry(JSON, 0);
        // The export's target file is obtained before the export runs, so its bytes can be read
        // afterwards.
        File pdf = Host.downloadsEntry();
        HistoryTextActivity activity = open(entry.getDataID());
        assertTrue(Host.idleUntil(() -> ((TextView) activity.findViewById(R.id.tvTextHistory)).getText().length() > 0));

        activity.findViewById(R.id.tvPdf).performClick();
        // The save finishes and its toast is posted on the looper, so it is drained first.
        Host.idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("File saved.\n"));
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as a string
        // without decoding errors.
        String content = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(content.startsWith("%PDF-"));
        // The PDF header and an image object show that the result picture was embedded, not just
        // text.
        assertTrue(content.contains("/Subtype/Image"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // the viewer may read the app's own Downloads entry
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void reportsAnEmptyJsonAndAMissingId() throws Exception {
        HistoryTextActivity activity = open(Host.saveEntry("", 0).getDataID());
        // Waits for the screen to report the missing JSON on load before pressing the copy button.
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        activity.findViewById(R.id.btnCopyJSON).performClick();
        Host.idle();
        assertEquals("ERROR: EMPTY JSON!", ShadowToast.getTextOfLatestToast());

        // An intent with no KEY_DATAID extra puts the error message straight into the text view
        // instead of loading anything.
        HistoryTextActivity noId = Host.launch(HistoryTextActivity.class, new Intent());
        assertEquals("Error: empty DataID!", ((TextView) noId.findViewById(R.id.tvTextHistory)).getText().toString());
    }
}
