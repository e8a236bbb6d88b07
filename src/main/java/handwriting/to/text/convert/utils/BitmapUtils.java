package handwriting.to.text.convert.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * Decodes the picture at a content: or file: Uri. The bitmap is mutable, since TextGraphic draws
     * on the picture that reaches RecognizeService.
     */
    public static Bitmap getBitmapFromContentUri(ContentResolver contentResolver, Uri imageUri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap;
        try (InputStream inputStream = contentResolver.openInputStream(imageUri)) {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Can not read the image " + imageUri);
        }
        return bitmap;
    }
}
