/*
 * Runs a bitmap through an offscreen GLEngine pipeline and reads the result back as a Bitmap. The
 * pipeline goes from the source model, through an optional lookup-table target, to the blend
 * target, where an optional overlay model is composited, and then to the foreground target. The
 * surface callbacks set ready on creation, and the first surface change builds the targets and
 * fires RenderCallback.onReady. applyFilter relies on foregroundModel and blendTarget, so it needs
 * onReady to have happened. applyFilter queues the GL work and blocks its caller until the pixels
 * are copied. release hands engine teardown to the GL thread, and both are synchronized on the
 * renderer.
 */
package camera;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.belribex.kuafu.jni.GLEngine;
import com.belribex.kuafu.jni.Model;
import com.belribex.kuafu.jni.Target;
import com.belribex.kuafu.jni.TextureConfig;

import java.nio.ByteBuffer;

import core.engine.effect.render.texture.TextureHelper;

public class LutFilterRenderer {
    public GLEngine engine;
    public Model foregroundModel;
    public Target foregroundTarget;
    public Target lutTarget;
    public Model blendModel;
    public Target blendTarget;
    public int lutTextureId = 0;
    public Bitmap sourceBitmap;
    /**
     * Start at 1 and are then replaced by the bitmap size, and later by each surface size the
     * engine reports.
     */
    public int width = 1;
    public int height = 1;
    public boolean ready = false;
    public RenderCallback callback;

    public interface RenderCallback {
        void onReady();
    }

    public LutFilterRenderer(Bitmap bitmap, RenderCallback callback) {
        this.callback = callback;
        initEngine(bitmap);
    }

    public final void initEngine(Bitmap bitmap) {
        sourceBitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        engine = new GLEngine(width, height);
        engine.setCallback(new GLEngine.SurfaceCallback() {
            @Override
            public void onSurfaceChanged(int w, int h) {
                width = w;
                height = h;
                // Because ready is cleared here, only the first surface change after creation
                // builds the pipeline. Later changes update only width and height.
                if (ready) {
                    ready = false;
                    setupTargets(w, h);
                }
            }

            @Override
            public void onSurfaceCreated() {
                ready = true;
            }

            @Override
            public void onDraw() {
            }

            @Override
            public void onSurfaceDestroyed() {
            }
        });
        engine.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public final void setupTargets(int w, int h) {
        // 创建输出目标
        foregroundTarget = new Target("foreground_target", w, h);
        blendTarget = new Target("blend_target", w, h);
        // 创建模型
        float ratio = sourceBitmap.getHeight() * 1.0f / sourceBitmap.getWidth();
        foregroundModel = new Model(sourceBitmap, new TextureConfig())
                .setMatrix(new float[]{
                        1.0f, 0.0f, 0.0f, 0.0f,
                        0.0f, ratio * 1.0f, 0.0f, 0.0f,
                        0.0f, 0.0f, 1.0f, 0.0f,
                        0.0f, 0.0f, 0.0f, 1.0f
                });
        // 设置管线
        foregroundModel.addTarget(blendTarget);
        // Initial chain is source model to blendTarget to foregroundTarget. applyFilter rebuilds
        // it on every call.
        blendTarget.addTarget(foregroundTarget);
        // 添加到引擎
        engine.addModel(foregroundModel);
        if (callback != null) {
            callback.onReady();
        }
    }

    /**
     * Synchronized with applyFilter, so a frame being rendered finishes first; applyFilter answers
     * null after this.
     */
    public synchronized void release() {
        if (engine != null) {
            final GLEngine released = engine;
            engine = null;
            released.queueEvent(new Runnable() {
                @Override
                public void run() {
                    released.globalExit();
                }
            }, false);
        }
    }

    /**
     * Blocks the caller until the GL thread renders and reads back one frame. reuseBitmap, when
     * given, is filled in place and should be width×height ARGB_8888 for the copied bytes to fit.
     */
    public synchronized Bitmap applyFilter(final Bitmap lutBitmap, final Bitmap blendBitmap, final int blendMode, final int blendScaleType, final float intensity, final Bitmap reuseBitmap) {
        if (engine == null) return null;
        final Bitmap[] dst = new Bitmap[]{null};
        final byte[] lock = new byte[0];
        final int[] done = new int[]{0};
        engine.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (lutBitmap != null) {
                    if (lutTarget == null) {
                        // The lookup target is created lazily at the LUT bitmap's size and resized
                        // on later calls.
                        lutTarget = new Target("lookup_filter", lutBitmap.getWidth(), lutBitmap.getHeight());
                    } else {
                        lutTarget.changedFramebufferSize(lutBitmap.getWidth(), lutBitmap.getHeight());
                    }
                    // The texture is created once, while the id is still 0 or less. The current
                    // LUT bitmap is uploaded into it on every call.
                    if (lutTextureId <= 0) {
                        lutTextureId = TextureHelper.createTexture(new TextureConfig());
                    }
                    TextureHelper.uploadBitmap(lutTextureId, lutBitmap);
                    lutTarget.setParam("lut_texture_id", lutTextureId);
                    // The same intensity drives both the lookup strength and the overlay blend
                    // value below.
                    lutTarget.setParam("lut_identity", intensity);
                }
                // 叠加模型
                if (blendBitmap != null) {
                    if (blendModel == null) {
                        blendModel = new Model(blendBitmap, new TextureConfig())
                                .setMatrix(computeMatrix(width, height, blendBitmap.getWidth(), blendBitmap.getHeight(), blendScaleType));
                        engine.addModel(blendModel);
                    } else {
                        blendModel.setTexture(blendBitmap);
                        blendModel.setMatrix(computeMatrix(width, height, blendBitmap.getWidth(), blendBitmap.getHeight(), blendScaleType));
                    }
                    // GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the standard "over" blend for
                    // premultiplied-alpha colours.
                    blendModel.nativeSetBlend(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    blendModel.setShaderBlendMode(blendMode);
                    blendModel.setBlendValue(intensity);
                }
                // 构建管线
                foregroundModel.deleteChain();
                if (blendModel != null) {
                    blendModel.deleteChain();
                }
                if (lutBitmap != null && lutTarget != null) {
                    foregroundModel.addTarget(lutTarget);
                    lutTarget.addTarget(blendTarget);
                } else {
                    // Without a LUT the source goes straight to the blend target, as setupTargets
                    // joined them.
                    foregroundModel.addTarget(blendTarget);
                }
                if (blendBitmap != null && blendModel != null) {
                    blendModel.addTarget(blendTarget);
                }
                blendTarget.addTarget(foregroundTarget);
                // 请求渲染一帧
                engine.requestRenderOnCurrentThread(true);
                // 读取输出
                ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                if (reuseBitmap != null) {
                    dst[0] = reuseBitmap;
                } else {
                    dst[0] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                dst[0].copyPixelsFromBuffer(buffer);
                // done is set while holding the lock, so the waiter's loop sees it even if notify
                // fires before the waiter starts waiting. The loop also covers spurious wakeups.
                synchronized (lock) {
                    lock.notify();
                    done[0] = 1;
                }
            }
        }, true);
        // 等待结果
        synchronized (lock) {
            try {
                while (done[0] != 1) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
            }
        }
        return dst[0];
    }

