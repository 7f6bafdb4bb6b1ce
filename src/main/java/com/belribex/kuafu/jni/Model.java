/*
 * Wraps a native model object, identified by the handle that a native init call returns, together
 * with the GL texture it samples and that texture's size and sampling config. Blend value,
 * transparency, shader blend mode and matrix are kept in Java fields for the getters, and each
 * setter also forwards its value to native code. Targets are attached and detached by their native
 * handles. The native libraries load when the class initializes, and native teardown runs from
 * finalize.
 */
package com.belribex.kuafu.jni;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import core.engine.effect.render.texture.TextureHelper;

@Keep
public class Model {
    /**
     * Holds -1 until a native init call in a constructor replaces it; Target.setDrivingModel reads
     * this field directly.
     */
    @Keep
    public long mModelHandle = -1;
    /**
     * Java-side copy of the last matrix given to setMatrix or setMVPMatrix; it is the caller's
     * array itself, not a copy, so later edits to that array show through getMatrix.
     */
    public float[] matrix = new float[16];
    /**
     * Starts true and is set again by both matrix setters; nothing in this class clears it.
     */
    public boolean mMatrixChanged = true;
    @Keep
    public int mTextureId = -1;

    @Keep
    public int mTextureWidth;
    @Keep
    public int mTextureHeight;

    @Keep
    public TextureConfig mTextureConfig;

    /**
     * These three mirror the last values passed to their setters, starting at mode 1 and 1.0; the
     * getters return these copies without asking native code.
     */
    public int mShaderBlendMode = 1;
    public float mTransparentValue = 1.0f;
    public float mBlendValue = 1.0f;

    static {
        // Both libraries load before any native method here can run; Target loads the same pair.
        System.loadLibrary("WG");
        System.loadLibrary("wg-lib");
    }

    /**
     * Init another model ref current model config
     */
    public Model(Model model) {
        // Size and config are copied from the source model, but the texture id comes from the new
        // native model's framebuffer, read after its handle is created.
        this.mTextureConfig = model.getTextureConfig();
        this.mTextureWidth = model.getTextureWidth();
        this.mTextureHeight = model.getTextureHeight();
        this.mModelHandle = nativeInitFromOtherModel(model.mModelHandle);

        this.mTextureId = nativeGetFramebufferTextureId();
    }

    public Model(int textureId, int textureWidth, int textureHeight, TextureConfig textureConfig) {
        this.mTextureId = textureId;
        this.mTextureWidth = textureWidth;
        this.mTextureHeight = textureHeight;
        this.mTextureConfig = textureConfig;

        mModelHandle = nativeInit();
    }

    public Model(Bitmap bitmap, TextureConfig textureConfig) {
        mTextureConfig = textureConfig;
        // The texture is created even when bitmap is null. Upload happens only for a non-null
        // bitmap and an id above 0, and a null bitmap leaves the size at 0.
        mTextureId = TextureHelper.createTexture(this.mTextureConfig);
        if (bitmap != null && mTextureId > 0) {
            TextureHelper.uploadBitmap(mTextureId, bitmap);
        }
        if (bitmap != null) {
            mTextureWidth = bitmap.getWidth();
            mTextureHeight = bitmap.getHeight();
        }
        mModelHandle = nativeInit();
    }

    public void replaceFramebufferTexture(Target target) {
        // target must not be null; after the native swap the Java texture id is refreshed so
        // getTextureId follows the new framebuffer texture.
        nativeReplaceFramebufferTexture(target.getTargetHandle());
        mTextureId = nativeGetFramebufferTextureId();
    }

    public Model setMatrixForBlend(float[] matrix) {
        // Unlike setMatrix, this only forwards the matrix and leaves the Java matrix field and
        // change flag alone.
        nativeSetMatrixForBlend(matrix);
        return this;
    }

