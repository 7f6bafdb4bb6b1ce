/*
 * Serves photo-library calls from Dart: listing photo directories, asking the system to refresh a
 * photo path, and returning a downscaled JPEG of one file. The directory call is answered with
 * null right after PhotoHelper.loadPhotoDirs returns. The directories reach Dart through a
 * listener that sends them as onPhotoResult, converted into plain maps and lists the channel codec
 * can carry. Photo data is produced by reading the bounds, choosing a power-of-two sample size,
 * and then decoding and compressing the sampled bitmap. The Activity field follows the
 * ActivityAware callbacks.
 */
package app.plugins;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.PhotoDir;
import app.model.PhotoItem;
import app.screenshot.PhotoHelper;

public class PhotoPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    public MethodChannel channel;
    public Activity activity;
    /**
     * Created on the first getPhotoDirs call and reused after that, so PhotoHelper always receives
     * the same listener instance.
     */
    public PhotoHelper.PhotoListener photoListener;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        setupChannel(null, binding.getFlutterEngine().getDartExecutor());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        activity = null;
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    public final void setupChannel(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        channel = new MethodChannel(messenger, "com.belribex.commons/photo_helper");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "getPhotoDirs":
                if (photoListener == null) {
                    photoListener = new PhotoHelper.PhotoListener() {
                        @Override
                        public void onPhotoDirs(List<PhotoDir> dirs) {
                            // A null directory list is sent to Dart as a null argument.
                            channel.invokeMethod("onPhotoResult", dirsToMaps(dirs));
                        }
                    };
                }
                PhotoHelper.loadPhotoDirs(activity, photoListener);
                result.success(null);
                break;
            case "refreshSystemPhoto":
                String path = null;
                try {
                    // A missing or non-string path is logged and passed on as null.
                    path = call.argument("path");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PhotoHelper.refreshSystemPhoto(activity, path);
                result.success(null);
                break;
            case "getPhotoData":
                // The value sent under photoId is used directly as a file path.
                String filePath = call.argument("photoId");
                // Both sizes are unboxed to int, so each must arrive as an integer. In
                // compressPhoto, -1 means "match the other side" and a value that is not positive
                // means no downscaling.
                result.success(compressPhoto(filePath, call.argument("width"), call.argument("height")));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Converts each PhotoDir into a map of its id, cover path, name and date, plus a list of photo
     * maps. A directory with null photos gets an empty list.
     */
    public final List dirsToMaps(List<PhotoDir> data) {
        if (data == null) {
            return null;
        }
        List resList = new ArrayList();
        for (int i = 0; i < data.size(); i++) {
            PhotoDir dir = data.get(i);
            Map item = new HashMap();
            item.put("dirId", dir.getDirId());
            item.put("coverPath", dir.getCoverPath());
            item.put("name", dir.getName());
            item.put("dateAdded", dir.getDateAdded());

            List photoArr = new ArrayList();
            if (dir.getPhotos() != null) {
                for (int k = 0; k < dir.getPhotos().size(); k++) {
                    PhotoItem photo = dir.getPhotos().get(k);
                    Map photoInfo = new HashMap();
                    photoInfo.put("photoId", photo.getPhotoId());
                    photoInfo.put("path", photo.getPath());
                    // Missing dimensions are read from the file bounds.
                    if (photo.getWidth() == 0 || photo.getHeight() == 0) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(photo.getPath(), opt);
                        // The bounds are written back onto the PhotoItem, so the object passed in
                        // by PhotoHelper is changed. If they cannot be read, the zero sizes are
                        // sent as they are.
                        if (opt.outWidth != -1 && opt.outHeight != -1) {
                            photo.setWidth(opt.outWidth);
                            photo.setHeight(opt.outHeight);
                        }
                    }
                    photoInfo.put("width", photo.getWidth());
                    photoInfo.put("height", photo.getHeight());
                    photoInfo.put("mimeType", photo.getMimeType());
                    photoInfo.put("dateModified", photo.getDateModified());
                    photoArr.add(photoInfo);
                }
            }
            item.put("photos", photoArr);
            resList.add(item);
        }
        return resList;
    }

    /**
     * Example: width 300 and height -1 give a 300x300 target. With both -1, the height takes -1
     * from the width and no sampling happens.
     */
    public final byte[] compressPhoto(String path, int width, int height) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        int reqWidth = width;
        int reqHeight = height;
        if (reqHeight == -1) {
            reqHeight = reqWidth;
        } else if (reqWidth == -1) {
            reqWidth = reqHeight;
        }
        // A zero or negative target skips sampling, so the bitmap is decoded at full size.
        if (reqHeight > 0 && reqWidth > 0) {
            opt.inSampleSize = calculateInSampleSize(opt, reqWidth, reqHeight);
        }
        opt.inJustDecodeBounds = false;
        // An undecodable path gives a null bitmap. The exception raised by compress is caught
        // below, and the reply becomes null.
        Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG has no alpha channel, so any transparency in the source is not kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bytes = baos.toByteArray();
            bitmap.recycle();
            baos.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same sampling rule as in ImagePlugin: a power of two, at least 1. Example: for 1000x800 with
     * a 200x200 target, halving stops at 2 because 400/2 is not above 200. Then 500*800/2 = 200000
     * exceeds the cap of 80000, so the size rises to 4 (50000): each doubling quarters the pixels.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        // Bounds of -1 fail this test and leave the size at 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
            long totalPixels = width / inSampleSize * height / inSampleSize;
            // The cap is computed in int before being widened to long.
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 4;
            }
        }
        return inSampleSize;
    }

}
