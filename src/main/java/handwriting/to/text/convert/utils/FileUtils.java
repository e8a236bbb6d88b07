/*
 * Saves bitmaps as PNG files in the app's private files folder and deletes such files by their
 * file: Uri, reporting any failure as an IOException.
 */
package handwriting.to.text.convert.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    /**
     * Writes the bitmap as a PNG into the app's files folder and returns its file: Uri.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String fileName) throws IOException {
        // A file with the same name is truncated and replaced, so callers choose unique names.
        File file = new File(context.getFilesDir(), fileName);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                throw new IOException("Can not save the image " + fileName);
            }
        }
        return Uri.fromFile(file);
    }

    public static void deleteFile(Context context, Uri fileUri) throws IOException {
        // Only the Uri's path is used, so it must be a file: Uri like the one saveBitmap returns;
        // a missing file also makes delete fail.
        File file = new File(fileUri.getPath());
        if (!file.delete()) {
            throw new IOException("Can not delete the file " + file.getName());
        }
    }
}
