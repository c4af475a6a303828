// Stand-in for the support library's android.support.media.ExifInterface (com.android.support:exifinterface),
// which Picasso 2.71828 reads file orientation through and which is not served here: hands on to
// androidx.exifinterface.
package android.support.media;

import java.io.IOException;

public class ExifInterface {
    private final androidx.exifinterface.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new androidx.exifinterface.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
