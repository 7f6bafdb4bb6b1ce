package camera.model;

/**
 * A GL texture that a layer uses, with the asset path it was loaded from.
 */
public class ModelTexture {
    public int id;
    public String path;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
