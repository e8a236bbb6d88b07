package handwriting.to.text.convert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import handwriting.to.text.convert.Host;
import handwriting.to.text.convert.R;
import handwriting.to.text.convert.activity.CameraXLiveActivity;
import handwriting.to.text.convert.activity.HistoryTextActivity;
import handwriting.to.text.convert.activity.ImageRecognizeActivity;
import handwriting.to.text.convert.historydb.HistoryDB;
import handwriting.to.text.convert.historydb.HistoryEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    @After
    public void tearDown() throws Exception {
        Host.shutDownCamera();
    }

    /** A user opens a picture of printed words from the camera screen; the result screen comes next. */
    private static ImageRecognizeActivity openPicture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(90);
        canvas.drawText("HELLO WORLD", 40, 180, paint);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "words.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        return Host.pickPicture(Host.launch(CameraXLiveActivity.class, null), Uri.fromFile(file));
    }

    private static HistoryEntry entry(String dataID) {
        try {
            return Host.offMain(() -> HistoryDB.getInstance(RuntimeEnvironment.getApplication()).historyDBDao().get_History(dataID));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anOpenedPictureIsRecognisedSavedShownAndItsTextOpens() throws Exception {
        Host.start();
        Process server = Host.startVisionServer();
        try {
            ImageRecognizeActivity result = openPicture();
            String dataID = result.getIntent().getStringExtra("KEY_DATAID");
            HistoryEntry[] entry = new HistoryEntry[1];
            assertTrue(Host.idleUntil(() -> (entry[0] = entry(dataID)) != null));
            assertTrue(entry[0].getResult_json(), entry[0].getResult_json().contains("HELLO"));
            assertTrue(entry[0].getResult_json().contains("WORLD"));

            // the words are drawn in white over the darkened picture
            Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(Uri.parse(entry[0].getResult_img_uri()).getPath()));
            assertTrue(Color.red(saved.getPixel(2, 2)) < 128);
            int white = 0;
            for (int x = 0; x < saved.getWidth(); x++) {
                for (int y = 0; y < saved.getHeight(); y++) {
                    if (saved.getPixel(x, y) == Color.WHITE) white++;
                }
            }
            assertTrue(white > 100);

            ImageView preview = result.findViewById(R.id.preview);
            assertTrue(Host.idleUntil(() -> result.findViewById(R.id.circularProgressBar).getVisibility() == View.GONE));
            Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            assertTrue(Color.red(shown.getPixel(2, 2)) < 128);

            result.findViewById(R.id.btnText).performClick();
            HistoryTextActivity text = (HistoryTextActivity) Host.follow(result);
            TextView words = text.findViewById(R.id.tvTextHistory);
            assertTrue(Host.idleUntil(() -> words.getText().toString().contains("HELLO WORLD")));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void withNoServerTheResultScreenShowsTheError() throws Exception {
        RecognizeService service = Host.start();
        ImageRecognizeActivity result;
        // a server that takes the request and closes before it answers, once the screen shows the picture
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("vision.server", "http://127.0.0.1:" + server.getLocalPort());
            result = openPicture();
            assertTrue(Host.idleUntil(() -> result.findViewById(R.id.circularProgressBar).getVisibility() == View.VISIBLE));
        }
        assertTrue(Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertNotNull(service.getErrorMessage());
        assertEquals(service.getErrorMessage(), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, result.findViewById(R.id.circularProgressBar).getVisibility());
    }
}
