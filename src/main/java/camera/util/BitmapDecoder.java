package camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class BitmapDecoder {

    /**
     * Decodes the bytes with the options, turned clockwise by decodeMode degrees (0, 90, 180 or
     * 270); null for bytes that do not decode.
     */
    public static Bitmap decode(byte[] data, BitmapFactory.Options options, int decodeMode) {
        if (data == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null || decodeMode % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(decodeMode);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
