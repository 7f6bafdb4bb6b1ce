/*
 * Robolectric tests of the image channel, called through the Dart host helper. They cover sizes
 * read from PNG and JPEG bytes and from files, whether a file loads, and the answers for bytes
 * that do not decode.
 */
package app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import base.ui.host.Dart;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePluginTest {
    static final String CHANNEL = "com.belribex.commons/image";

    @Test
    public void decodesSizesOfPngAndJpegBytes() throws Exception {
        Dart dart = new Dart();
        // decodeImageInfo answers with a JSON string, not a map, so the test parses it here.
        JSONObject png = new JSONObject((String) dart.call(CHANNEL, "decodeImageInfo",
                Dart.map("byteData", Dart.image(30, 20, Bitmap.CompressFormat.PNG))).value);
        assertEquals(30, png.getInt("width"));
        assertEquals(20, png.getInt("height"));
        assertEquals(12, dart.call(CHANNEL, "decodeImageWidth",
                Dart.map("byteData", Dart.image(12, 40, Bitmap.CompressFormat.JPEG))).value);
    }

    @Test
    public void decodesPhotoInfoAndCheckLoadFromFiles() throws Exception {
        Dart dart = new Dart();
        String jpeg = Dart.file(dart.activity, Dart.image(64, 48, Bitmap.CompressFormat.JPEG));
        JSONObject info = new JSONObject((String) dart.call(CHANNEL, "decodePhotoInfo", jpeg).value);
        assertEquals(64, info.getInt("width"));
        assertEquals(48, info.getInt("height"));
        assertEquals(true, dart.call(CHANNEL, "checkLoad", jpeg).value);
        // A file of three bytes that no decoder reads gives false.
        assertEquals(false, dart.call(CHANNEL, "checkLoad", Dart.file(dart.activity, new byte[]{1, 2, 3})).value);
    }

    @Test
    public void bytesThatDoNotDecodeAnswerNullAndMinusOne() throws Exception {
        Dart dart = new Dart();
        byte[] junk = {1, 2, 3, 4, 5};
        // Failure is a normal reply with a null value, not an error reply, so errorCode stays
        // null.
        Dart.Reply info = dart.call(CHANNEL, "decodeImageInfo", Dart.map("byteData", junk));
        assertNull(info.errorCode);
        assertNull(info.value);
        Dart.Reply photo = dart.call(CHANNEL, "decodePhotoInfo", Dart.file(dart.activity, junk));
        assertNull(photo.errorCode);
        assertNull(photo.value);
        // decodeImageWidth reports failure as -1 rather than as null.
        assertEquals(-1, dart.call(CHANNEL, "decodeImageWidth", Dart.map("byteData", junk)).value);
        // The static helpers also accept null: they give no size and report the file as not
        // loadable.
        assertNull(ImagePlugin.getImageSize(null));
        assertFalse(ImagePlugin.canLoadImage(null));
    }
}
