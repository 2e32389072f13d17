package media;

import android.media.ExifInterface;

import java.io.IOException;

/** The EXIF data of one file. */
public class ExifData extends ExifInterface {
    public ExifData(String path) throws IOException {
        super(path);
    }
}
