/*
 * Loads the device's images from the media store, one row per image, and groups them into PhotoDir
 * folders keyed by bucket id. loadPhotoDirs runs that query off the UI thread and hands the list
 * back on it. refreshSystemPhoto asks the media scanner to index a newly written file so that
 * later queries include it.
 */
package app.screenshot;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.PhotoDir;
import app.model.PhotoItem;

/**
 * Reads the media store's images grouped by folder, and asks the system to scan new files.
 */
public class PhotoHelper {

    public interface PhotoListener {
        void onPhotoDirs(List<PhotoDir> dirs);
    }

    /**
     * queryPhotoDirs reads these columns by position, so the order must stay: 1 path, 2 bucket id,
     * 3 bucket name, 4 width, 5 height, 6 MIME type, 7 date added, 8 date modified.
     */
    public static final String[] COLUMNS = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED
    };

    /** Queries on a worker thread and answers the listener on the UI thread. */
    public static void loadPhotoDirs(Activity activity, PhotoListener listener) {
        // A fresh thread per call keeps the content query off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PhotoDir> dirs = queryPhotoDirs(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPhotoDirs(dirs);
                    }
                });
            }
        }).start();
    }

    public static List<PhotoDir> queryPhotoDirs(Activity activity) {
        // Insertion order keeps folders in the order their newest image appears, so the list is
        // sorted by each folder's latest image.
        Map<String, PhotoDir> dirs = new LinkedHashMap<>();
        // try-with-resources closes the cursor, and a null cursor yields an empty list.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                COLUMNS, null, null, MediaStore.Images.Media.DATE_ADDED + " desc")) {
            while (cursor != null && cursor.moveToNext()) {
                PhotoItem photo = new PhotoItem();
                // getPhotoData takes the id back as a file path.
                photo.photoId = cursor.getString(1);
                photo.path = cursor.getString(1);
                photo.width = cursor.getInt(4);
                photo.height = cursor.getInt(5);
                photo.mimeType = cursor.getString(6);
                photo.dateModified = cursor.getLong(8);
                PhotoDir dir = dirs.get(cursor.getString(2));
                if (dir == null) {
                    // Rows come newest first, so the first photo of a folder is its cover.
                    dir = new PhotoDir();
                    dir.dirId = cursor.getString(2);
                    dir.name = cursor.getString(3);
                    dir.coverPath = photo.path;
                    // Date added of the folder's newest image.
                    dir.dateAdded = cursor.getLong(7);
                    dirs.put(dir.dirId, dir);
                }
                dir.photos.add(photo);
            }
        }
        return new ArrayList<>(dirs.values());
    }

    public static void refreshSystemPhoto(Activity activity, String path) {
        // Null MIME types let the scanner go by the file's extension, and no completion callback
        // is given.
        MediaScannerConnection.scanFile(activity, new String[]{path}, null, null);
    }
}