    public final float[] computeMatrix(float vw, float vh, float iw, float ih, int mode) {
        // Default
        if (mode < 0 || mode > 4) {
            mode = 1;
        }
        float viewAspect = vh / vw;
        float imageAspect = ih / iw;
        float widthRatio = vw / iw;
        float heightRatio = vh / ih;
        float ratio = Math.min(widthRatio, heightRatio);
        float sw = iw * ratio;
        float sh = ih * ratio;
        float[] mvpMatrix = new float[]{
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, viewAspect * 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
        };
        switch (mode) {
            case 0:
                // widthRatio < heightRatio means the image is wider relative to the view. Modes 0
                // and 2 handle this case with opposite scalings.
                if (widthRatio < heightRatio) {
                    mvpMatrix[0] = viewAspect / imageAspect;
                    mvpMatrix[5] = viewAspect;
                } else {
                    mvpMatrix[5] = imageAspect;
                }
                break;
            case 2:
            case 3:
            case 4:
                if (widthRatio < heightRatio) {
                    // 以宽缩放
                    mvpMatrix[5] = imageAspect;
                } else {
                    // 以高缩放
                    mvpMatrix[0] = viewAspect / imageAspect;
                    mvpMatrix[5] = viewAspect;
                }
                if (mode == 2) {
                    break;
                }
                // Half the leftover space, converted to clip units and written into the
                // translation slots [12] and [13]. For example, with a 100×200 view and a 100×100
                // image, yOffset = (100/2/100*2)*1 = 1.0 and xOffset = 0. Mode 4 keeps +1.0 and
                // mode 3 negates it to -1.0.
                float yOffset = ((vh - sh) / 2.0f / sh * 2.0f) * imageAspect;
                float xOffset = ((vw - sw) / 2.0f / vw * 2.0f);
                mvpMatrix[12] = xOffset * (mode == 3 ? -1 : 1);
                mvpMatrix[13] = yOffset * (mode == 3 ? -1 : 1);
                break;
            default:
                break;
        }
        return mvpMatrix;
    }
}
