/*
 * Holds GL texture sampling settings, defaulting to linear filtering, clamp-to-edge wrapping and
 * 2D textures, with chainable setters. commit writes all four parameters to whatever texture is
 * currently bound to texture_type, so a GL context must be current and the intended texture bound
 * first.
 */
package com.belribex.kuafu.jni;

import android.opengl.GLES20;

import androidx.annotation.Keep;

@Keep
public class TextureConfig {
    @Keep
    public int min_filter = GLES20.GL_LINEAR;
    @Keep
    public int mag_filter = GLES20.GL_LINEAR;
    @Keep
    public int wrap_s = GLES20.GL_CLAMP_TO_EDGE;
    @Keep
    public int wrap_t = GLES20.GL_CLAMP_TO_EDGE;
    @Keep
    public int texture_type = GLES20.GL_TEXTURE_2D;


    public TextureConfig() { }

    /**
     * Arguments are stored without checks; an invalid GL enum only shows up as a GL error when
     * commit runs.
     */
    public TextureConfig(int min_filter, int mag_filter, int wrap_s, int wrap_t, int texture_type) {
        this.min_filter = min_filter;
        this.mag_filter = mag_filter;
        this.wrap_s = wrap_s;
        this.wrap_t = wrap_t;
        this.texture_type = texture_type;
    }


    public void commit() {
        // Each int is passed to glTexParameterf as a float; texture_type is used only as the
        // binding target, not written as a parameter.
        GLES20.glTexParameterf(texture_type, GLES20.GL_TEXTURE_MIN_FILTER, min_filter);
        GLES20.glTexParameterf(texture_type, GLES20.GL_TEXTURE_MAG_FILTER, mag_filter);
        GLES20.glTexParameterf(texture_type, GLES20.GL_TEXTURE_WRAP_S, wrap_s);
        GLES20.glTexParameterf(texture_type, GLES20.GL_TEXTURE_WRAP_T, wrap_t);
    }


    public TextureConfig setMin_filter(int min_filter) {
        this.min_filter = min_filter;
        return this;
    }
    public TextureConfig setMag_filter(int mag_filter) {
        this.mag_filter = mag_filter;
        return this;
    }
    public TextureConfig setWrap_s(int wrap_s) {
        this.wrap_s = wrap_s;
        return this;
    }
    public TextureConfig setWrap_t(int wrap_t) { this.wrap_t = wrap_t;
        return this;
    }
    public TextureConfig setTexture_type(int texture_type) { this.texture_type = texture_type;
        return this;
    }
    public int getTexture_type() {
        return texture_type;
    }
}
