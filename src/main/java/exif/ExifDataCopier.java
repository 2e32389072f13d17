/*
 * Copies a fixed list of EXIF tags from a source image's data onto a scaled copy's data, then
 * writes the copy's attributes once.
 */
package exif;

import android.media.ExifInterface;

import java.io.IOException;

import media.ExifData;

/** Copies the EXIF tags worth keeping from an image to its scaled copy; the pixel size is not copied. */
public class ExifDataCopier {
    private static final String[] TAGS = {
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_FOCAL_LENGTH,
        ExifInterface.TAG_WHITE_BALANCE,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
    };

    public static void copyExif(ExifData original, ExifData scaled) throws IOException {
        for (String tag : TAGS) {
            String value = original.getAttribute(tag);
            // A null value means the source lacks the tag, so the tag is skipped and the target
            // keeps whatever value it already had.
            if (value != null) {
                scaled.setAttribute(tag, value);
            }
        }
        // Called once, after every tag is set; an IOException here reaches the caller.
        scaled.saveAttributes();
    }
}
