package camera.model;

import java.util.HashMap;
import java.util.List;

/**
 * A layer of a model: key names the target (targets are shared by it), name is its type (the
 * shader), width and height its fixed size (0 for the model's), targets its children.
 */
public class LayerTarget {
    public String key;
    public String name;
    public int width;
    public int height;
    public HashMap<String, Object> params = new HashMap<>();
    public List<LayerTarget> targets;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public HashMap<String, Object> getParams() {
        return params;
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    public List<LayerTarget> getTargets() {
        return targets;
    }

    public void setTargets(List<LayerTarget> targets) {
        this.targets = targets;
    }
}
