/*
 * Answers four method-channel calls from Dart by reading image headers with BitmapFactory. Byte
 * arrays and file paths are decoded with inJustDecodeBounds, so only the dimensions are read, and
 * the sizes go back either as a JSON string built from a width/height map or as a bare width. The
 * loadability check is the one path that decodes pixels. It reads the bounds first, picks a
 * power-of-two sample size for a 50x50 target so the decode stays small, and then inspects the
 * config of the resulting Bitmap. The channel is created in setupChannel and released when the
 * engine detaches.
 */
package app.plugins;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ImagePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Null until setupChannel runs. onDetachedFromEngine dereferences it, so it relies on the
     * attach having happened first.
     */
    public MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        setupChannel(binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Unregistering the handler before dropping the reference stops later Dart calls from
        // reaching this instance.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    public final void setupChannel(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "com.belribex.commons/image");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "decodeImageInfo": {
                byte[] byteData = null;
                try {
                    // A wrong argument type makes this throw. The exception is logged and byteData
                    // stays null, which getImageSize turns into a null reply.
                    byteData = call.argument("byteData");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Map imageSize = getImageSize(byteData);
                // A null map (no data, or a header that could not be parsed) is sent as null
                // rather than as an empty JSON object. Otherwise the string holds "width" and
                // "height" keys.
                result.success(imageSize == null ? null : new JSONObject(imageSize).toString());
                break;
            }
            case "decodeImageWidth": {
                byte[] byteData = null;
                try {
                    byteData = call.argument("byteData");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Replies with -1 both for missing bytes and for data whose header could not be
                // parsed.
                int imageWidth = getImageWidth(byteData);
                result.success(imageWidth);
                break;
            }
            case "decodePhotoInfo": {
                // The whole arguments object is taken as a file path string, not a map.
                Map info = getImageSizeFromFile((String) call.arguments);
                result.success(info == null ? null : new JSONObject(info).toString());
                break;
            }
            case "checkLoad":
                boolean canLoad = canLoadImage((String) call.arguments);
                result.success(canLoad);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public static Map getImageSize(byte[] data) {
        if (data == null) {
            return null;
        }
        Map size = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeByteArray returns no bitmap and only fills outWidth
        // and outHeight. Both stay -1 when the bytes are not a recognised image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth != -1 && options.outHeight != -1) {
            size = buildSizeMap(options.outWidth, options.outHeight);
        }
        return size;
    }

    public static int getImageWidth(byte[] bytes) {
        if (bytes == null) {
            return -1;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth == -1) {
            return -1 ;
        } else {
            return options.outWidth;
        }
    }

    public static Map getImageSizeFromFile(String path) {
        if (path == null) {
            return null;
        }
        Map size = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A missing or unreadable file leaves both bounds at -1, so the method returns null.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth != -1 && options.outHeight != -1) {
            size = buildSizeMap(options.outWidth, options.outHeight);
        }
        return size;
    }

    // Images that decode to RGBA_F16 are reported as not loadable.
    public static boolean canLoadImage(String path) {
        if (path == null) {
            return false;
        }
        boolean canLoad = true;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Below Android O the decode is skipped and any non-null path is reported loadable,
        // because Bitmap.Config.RGBA_F16 only exists from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            canLoad = true;
        } else {
            opt.inJustDecodeBounds = true;
            // This first pass reads only the bounds, so the sample size can be chosen before any
            // pixels are allocated.
            BitmapFactory.decodeFile(path, opt);
            // The small 50x50 target keeps the real decode cheap, since only the bitmap's config
            // is inspected.
            opt.inSampleSize = calculateInSampleSize(opt, 50, 50);
            opt.inJustDecodeBounds = false;
            Bitmap result = BitmapFactory.decodeFile(path, opt);
            // A null bitmap (file missing or undecodable) and a bitmap with a null config both
            // count as not loadable.
            if (result != null && result.getConfig() != null) {
                if (result.getConfig() == Bitmap.Config.RGBA_F16) {
                    result.recycle();
                    canLoad = false;
                }
            } else {
                canLoad = false;
            }
        }
        return canLoad;
    }

    /**
     * Returns a power of two that is at least 1, in two stages. First it doubles while both
     * half-dimensions divided by the size stay above the target. Then it keeps doubling while the
     * sampled pixel count exceeds twice the target area.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        // Bounds of -1 fail this test, so an unreadable image gets 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Example with the 50x50 target and a 4000x3000 image: the halves are 1500 and 2000.
            // The loop doubles through 2, 4, 8 and 16 to 32, then stops because 1500/32 = 46 is no
            // longer above 50.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }

            // Continuing the example: 4000/32*3000/32 = 11718 exceeds the cap of 5000, so the loop
            // below raises the size to 64 (2929). Each doubling quarters the pixels.
            long totalPixels = width / inSampleSize * height / inSampleSize;
            // The product is computed in int and only then widened to long.
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 4;
            }
        }
        return inSampleSize;
    }

    /**
     * The raw map boxes both ints. JSONObject writes them as numbers.
     */
    public static Map buildSizeMap(int width, int height) {
        Map size = new HashMap();
        size.put("width", width);
        size.put("height", height);
        return size;
    }
}
