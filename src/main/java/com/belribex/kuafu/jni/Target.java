/*
 * Wraps a native render target of one of several kinds, chosen by constructor: a named one, one
 * built from vertex and fragment shader source, a Gaussian blur, or a soft-focus blur. Each
 * constructor stores the returned handle, then pushes width and height through updateParam so
 * native code knows the size from the start. Targets and models link to each other by handle, and
 * the setParam overloads check their input before forwarding to the matching native updateParam.
 * Native teardown runs from finalize.
 */
package com.belribex.kuafu.jni;

import android.text.TextUtils;

import androidx.annotation.Keep;

import core.engine.effect.render.TargetParam;

@Keep
public class Target {
    @Keep
    public final long mTargetHandle;
    public final String mTargetName;
    /**
     * Java copies of the size, changed only by the constructors and by setParam with an int value
     * for the keys width or height.
     */
    public int mWidth;
    public int mHeight;

    static {
        System.loadLibrary("WG");
        System.loadLibrary("wg-lib");
    }

    public Target(String targetName, int width, int height) {
        this.mTargetName = targetName;
        this.mTargetHandle = init(targetName);
        this.mWidth = width;
        this.mHeight = height;
        updateParam("width", width);
        updateParam("height", height);
    }

    public Target(String targetName, String vertexShader, String fragShader, int width, int height) {
        this.mTargetName = targetName;
        this.mTargetHandle = initWithShader(targetName, vertexShader, fragShader);
        this.mWidth = width;
        this.mHeight = height;
        updateParam("width", width);
        updateParam("height", height);
    }

    public Target(String targetName, int width, int height, float spaceSigma, float colorSigma, boolean linearApplyGaussian) {
        this.mTargetName = targetName;
        // The name is kept only on the Java side here; the native blur init is not given it.
        this.mTargetHandle = initGaussianBlur(spaceSigma, colorSigma, linearApplyGaussian);
        this.mWidth = width;
        this.mHeight = height;
        updateParam("width", width);
        updateParam("height", height);
    }

    public Target(String targetName, int width, int height, float spaceSigma, float colorSigma, boolean blurAlpha, boolean linearApplyGaussian) {
        this.mTargetName = targetName;
        // Only the exact, case-sensitive name soft_focus_target picks the soft-focus init; any
        // other name, for example a blur named bloom, gets the four-argument Gaussian blur.
        if ("soft_focus_target".equals(targetName)) {
            this.mTargetHandle = initSoftFocusTarget(spaceSigma, colorSigma, blurAlpha, linearApplyGaussian);
        } else {
            this.mTargetHandle = initGaussianBlur(spaceSigma, colorSigma, blurAlpha, linearApplyGaussian);
        }
        this.mWidth = width;
        this.mHeight = height;
        updateParam("width", width);
        updateParam("height", height);
    }

    public long getTargetHandle() {
        return mTargetHandle;
    }

    public String getTargetName() {
        return mTargetName;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void addTarget(Target target) {
        if (target != null) {
            addTarget(target.mTargetHandle);
        }
    }

    public void changedFramebufferSize(int width, int height) {
        // Only native code learns the new size; mWidth and mHeight keep their old values, so
        // getWidth and getHeight do not follow this call.
        nativeChangedFramebufferSize(width, height);
    }

    public void disableScissor() {
        nativeDisableScissor();
    }

    public void disconnect() {
        nativeDisconnect();
    }

    public void disconnectTarget(Target target) {
        if (target != null) {
            nativeDisconnectTarget(target.mTargetHandle);
        }
    }

    public void enableScissor(int x, int y, int width, int height) {
        nativeEnableScissor(x, y, width, height);
    }

    public void setDrivingModel(Model drivingModel) {
        if (drivingModel == null) {
            // A null model is sent as handle 0.
            nativeSetDrivingModel(0);
        } else {
            nativeSetDrivingModel(drivingModel.mModelHandle);
        }
    }

    public Target setParam(String key, int value) {
        // A null or empty key is ignored and the target is returned unchanged.
        if (TextUtils.isEmpty(key)) return this;

        // Width and height are mirrored before the native update, so setParam("width", 720) makes
        // getWidth return 720.
        if ("width".equals(key)) {
            this.mWidth = value;
        }
        if ("height".equals(key)) {
            this.mHeight = value;
        }
        updateParam(key, value);
        return this;
    }

    public Target setParam(String key, float value) {
        if (TextUtils.isEmpty(key)) return this;

        // Float values never touch mWidth or mHeight, even for the keys width and height.
        updateParam(key, value);
        return this;
    }

    public Target setParam(String key, TargetParam value) {
        if (TextUtils.isEmpty(key) || value == null) return this;

        value.apply();
        throw null;
    }

    public Target setParam(String key, float[] value) {
        // A null or zero-length array is dropped, as is an empty key.
        if (TextUtils.isEmpty(key) || value == null || value.length == 0) return this;

        updateParam(key, value);
        return this;
    }

    private native void nativeSetDrivingModel(long target);

    public native void nativeDisconnect();
    public native void nativeDisconnectTarget(long target);

    public native void addTarget(long target);
    public native void updateParam(String key, int value);
    public native void updateParam(String key, float value);
    public native void updateParam(String key, float[] value);

    public native void nativeEnableScissor(int x, int y, int width, int height);
    public native void nativeDisableScissor();

    public native long init(String shaderString);
    public native long initWithShader(String targetName, String vertexShader, String fragmentShader);

    public native long initGaussianBlur(float spaceSigma, float colorSigma, boolean linearApplyGaussian);
    public native long initGaussianBlur(float spaceSigma, float colorSigma, boolean blurAlpha, boolean linearApplyGaussian);
    public native long initSoftFocusTarget(float spaceSigma, float colorSigma, boolean blurAlpha, boolean linearApplyGaussian);

    public native void nativeSetClearColor(float r, float g, float b, float a);

    public native void nativeChangedFramebufferSize(int width, int height);
    public native int nativeGetPreviousTargetCount();
    public native int nativeGetNextTargetCount();
    public native void nativeReadPixels(byte[] pixel);
    public native void nativeReadPixels(byte[] pixel, int x, int y);

    @Override
    public void finalize() throws Throwable {
        // Native release depends on garbage collection running this finalizer.
        nativeFinalize();
        super.finalize();
    }

    public native void nativeFinalize();
}
