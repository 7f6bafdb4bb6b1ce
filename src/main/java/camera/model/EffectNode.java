/*
 * Holds one drawing model set from Dart, with public fields and a getter and setter for most of
 * them. compareTo orders models by key, then by path, then by the numeric settings that values()
 * packs into one float array. values() fixes the order in which those settings are compared. A
 * field added here stays out of the comparison until values() includes it.
 */
package camera.model;

import java.util.List;

/**
 * A model of the workspace: its image, how it blends (blendMode is the shader blend mode,
 * glBlendEnable the GL blend switch with its factors), its transform, its target size, its layers
 * and the image's decode mode (imageOrientation).
 */
public class EffectNode implements Comparable<EffectNode> {
    public String key;
    public String path;
    public int blendMode;
    public float blendValue;
    public boolean glBlendEnable;
    public int glBlendSrcColorFactor;
    public int glBlendSrcAlphaFactor;
    public int glBlendDstColorFactor;
    public int glBlendDstAlphaFactor;
    public float transparent;
    public float scaleX;
    public float scaleY;
    public float translationX;
    public float translationY;
    public float width;
    public float height;
    public float angle;
    public int horFlip;
    public List<LayerTarget> targets;
    /**
     * Last entry of values(), so it is compared after everything else.
     */
    public int imageOrientation;

    /** 0 when key, path and every value are the same; the layers are not compared. */
    @Override
    public int compareTo(EffectNode other) {
        // key and path are compared as strings before any number, and a difference there decides
        // the order whatever the values are.
        int result = key.compareTo(other.key);
        if (result == 0) {
            result = path.compareTo(other.path);
        }
        // Both arrays come from values(), so they always have the same length and order.
        float[] values = values();
        float[] otherValues = other.values();
        // The loop stops at the first unequal pair. With the same key and path, and scaleX 1.0
        // against 1.5 (all earlier values equal), Float.compare gives a negative result, so this
        // node sorts first.
        for (int i = 0; result == 0 && i < values.length; i++) {
            // Float.compare treats NaN as equal to itself and -0.0 as below 0.0, unlike ==.
            result = Float.compare(values[i], otherValues[i]);
        }
        return result;
    }

    public float[] values() {
        // Seventeen values in a fixed order: blend settings, opacity, transform, size, flip and
        // decode mode. Ints are widened to float, and glBlendEnable becomes 1 or 0, so true sorts
        // after false.
        return new float[]{blendMode, blendValue, glBlendEnable ? 1 : 0, glBlendSrcColorFactor, glBlendSrcAlphaFactor,
                glBlendDstColorFactor, glBlendDstAlphaFactor, transparent, scaleX, scaleY, translationX, translationY,
                width, height, angle, horFlip, imageOrientation};
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    public float getBlendValue() {
        return blendValue;
    }

    public void setBlendValue(float blendValue) {
        this.blendValue = blendValue;
    }

    public boolean isGlBlendEnable() {
        return glBlendEnable;
    }

    public void setGlBlendEnable(boolean glBlendEnable) {
        this.glBlendEnable = glBlendEnable;
    }

    public int getGlBlendSrcColorFactor() {
        return glBlendSrcColorFactor;
    }

    public void setGlBlendSrcColorFactor(int glBlendSrcColorFactor) {
        this.glBlendSrcColorFactor = glBlendSrcColorFactor;
    }

    public int getGlBlendSrcAlphaFactor() {
        return glBlendSrcAlphaFactor;
    }

    public void setGlBlendSrcAlphaFactor(int glBlendSrcAlphaFactor) {
        this.glBlendSrcAlphaFactor = glBlendSrcAlphaFactor;
    }

    public int getGlBlendDstColorFactor() {
        return glBlendDstColorFactor;
    }

    public void setGlBlendDstColorFactor(int glBlendDstColorFactor) {
        this.glBlendDstColorFactor = glBlendDstColorFactor;
    }

    public int getGlBlendDstAlphaFactor() {
        return glBlendDstAlphaFactor;
    }

    public void setGlBlendDstAlphaFactor(int glBlendDstAlphaFactor) {
        this.glBlendDstAlphaFactor = glBlendDstAlphaFactor;
    }

    public void setTransparent(float transparent) {
        this.transparent = transparent;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getTranslationX() {
        return translationX;
    }

    public void setTranslationX(float translationX) {
        this.translationX = translationX;
    }

    public float getTranslationY() {
        return translationY;
    }

    public void setTranslationY(float translationY) {
        this.translationY = translationY;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * horFlip is kept as an int and compared like the other values.
     */
    public void setHorFlip(int horFlip) {
        this.horFlip = horFlip;
    }

    public List<LayerTarget> getTargets() {
        return targets;
    }

    public void setTargets(List<LayerTarget> targets) {
        this.targets = targets;
    }

    public int getImageOrientation() {
        return imageOrientation;
    }

    public void setImageOrientation(int imageOrientation) {
        this.imageOrientation = imageOrientation;
    }
}
