package base.ui.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * Stands in for Android's media provider, which is not under Robolectric: one SQLite table of
 * images behind the "media" authority, for every images URI.
 */
public class MediaStoreProvider extends ContentProvider {
    SQLiteDatabase db;

    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds an image as the camera or the screenshot tool would, and tells the observers. */
    public Uri add(String path, String bucket, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.BUCKET_ID, bucket);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000);
        return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT, bucket_display_name TEXT,"
                + " width INTEGER DEFAULT 0, height INTEGER DEFAULT 0, mime_type TEXT, datetaken INTEGER,"
                + " date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // As Android's media provider does from Android 11, a limit is taken only as a query argument.
        if (sortOrder != null && sortOrder.toLowerCase().contains("limit")) {
            throw new IllegalArgumentException("Invalid token limit");
        }
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, values));
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
