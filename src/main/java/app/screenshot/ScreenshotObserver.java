/*
 * Watches the device's internal and external image collections for changes on a background handler
 * thread. On each change it queries the newest image taken near the current time and tests its
 * path and timestamp for a fresh screenshot. A match is decoded, cropped to the activity's visible
 * window frame, encoded as JPEG and handed to the callback on the UI thread. All state is static,
 * so register must run before any notification is handled, because the query, crop and delivery
 * steps read activity and callback. unregister tears down what register built, and a later
 * register builds it again because observerThread goes back to null.
 */
package app.screenshot;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.View;

import io.flutter.Log;

import java.io.ByteArrayOutputStream;

/**
 * desc: 监听是否进行截屏
 */
public class ScreenshotObserver {
    /**
     * Supplies the content resolver, the decor view used for the crop frame and the UI thread for
     * delivery; replaced on every register call.
     */
    public static Activity activity;
    //媒体库观察者
    public static ContentObserver externalObserver;
    /**
     * Created and registered together with externalObserver in register, and cleared together in
     * unregister.
     */
    public static ContentObserver internalObserver;
    /**
     * Runs every onChange call and the delayed decode retry, which keeps media queries and bitmap
     * work off the UI thread.
     */
    public static HandlerThread observerThread;
    public static Handler observerHandler;
    //截屏回调接口
    public static ScreenshotCallback callback;
    /**
     * Only the path and taken-time columns are read; the path feeds both the keyword test and
     * BitmapFactory.decodeFile.
     */
    public static final String[] queryColumns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN};
    /**
     * isScreenshot lowercases the path before matching, so entries must stay lowercase; a match
     * anywhere in the full path counts, directory names included.
     */
    public static final String[] screenshotKeywords = {
            //image file name keywords, lowercase
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
    };
    /**
     * Holds the lowercased path of the last accepted screenshot, so repeated change notifications
     * for the same file are rejected.
     */
    public static String lastScreenshotPath;//最后一次截屏路径

    /**
     * Keeps the collection URI it watches so onChange can query that same collection again.
     */
    public static class ImageObserver extends ContentObserver {

        public Uri uri;

        public ImageObserver(Uri uri, Handler handler) {
            super(handler);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d("TAG", "-----数据库改变：" + uri.toString());
            // Runs on the observer thread because observerHandler was passed to the superclass
            // constructor.
            checkImageUri(uri);
        }
    }

    public static void checkImageUri(Uri uri) {
        queryLatestImage(uri);
    }

    // 查询前后 50 秒内拍摄的最新一张图片
    public static void queryLatestImage(Uri uri) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = activity.getContentResolver();
            // Looks for images taken within ±50 s of now. Only the most recently added row is
            // read: from Android 11 the media store takes the limit as a query argument and
            // rejects "limit 1" in the sort order, which earlier versions need.
            String selection = MediaStore.Images.Media.DATE_TAKEN + " > ? and " +
                    MediaStore.Images.Media.DATE_TAKEN + " < ?";
            // Example: at now = 1,000,000 ms the window is taken-time strictly between 950,000 and
            // 1,050,000; ordering by DATE_ADDED then picks the row inserted last, even if its
            // taken-time is older.
            String[] selectionArgs = new String[]{
                    String.valueOf(System.currentTimeMillis() - 50000L),
                    String.valueOf(System.currentTimeMillis() + 50000L)
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media.DATE_ADDED});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = contentResolver.query(uri, queryColumns, queryArgs, null);
            } else {
                cursor = contentResolver.query(
                        uri,
                        queryColumns,
                        selection,
                        selectionArgs,
                        MediaStore.Images.Media.DATE_ADDED + " desc limit 1"
                );
            }
            // An empty result ends quietly; the finally block still closes the cursor.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }

            int idxData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int idxTakenAt = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

            String filePath = cursor.getString(idxData);
            long dateTaken = cursor.getLong(idxTakenAt);

            onNewImage(filePath, dateTaken);

        } catch (Exception e) {
            // Any exception from the query or column reads is printed and dropped, so the observer
            // thread keeps running.
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }


    /**
     * 注册监听截屏的媒体库观察者
     *
     * @param activity
     */
    public static void register(Activity activity, ScreenshotCallback callback) {
        // Callback and activity are replaced even when observers already exist, so a later call
        // redirects delivery without registering twice.
        ScreenshotObserver.callback = callback;
        ScreenshotObserver.activity = activity;
        if (observerThread == null) {
            observerThread = new HandlerThread("Screenshot_Observer");
            observerThread.start();
            observerHandler = new Handler(observerThread.getLooper());
            internalObserver = new ImageObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, observerHandler);
            externalObserver = new ImageObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, observerHandler);
            // True only from API 29 up; only then do notifications for child URIs, such as single
            // image rows, reach the observers.
            boolean notifyDescendants = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
            activity.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI, notifyDescendants, internalObserver
            );
            activity.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, notifyDescendants, externalObserver
            );
        }
    }

    /**
     * Needs a prior register: with observerThread null, quitSafely throws.
     */
    public static void unregister(Context context) {
        context.getContentResolver().unregisterContentObserver(internalObserver);
        context.getContentResolver().unregisterContentObserver(externalObserver);
        observerThread.quitSafely();
        // Drops pending work such as the 3-second retry so it cannot run after teardown.
        observerHandler.removeCallbacksAndMessages(null);
        observerThread = null;
        observerHandler = null;
        externalObserver = null;
        internalObserver = null;
    }

    public static void onNewImage(String filePath, long milliseconds) {
        if (isScreenshot(filePath, milliseconds)) {
            // The visible frame is read before decoding, and the retry reuses this same frame, so
            // the crop matches the window at detection time.
            View rootView = activity.getWindow().getDecorView();
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            int top = rect.top;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                cropAndDeliver(bitmap, top, rect);
            } else {
                // 文件可能尚未写完，稍后重试
                Handler handler = observerHandler;
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                            if (bitmap != null) {
                                dispatchBitmap(bitmap, top, rect);
                            }
                        }
                    }, 3000);
                }
            }
        } else {
            Log.d("TAG", "Not screenshot event");
        }
    }

    public static void dispatchBitmap(Bitmap bitmap, int top, Rect rect) {
        cropAndDeliver(bitmap, top, rect);
    }

    /**
     * Example: a row taken 4,000 ms ago at a path containing "Screenshots/Screenshot_1.png"
     * lowercases to contain "screenshot" and passes; the same path a second time returns false. dt
     * must lie strictly between 0 and 10,000 ms, so taken-times in the future are rejected.
     */
    public static boolean isScreenshot(String path, long time) {
        long now = System.currentTimeMillis();
        long dt = now - time;
        if (dt > 0 && dt < 10000L) {
            path = path.toLowerCase();
            for (String k : screenshotKeywords) {
                if (path.contains(k) && !path.equals(lastScreenshotPath)) {
                    lastScreenshotPath = path;
                    return true;
                }
            }
        }
        return false;
    }

    public static void cropAndDeliver(Bitmap bitmap, int top, Rect rect) {
        try {
            // Example: frame top 80 and bottom 2400 on a 1080×2340 bitmap give height 2320; since
            // 80 + 2320 exceeds 2340, height becomes 2260 and rows 80 to 2339 are kept, dropping
            // the area above the frame.
            int height = rect.bottom - top;
            if (top + height > bitmap.getHeight()) {
                height = bitmap.getHeight() - top;
            }
            Bitmap result = Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), height);
            //转换成Jpeg
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.JPEG, 100, output);
            byte[] bytes = output.toByteArray();
            Log.d("TAG", "--------resultCallback---间听到截屏---");
            // Delivery is posted to the UI thread; any failure while cropping or encoding is
            // caught below and printed, and nothing is delivered.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCapture(bytes);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Receives the cropped screenshot as JPEG bytes, always on the activity's UI thread.
     */
    public interface ScreenshotCallback {
        void onCapture(byte[] bytes);
    }

}
