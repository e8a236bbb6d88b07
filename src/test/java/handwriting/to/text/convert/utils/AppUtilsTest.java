package handwriting.to.text.convert.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import handwriting.to.text.convert.Host;
import handwriting.to.text.convert.activity.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void sharesAnImageThroughTheFileProviderAndAPairAsText() throws Exception {
        Host.start();
        MenuActivity activity = Host.launch(MenuActivity.class, null);
        Uri saved = FileUtils.saveBitmap(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "result_x.png");

        AppUtils.shareImage(activity, saved.toString());
        Intent image = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("handwriting.to.text.convert.provider", stream.getAuthority());
        assertEquals("result_x.png", stream.getLastPathSegment());
        assertEquals(4, BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(stream)).getWidth());

        AppUtils.shareLabelItem(activity, "language", "en");
        Intent pair = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("language equals en", pair.getStringExtra(Intent.EXTRA_TEXT));
    }
}
