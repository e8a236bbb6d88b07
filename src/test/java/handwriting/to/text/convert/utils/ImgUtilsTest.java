package handwriting.to.text.convert.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImgUtilsTest {

    @Test
    public void resizeFitsInsideKeepingTheAspectAndLeavesWhatFitsOrUnknownBounds() {
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Bitmap resized = ImgUtils.resizeTo(picture, 100, 100);
        assertEquals(100, resized.getWidth());
        assertEquals(50, resized.getHeight());
        assertSame(picture, ImgUtils.resizeTo(picture, 0, 0));
        assertSame(picture, ImgUtils.resizeTo(picture, 800, 800));
    }

    @Test
    public void grayScaleAndRotation() {
        Bitmap picture = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        int gray = ImgUtils.androidGrayScale(picture).getPixel(0, 0);
        assertEquals(Color.red(gray), Color.green(gray));
        assertEquals(Color.red(gray), Color.blue(gray));
        assertEquals(2, ImgUtils.rotateBitmap(picture, DeviceUtils.getOrientation(Math.abs(0 - 270))).getWidth());
        assertEquals(180, DeviceUtils.getOrientation(Math.abs(270 - 90)));
    }
}
