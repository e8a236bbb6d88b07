/*
 * Covers the result screen opened from history, its PDF export and link to the text screen, the
 * turning of a picture to the display rotation, and pinch zoom on the history image view. setUp
 * stores one entry, and extras passes its DataID and both image URIs the way the history screens
 * do. Loading is asynchronous, so each test waits for the preview drawable before checking
 * anything. The rotation test overwrites the stored result picture before launching, so the screen
 * decodes a picture whose corners are known.
 */
package handwriting.to.text.convert.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import handwriting.to.text.convert.Host;
import handwriting.to.text.convert.R;
import handwriting.to.text.convert.historydb.HistoryEntry;
import handwriting.to.text.convert.view.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The result screen opened from history, and the zoomable history image. */
@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {

    /**
     * One stored entry per test. Its result picture is 40x30 unless a test overwrites it.
     */
    private HistoryEntry entry;

    @Before
    public void setUp() throws Exception {
        Host.start();
        entry = Host.saveEntry(HistoryTextActivityTest.JSON, 0);
    }

    private Intent extras() {
        // The result screens read the entry's id, the original image URI and the result image URI
        // from these three extras.
        return new Intent().putExtra("KEY_DATAID", entry.getDataID())
                .putExtra("KEY_IMAGE_URI", entry.getOrig_uri())
                .putExtra("KEY_RESIMAGE_URI", entry.getResult_img_uri());
    }

    @Test
    public void theResultScreenShowsTheEntryAndSavesItAsAPdf() throws Exception {
        // The export's target file is obtained before the export runs, so its bytes can be read
        // afterwards.
        File pdf = Host.downloadsEntry();
        ImageRecognizeActivity result = Host.launch(ImageRecognizeActivity.class, extras());
        ImageView preview = result.findViewById(R.id.preview);
        assertTrue(Host.idleUntil(() -> preview.getDrawable() != null
                && result.findViewById(R.id.circularProgressBar).getVisibility() == View.GONE));

        result.findViewById(R.id.tvPdf).performClick();
        Host.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File saved.\n"));
        String content = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        // A PDF header plus an image object shows the result picture was written into the file.
        assertTrue(content.startsWith("%PDF-") && content.contains("/Subtype/Image"));
        Intent view = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The viewer intent grants read access to the exported file.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        result.findViewById(R.id.btnText).performClick();
        // The Text button opens the text screen for the same entry.
        assertEquals(entry.getDataID(), shadowOf(result).getNextStartedActivity().getStringExtra("KEY_DATAID"));
    }

    @Test
    public void aPictureTakenAtAnotherRotationTurnsBackTheWayTheScreenTurned() throws Exception {
        // taken upright (rotation 0), with a red top-left corner; shown with the screen at 90
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // A 10x10 red square at the top-left of a 40x30 blue picture marks which corner ends up
        // where after turning.
        new Canvas(picture).drawRect(0, 0, 10, 10, red);
        // The new picture replaces the stored result image file, so the screen decodes this one.
        try (FileOutputStream out = new FileOutputStream(Uri.parse(entry.getResult_img_uri()).getPath())) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        ImageRecognizeActivity result = Host.launch(ImageRecognizeActivity.class, extras());
        ImageView preview = result.findViewById(R.id.preview);
        assertTrue(Host.idleUntil(() -> preview.getDrawable() != null));
        // the device turned a quarter counter-clockwise (ROTATION_90): the picture turns with it,
        // so it lies on the device as it did when it was taken
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // A quarter turn swaps the sides, so width 40 and height 30 become width 30 and height 40.
        assertEquals(30, shown.getWidth());
        // Turned a quarter counter-clockwise, the top-left corner lands at the bottom-left: source
        // (x, y) goes to (y, 39 - x). So the red area covers x 0 to 9 and y 30 to 39, and it
        // includes (2, 37).
        assertEquals(Color.RED, shown.getPixel(2, 37));
        // (27, 2) maps back to source (37, 27), outside the red square, so it stays blue.
        assertEquals(Color.BLUE, shown.getPixel(27, 2));
    }

    @Test
    public void theHistoryImageShowsTheResultAndAPinchZoomsIt() {
        HistoryViewActivity view = Host.launch(HistoryViewActivity.class, extras());
        TouchImageView preview = view.findViewById(R.id.preview);
        // The history view shows the stored 40-pixel-wide result picture as soon as it is created,
        // with no wait.
        assertEquals(40, preview.getDrawable().getIntrinsicWidth());

        long t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, 200, 200));
        // The pointer index is shifted into the action bits, so this ACTION_POINTER_DOWN says the
        // second finger, index 1, went down.
        preview.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200, 300));
        preview.dispatchTouchEvent(event(t + 50, MotionEvent.ACTION_MOVE, 2, 100, 400));
        // The gap between the fingers grows from 100 to 300 to 400 pixels, so the scale must pass
        // 1.2 by the end.
        preview.dispatchTouchEvent(event(t + 100, MotionEvent.ACTION_MOVE, 2, 50, 450));
        assertTrue(String.valueOf(preview.getScaleX()), preview.getScaleX() > 1.2f);
    }

    /** A touch with pointers at (x, y1) and (x, y2). */
    private static MotionEvent event(long time, int action, int pointers, float y1, float y2) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 150;
            coords[i].y = i == 0 ? y1 : y2;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The arguments after the coordinates set metaState, buttonState, x and y precision of 1,
        // deviceId, edgeFlags, source and flags, with every field other than the precisions left
        // at zero.
        return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
