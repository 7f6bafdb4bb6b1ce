/*
 * Plain holder that PhotoHelper.queryPhotoDirs fills for one bucket: its id and name, the cover
 * path and date added taken from its newest image, and a photos list that grows as rows arrive.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of the media store's images, newest first.
 */
public class PhotoDir {
    public String dirId;
    public String coverPath;
    public String name;
    public long dateAdded;
    public List<PhotoItem> photos = new ArrayList<>();

    public String getDirId() {
        return dirId;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getName() {
        return name;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public List<PhotoItem> getPhotos() {
        return photos;
    }
}
