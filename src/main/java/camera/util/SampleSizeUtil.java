package camera.util;

import android.graphics.BitmapFactory;

public class SampleSizeUtil {

    /**
     * The largest sample size that keeps both sides at least the expected ones, rounded down to a
     * power of two when powerOfTwo is set; at least 1.
     */
    public static int computeSampleSize(int width, int height, int expectedWidth, int expectedHeight, boolean powerOfTwo) {
        if (width <= 0 || height <= 0 || expectedWidth <= 0 || expectedHeight <= 0) {
            return 1;
        }
        int sampleSize = Math.max(1, Math.min(width / expectedWidth, height / expectedHeight));
        if (powerOfTwo) {
            sampleSize = Integer.highestOneBit(sampleSize);
        }
        return sampleSize;
    }

    /** The sample size for decoded bounds in options, so that each side stays at least maxSide. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxSide, boolean powerOfTwo) {
        return computeSampleSize(options.outWidth, options.outHeight, maxSide, maxSide, powerOfTwo);
    }
}
