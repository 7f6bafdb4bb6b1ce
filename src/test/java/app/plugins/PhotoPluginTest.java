/*
 * Tests the photo channel against a fake media store. getPhotoDirs answers null at once and later
 * sends the grouped folders to Dart on the same channel. refreshSystemPhoto hands a path to the
 * media scanner. getPhotoData returns a down-sampled JPEG.
 */
package app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import base.ui.host.Dart;
import base.ui.host.MediaStoreProvider;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class PhotoPluginTest {
    static final String CHANNEL = "com.belribex.commons/photo_helper";

    @Test
    public void getPhotoDirsSendsTwoFoldersThroughOnPhotoResult() throws Exception {
        Dart dart = new Dart();
        MediaStoreProvider media = MediaStoreProvider.install();
        String older = Dart.file(dart.activity, Dart.image(40, 30, Bitmap.CompressFormat.JPEG));
        String newer = Dart.file(dart.activity, Dart.image(20, 10, Bitmap.CompressFormat.JPEG));
        // The added times order the photos newest first, so in Camera newer (2000000) comes before
        // older (1000000). Download holds one photo.
        media.add(older, "Camera", 1000000L);
        media.add(newer, "Camera", 2000000L);
        media.add(older, "Download", 1500000L);
        // Answers the plugin's calls to Dart with null so they complete; each call made is
        // recorded in received.
        dart.answer(CHANNEL, call -> null);

        assertEquals(null, dart.call(CHANNEL, "getPhotoDirs", null).value);
        long end = System.currentTimeMillis() + 10000;
        // The folders arrive after getPhotoDirs has already answered. The test pumps the main
        // looper until they come or ten seconds pass.
        while (!dart.received.containsKey(CHANNEL) && System.currentTimeMillis() < end) {
            Dart.idle();
            Thread.sleep(5);
        }
        // This is the first call the plugin made on this channel; its arguments are the folder
        // list.
        List<Map<String, Object>> dirs = (List<Map<String, Object>>) dart.received.get(CHANNEL).get(0).arguments;
        assertEquals(2, dirs.size());
        Map<String, Object> camera = dirs.get(0);
        assertEquals("Camera", camera.get("name"));
        assertEquals(newer, camera.get("coverPath"));
        List<Map<String, Object>> photos = (List<Map<String, Object>>) camera.get("photos");
        assertEquals(2, photos.size());
        // The id is the path that getPhotoData takes back.
        assertEquals(newer, photos.get(0).get("photoId"));
        // The media store has no sizes, so they are read from the files.
        assertEquals(20, photos.get(0).get("width"));
        // The second Camera photo is the older one, the 40x30 file.
        assertEquals(30, photos.get(1).get("height"));
        assertEquals("Download", dirs.get(1).get("name"));
    }

    @Test
    public void refreshSystemPhotoScansThePathAndGetPhotoDataDownSamples() throws Exception {
        Dart dart = new Dart();
        dart.call(CHANNEL, "refreshSystemPhoto", Dart.map("path", "/sdcard/DCIM/a.jpg"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/a.jpg"));

        String path = Dart.file(dart.activity, Dart.image(400, 200, Bitmap.CompressFormat.PNG));
        // A 400x200 PNG asked for at width 50. A sample of 4 gives 100x50, the smallest size that
        // keeps both sides at 50 or more; a sample of 8 would cut the height to 25.
        byte[] jpeg = (byte[]) dart.call(CHANNEL, "getPhotoData", Dart.map("photoId", path, "width", 50, "height", -1)).value;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        // The result is JPEG even though the input was a PNG.
        assertEquals("image/jpeg", options.outMimeType);
        // Sampled down as far as it goes while still covering the 50x50 target.
        assertEquals(100, options.outWidth);
        assertEquals(50, options.outHeight);
    }
}
