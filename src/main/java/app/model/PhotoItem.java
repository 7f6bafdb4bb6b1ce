/*
 * Plain holder for one media store row, filled field by field by PhotoHelper. photoId carries the
 * file path, the same as path, and only width and height have setters for later changes.
 */
package app.model;

/**
 * One image of the media store.
 */
public class PhotoItem {
    public String photoId;
    public String path;
    public int width;
    public int height;
    public String mimeType;
    public long dateModified;

    public String getPhotoId() {
        return photoId;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getDateModified() {
        return dateModified;
    }
}