    public void setBlendValue(float blendValue) {
        mBlendValue = blendValue;
        nativeSetBlendValue(blendValue);
    }
    public float getBlendValue() {
        return mBlendValue;
    }

    public void setTransparentValue(float transparentValue) {
        mTransparentValue = transparentValue;
        nativeSetTransparentValue(transparentValue);
    }

    public float getTransparentValue() {
        return mTransparentValue;
    }

    public void setShaderBlendMode(int mode) {
        mShaderBlendMode = mode;
        nativeSetShaderBlend(mode);
    }

    public int getShaderBlendMode() {
        return mShaderBlendMode;
    }

    public int getTextureWidth() {
        return mTextureWidth;
    }

    public int getTextureHeight() {
        return mTextureHeight;
    }

    public TextureConfig getTextureConfig() {
        return mTextureConfig;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public float[] getMatrix() {
        return matrix;
    }

    public Model setMatrix(float[] matrix) {
        this.matrix = matrix;
        this.mMatrixChanged = true;
        nativeMatrix(matrix);
        return this;
    }

    public Model setMVPMatrix(float[] matrix) {
        this.matrix = matrix;
        this.mMatrixChanged = true;
        nativeSetMVPMatrix(matrix);
        return this;
    }

    public Target addTarget(Target target) {
        // A null target is skipped and null comes back; otherwise the same target is returned for
        // chaining.
        if (target != null) {
            addTarget(target.getTargetHandle());
        }
        return target;
    }

    public void disconnect() {
        nativeModelDisconnect();
    }

    public void disconnectWrapTargetFor(Target target) {
        if (target != null) {
            nativeModelDisconnectWrapTargetFor(target.getTargetHandle());
        }
    }
    public void deleteTarget(Target target) {
        // There is no null check here, so target must be non-null.
        nativeDeleteTarget(target.getTargetHandle());
    }
    
    public void deleteChain() {
        nativeDeleteChain();
    }

    /**
     * A null bitmap changes nothing; otherwise the size is recorded even when no texture id above
     * 0 exists to upload into, so width and height can describe pixels that were never uploaded.
     */
    public void setTexture(Bitmap texture) {
        if (texture != null) {
            mTextureWidth = texture.getWidth();
            mTextureHeight = texture.getHeight();

            if (mTextureId > 0) {
                TextureHelper.uploadBitmap(mTextureId, texture);
            }
        }
    }


    public native void draw();
    public native void addTarget(long target);
    public native int nativeGetFramebufferTextureId();
    public native long nativeInit();
    public native long nativeInitFromOtherModel(long handle);
    public native void nativeMatrix(float[] matrix);
    public native void nativeSetMVPMatrix(float[] matrix);
    public native void nativeModelDisconnect();
    public native void nativeModelDisconnectWrapTargetFor(long target);
    public native void nativeDeleteTarget(long target);
    public native void nativeDeleteChain();
    public native void nativeSetPrevMultiply(boolean enable);
    public native void nativeEnableGLBlend(boolean enable);
    public native void nativeSetBlend(int sfactor, int dfactor);
    public native void nativeSetBlendWithAlpha(int sfactor, int dfactor, int alphaSfactor, int alphaDfactor);
    public native void nativeReplaceFramebufferTexture(long target);
    public native void nativeSetMatrixForBlend(float[] matrix);
    public native void nativeSetBlendValue(float blendValue);
    public native void nativeSetDisable(int isDisable);
    public native int nativeIsDisable();
    public native void nativeSetTransparentValue(float transparentValue);
    public native void nativeSetShaderBlend(int shaderBlend);

    @Override
    public void finalize() throws Throwable {
        // Native release is tied to garbage collection and runs before the superclass finalizer.
        nativeFinalize();
        super.finalize();
    }
    public native void nativeFinalize();

    public void disable(int isDisable) {
        // The int flag is passed through unchanged; nativeIsDisable reads the native state back.
        nativeSetDisable(isDisable);
    }
}
