/*
 * Tests resizeImage on real files: each test writes a 640 by 480 image, resizes it, and reads back
 * the result's bounds, MIME type, pixels or EXIF tags. Together they pin several behaviours: the
 * output path is "scaled_" plus the name in the cache directory, the image fits the limits with
 * its aspect ratio kept and is never enlarged, and large reductions use a sampled decode. The
 * input path comes back unchanged when there is nothing to do, and images with alpha are written
 * as PNG. Finally, EXIF copying works, and a failure to copy is logged.
 */
package imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import exif.ExifDataCopier;

@RunWith(RobolectricTestRunner.class)
public class ResizeImageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built with the real copier so EXIF tags carry over to the scaled files.
     */
    private final ChannelHelper resizer = new ChannelHelper(context, 0, new ExifDataCopier());

    /**
     * Writes a blank 640 by 480 bitmap in the given config and format at quality 100 and returns
     * its path.
     */
    private String image(String name, Bitmap.Config config, Bitmap.CompressFormat format) throws IOException {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, config).compress(format, 100, out);
        }
        return file.getPath();
    }

    /**
     * inJustDecodeBounds fills the size and MIME type without decoding pixels.
     */
    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    @Test
    public void resizesToTheLimitsAndKeepsTheExifData() throws IOException {
        String path = image("photo.jpg", Bitmap.Config.RGB_565, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        // The width ratio is 320/640 = 0.5 and the height ratio is 320/480 ≈ 0.67; the smaller
        // ratio wins, so the result is 320 by 240.
        String scaled = resizer.resizeImage(path, 320.0, 320.0, 80);

        assertEquals(new File(context.getCacheDir(), "scaled_photo.jpg").getPath(), scaled);
        BitmapFactory.Options options = bounds(scaled);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(320, options.outWidth);
        assertEquals(240, options.outHeight);
        ExifInterface copied = new ExifInterface(scaled);
        assertEquals("Maker", copied.getAttribute(ExifInterface.TAG_MAKE));
        // Orientation is copied only as a tag; the pixels are not rotated, so width stays the
        // larger side.
        assertEquals("6", copied.getAttribute(ExifInterface.TAG_ORIENTATION));
    }

    @Test
    public void keepsTheAspectRatioAndNeverEnlarges() throws IOException {
        String path = image("wide.jpg", Bitmap.Config.RGB_565, Bitmap.CompressFormat.JPEG);

        // With only a height limit, 120/480 = 0.25, so the width becomes 640 × 0.25 = 160.
        BitmapFactory.Options oneLimit = bounds(resizer.resizeImage(path, null, 120.0, 100));
        assertEquals(160, oneLimit.outWidth);
        assertEquals(120, oneLimit.outHeight);

        // Limits above the image size leave it at 640 by 480.
        BitmapFactory.Options largeLimits = bounds(resizer.resizeImage(path, 1000.0, 1000.0, 50));
        assertEquals(640, largeLimits.outWidth);
        assertEquals(480, largeLimits.outHeight);
    }

    @Test
    public void decodesAnImageMuchLargerThanTheLimitsAtAReducedSampleSize() throws IOException {
        int[] checkerboard = new int[640 * 480];
        for (int i = 0; i < checkerboard.length; i++) {
            // Neighbouring pixels always differ, because x + y parity alternates along both rows
            // and columns.
            checkerboard[i] = (i % 640 + i / 640) % 2 == 0 ? Color.BLACK : Color.WHITE;
        }
        File file = new File(context.getFilesDir(), "fine.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(checkerboard, 640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        // A sampled decode averages each block of pixels to grey; a full decode scaled down keeps
        // single black or white pixels.
        Bitmap scaled = BitmapFactory.decodeFile(resizer.resizeImage(file.getPath(), 160.0, 120.0, 100));
        int grey = Color.red(scaled.getPixel(80, 60));
        // Pure black gives 0 and pure white gives 255, so this window accepts only an averaged
        // value.
        assertTrue("grey was " + grey, grey > 64 && grey < 192);
    }

    @Test
    public void returnsThePathUnchangedWhenThereIsNothingToDo() throws IOException {
        String path = image("same.jpg", Bitmap.Config.RGB_565, Bitmap.CompressFormat.JPEG);
        // With neither limit set, the input path comes back as is.
        assertEquals(path, resizer.resizeImage(path, null, null, 100));

        String missing = new File(context.getFilesDir(), "missing.jpg").getPath();
        // A missing file is returned unchanged, and no scaled file is created for it.
        assertEquals(missing, resizer.resizeImage(missing, 10.0, 10.0, 50));
        assertFalse(new File(context.getCacheDir(), "scaled_missing.jpg").exists());
    }

    @Test
    public void writesAnImageWithAlphaAsPng() throws IOException {
        String path = image("clear.png", Bitmap.Config.ARGB_8888, Bitmap.CompressFormat.PNG);

        // The source has alpha, so the output stays PNG; quality 10 has no effect on PNG
        // compression.
        assertEquals("image/png", bounds(resizer.resizeImage(path, 64.0, 48.0, 10)).outMimeType);
    }

    @Test
    public void logsExifThatCannotBeCopiedAndStillReturnsTheScaledPath() throws IOException {
        String path = image("nocopier.jpg", Bitmap.Config.RGB_565, Bitmap.CompressFormat.JPEG);

        // With no copier, the test expects an "Error preserving Exif data" log under ImageResizer
        // while the scaled path is still returned.
        String scaled = new ChannelHelper(context, 0, null).resizeImage(path, 64.0, 48.0, 80);

        assertEquals(new File(context.getCacheDir(), "scaled_nocopier.jpg").getPath(), scaled);
        assertTrue(ShadowLog.getLogsForTag("ImageResizer").stream()
            .anyMatch(log -> log.msg.startsWith("Error preserving Exif data")));
    }
}
