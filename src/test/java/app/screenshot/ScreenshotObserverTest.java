/*
 * Tests ScreenshotObserver in two ways. A screenshot added to the media store must reach the
 * registered callback exactly once, as JPEG bytes. isScreenshot must accept only names with a
 * keyword and times inside its window.
 */
package app.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import base.ui.host.Dart;
import base.ui.host.MediaStoreProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotObserverTest {

    @Test
    public void aNewScreenshotReachesTheCallbackOnceAsJpeg() throws Exception {
        Dart dart = new Dart();
        MediaStoreProvider media = MediaStoreProvider.install();
        List<byte[]> captures = new ArrayList<>();
        // captures::add is the callback, so each capture lands in the list as a byte array.
        ScreenshotObserver.register(dart.activity, captures::add);
        String dir = dart.activity.getCacheDir().getPath();
        String shot = dir + "/Screenshot_1.png";
        // Writes a real 60x90 PNG to disk, so the observer has a file to read.
        java.nio.file.Files.write(java.nio.file.Paths.get(shot), Dart.image(60, 90, Bitmap.CompressFormat.PNG));

        media.add(shot, "Screenshots", System.currentTimeMillis() - 2000);
        // Waits up to ten seconds for the first capture.
        waitFor(captures, 1, 10000);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(captures.get(0), 0, captures.get(0).length, options);
        assertEquals("image/jpeg", options.outMimeType);
        // The capture keeps the file's width of 60 pixels.
        assertEquals(60, options.outWidth);

        // The same file again, and a photo that is no screenshot, are not reported.
        media.add(shot, "Screenshots", System.currentTimeMillis() - 1000);
        media.add(dir + "/IMG_2.jpg", "Camera", System.currentTimeMillis() - 1000);
        // Gives a second capture two seconds to appear, then checks that none did.
        waitFor(captures, 2, 2000);
        assertEquals(1, captures.size());
        ScreenshotObserver.unregister(dart.activity);
    }

    /**
     * Pumps the main looper between polls. It returns when the count is reached or at the
     * deadline, without failing, so the caller's asserts decide the outcome.
     */
    static void waitFor(List<byte[]> captures, int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (captures.size() < count && System.currentTimeMillis() < end) {
            Dart.idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void onlyNamesWithAKeywordTakenInTheLastTenSecondsCount() {
        long now = System.currentTimeMillis();
        // Each case changes one thing, either the keyword in the name or the time relative to now.
        assertTrue(ScreenshotObserver.isScreenshot("/p/Screen_Capture_a.png", now - 3000));
        assertFalse(ScreenshotObserver.isScreenshot("/p/Screen_Capture_a.png", now - 2000));
        assertFalse(ScreenshotObserver.isScreenshot("/p/screenshot_b.png", now - 11000));
        // A time after now is rejected, as are one more than ten seconds old and a name with no
        // keyword.
        assertFalse(ScreenshotObserver.isScreenshot("/p/screenshot_c.png", now + 1000));
        assertFalse(ScreenshotObserver.isScreenshot("/p/holiday.png", now - 1000));
    }
}
