/*
 * Defines string key constants, each one equal to its own name, for image URIs, a data ID, screen
 * rotation, original image width and height, and lens facing.
 */
package handwriting.to.text.convert.config;

public class Constants {
    public static final  String KEY_IMAGE_URI="KEY_IMAGE_URI";

    public static final String KEY_DATAID="KEY_DATAID";
    public static final String KEY_RESIMAGE_URI="KEY_RESIMAGE_URI";
    public static final  String KEY_SCREENROTATION="KEY_SCREENROTATION";
    public static final String KEY_ORIGIMAGE_WIDTH="KEY_ORIGIMAGE_WIDTH";
    public static final  String KEY_ORIGIMAGE_HEIGHT="KEY_ORIGIMAGE_HEIGHT";
    public static final String KEY_LENSFACING="KEY_LENSFACING";
}
