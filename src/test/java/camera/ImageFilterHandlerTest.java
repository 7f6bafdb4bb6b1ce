package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import base.ui.host.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterHandlerTest {
    static final String CHANNEL = "com.belribex.wg/image";

    @Test
    public void rendersAJpegOfTheSourceSizeBetweenInitAndDestroy() {
        Dart dart = new Dart();
        // Before any init there is no source, so render answers with an error code.
        Dart.Reply early = dart.call(CHANNEL, "render", Dart.map("intensity", 1.0));
        assertNotNull(early.errorCode);

        byte[] source = Dart.image(48, 36, Bitmap.CompressFormat.JPEG);
        Dart.Reply ready = dart.call(CHANNEL, "init", Dart.map("bytes", source));
        assertNull(ready.errorCode);
        // A second init, with no destroy between, is refused.
        assertNotNull(dart.call(CHANNEL, "init", Dart.map("bytes", source)).errorCode);

        byte[] jpeg = (byte[]) dart.call(CHANNEL, "render", Dart.map("lutBytes", Dart.image(64, 64, Bitmap.CompressFormat.PNG),
                "blendBytes", Dart.image(20, 10, Bitmap.CompressFormat.PNG), "blendMode", 2, "blendScaleType", 3, "intensity", 0.8)).value;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header, so the MIME type, width and height come out
        // without decoding the pixels.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(48, options.outWidth);
        assertEquals(36, options.outHeight);

        // After destroy a new source may be loaded.
        assertNull(dart.call(CHANNEL, "destroy", null).errorCode);
        assertNull(dart.call(CHANNEL, "init", Dart.map("bytes", source)).errorCode);

        // A destroy while a render is under way: the render is still answered.
        Dart.Reply rendering = dart.send(CHANNEL, "render", Dart.map("lutBytes", Dart.image(64, 64, Bitmap.CompressFormat.PNG),
                "blendMode", 2, "blendScaleType", 3, "intensity", 0.8));
        // Both calls are sent without waiting, so this destroy may arrive while the render above
        // still runs; await then requires the render to be answered anyway.
        dart.send(CHANNEL, "destroy", null);
        Dart.await(rendering);
    }

    @Test
    public void computeMatrixFitsTheOverlay() {
        // A 4x4 bitmap is enough as the source here, since only computeMatrix is exercised before
        // release.
        LutFilterRenderer renderer = new LutFilterRenderer(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), null);
        float[] matrix = renderer.computeMatrix(1000, 2000, 500, 500, 3);
        assertEquals(1.0f, matrix[5], 0.001f);
        assertEquals(-1.0f, matrix[13], 0.001f);
        assertEquals(0f, matrix[12], 0.001f);
        // The same view and overlay sizes with scale type 9 give 2 at index 5 where type 3 gave 1.
        assertEquals(2.0f, renderer.computeMatrix(1000, 2000, 500, 500, 9)[5], 0.001f);
        renderer.release();
    }
}
