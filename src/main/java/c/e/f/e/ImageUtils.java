/*
 * Computes a BitmapFactory sample size that brings an image's longer side down to about a target
 * size. It reads only the image bounds, from a file path or, if the path is null, from raw bytes.
 */
package c.e.f.e;

import android.graphics.BitmapFactory;

public class ImageUtils {

    public static int calculateSampleSize(String imagePath, byte[] rawData, float size){
        int inSampleSize;
        BitmapFactory.Options options = null;
        try {
            options = new BitmapFactory.Options();
        } catch (OutOfMemoryError | Exception ignored) {
        }
        if (options == null) {
            return 1;
        }
        options.inJustDecodeBounds = true;
        if (null != imagePath) {
            BitmapFactory.decodeFile(imagePath, options);
        } else if (null != rawData) {
            BitmapFactory.decodeByteArray(rawData, 0, rawData.length, options);
        }
        // The longer side is divided by size and truncated: a 4000x3000 image with size 100 gives
        // 40.
        if (options.outWidth >= options.outHeight) {
            inSampleSize = (int) (((float) options.outWidth) / size);
        } else {
            inSampleSize = (int) (((float) options.outHeight) / size);
        }
        return inSampleSize;
    }
}
