/*
 * Renders an effect scene with a native GL engine, either into a SurfaceTexture supplied by
 * Flutter or offscreen, and keeps the Java-side maps of models, targets and target textures in
 * step with each scene submitted. One of initWithTexture or initOffscreen must run first to create
 * the engine. captureSnapshot then hands a new EffectScene to updateScene on the engine thread.
 * updateScene diffs it against the current scene, rebuilds the target chains and passes the draw
 * list to the engine. When the scene holds a camera node, camera frames drive rendering through a
 * frame listener that also counts down the wait opened by beginFrameWait. In on-screen mode, each
 * draw runs adjustTemperature, which samples an intermediate target on the executor and nudges two
 * adjustment parameters. dispose answers any open wait, clears the maps and tears down the engine,
 * the camera texture and the Flutter entry.
 */
package camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import app.camera.CameraEngine;

import android.support.v7.graphics.Palette;

import camera.model.EffectNode;
import camera.model.EffectScene;
import camera.model.LayerTarget;
import camera.model.ModelTexture;
import camera.util.BitmapDecoder;
import camera.util.SampleSizeUtil;
import core.engine.effect.render.texture.TextureHelper;

import com.belribex.kuafu.jni.GLEngine;
import com.belribex.kuafu.jni.Model;
import com.belribex.kuafu.jni.Target;
import com.belribex.kuafu.jni.TextureConfig;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 渲染到Flutter纹理的SurfaceTexture上，或者屏幕外渲染
 */
public class PreviewRenderer {
    /**
     * Passed unchanged to every host.loadBytes call, so the host can resolve assets per session.
     */
    public String sessionTag;
    public Activity activity;
    /**
     * Chooses the path captureSnapshot takes: true reads pixels back synchronously, false only
     * updates the scene.
     */
    public boolean offscreen = false;
    /**
     * Set by the init methods. In offscreen mode onSurfaceChanged overwrites width and height, and
     * captureSnapshot sizes its glReadPixels buffer from them. The camera crop math also uses
     * them.
     */
    public int width;
    public int height;
    // 帧Bitmap，用于SnapShot
    public Bitmap lastFrame;
    // 当前关联的渲染目标TextureEntry
    public TextureRegistry.SurfaceTextureEntry surfaceEntry;
    // 当前的渲染引擎
    public GLEngine engine;
    // 渲染现场
    public EffectScene scene;
    // 所有的模型
    public Map<String, Model> models;
    // 对应EffectScene里编写的树结构Layer
    public Map<String, Target> targets;
    // 目标贴图
    public Map<String, ModelTexture> textures;
    // 宿主回调
    public PluginHost host;
    // 线程通知
    public MethodChannel.Result pendingResult;
    /**
     * Camera frames still to arrive before pendingResult is answered. beginFrameWait sets it and
     * the frame listener decrements it.
     */
    public int pendingFrames = 0;
    /**
     * Set in onSurfaceCreated during offscreen init and cleared by the next onSurfaceChanged, so
     * the init result is answered only once, after the size is known.
     */
    public boolean resultReady = false;

    // 调整色温的调整参数
    public float intensity = 0.5f;
    /**
     * Starts at 1 and is kept by adjustTemperature within [0.5, 1]. intensity starts at 0.5 and is
     * kept within [0, 1].
     */
    public float lutIdentity = 1.0f;
    // 后台线程池
    public ExecutorService executor;
    // 色温分析进行中标志
    public boolean capturing = false;

    /**
     * loadBytes is called with type 0 for model images in updateScene and type 1 for target
     * textures in buildTarget. The notify methods are always invoked on the UI thread here.
     */
    public interface PluginHost {
        byte[] loadBytes(String sessionTag, int type, String assetName);
        void notifyDone(MethodChannel.Result result);
        void notifyBytes(MethodChannel.Result result, byte[] jpg);
    }

    // 构造函数
    public PreviewRenderer(String sessionTag, Activity activity, ExecutorService executor, PluginHost host) {
        // The maps and the scene start empty, so the first updateScene treats every node as new.
        this.sessionTag = sessionTag;
        this.activity = activity;
        this.host = host;
        this.models = new HashMap<>();
        this.targets = new HashMap<>();
        this.textures = new HashMap<>();
        // 初始空场景
        this.scene = new EffectScene();
        // 线程池
        this.executor = executor;
    }

    /**
     * 渲染到SurfaceTexture
     */
    // 传入TextureEntry和SurfaceTexture
    public void initWithTexture(TextureRegistry.SurfaceTextureEntry entry, SurfaceTexture st, int w, int h, MethodChannel.Result entryResult) {
        // Render mode is set to when-dirty, so frames are drawn only on request: after a camera
        // frame or a camera-less scene update.
        this.offscreen = false;
        this.surfaceEntry = entry;
        this.width = w;
        this.height = h;
        // The buffer size is set before the engine wraps the SurfaceTexture, so the produced
        // frames match w by h.
        st.setDefaultBufferSize(w, h);
        this.engine = new GLEngine(st, width, height);
        this.engine.setCallback(new GLEngine.SurfaceCallback() {
            @Override
            public void onSurfaceChanged(int w, int h) {
            }

            @Override
            public void onDraw() {
                // Runs after every on-screen draw. It returns at once unless an adjustment target
                // and a camera node exist and no analysis is running.
                adjustTemperature();
            }

            @Override
            public void onSurfaceCreated() {
                // The caller's init result is answered on the UI thread once the GL surface
                // exists, so it is not answered before drawing is possible.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        host.notifyDone(entryResult);
                    }
                });
            }

            @Override
            public void onSurfaceDestroyed() {
            }
        });
        // 按需渲染
        this.engine.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * 屏幕外渲染
     */
    public void initOffscreen(int w, int h, MethodChannel.Result entryResult) {
        // No SurfaceTexture here. The init result waits for the first onSurfaceChanged after
        // creation, so that width and height hold the engine's real size.
        this.offscreen = true;
        this.width = w;
        this.height = h;
        this.engine = new GLEngine(width, height);
        this.engine.setCallback(new GLEngine.SurfaceCallback() {
            @Override
            public void onSurfaceChanged(int w, int h) {
                // These fields feed the glReadPixels size in captureSnapshot, so they must follow
                // the engine's actual surface size.
                width = w;
                height = h;
                if (resultReady) {
                    resultReady = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            host.notifyDone(entryResult);
                        }
                    });
                }
            }

            @Override
            public void onDraw() {
            }

            @Override
            public void onSurfaceCreated() {
                resultReady = true;
            }

            @Override
            public void onSurfaceDestroyed() {

            }
        });
        this.engine.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    // 生命周期，暂停
    public void pauseRendering() {
        // Both lifecycle calls are no-ops until an init method has created the engine.
        if (engine != null) {
            engine.onPause();
        }
    }

    // 生命周期，恢复
    public void resumeRendering() {
        if (engine != null) {
            engine.onResume();
        }
    }

    // 等待相机新帧渲染后再返回结果
    public void beginFrameWait(MethodChannel.Result result) {
        // A wait still open is answered with null, as dispose does, before the new one takes
        // its place.
        if (pendingResult != null) {
            // Example: pendingFrames becomes 2. The first camera frame lowers it to 1, and the
            // second lowers it to 0 and posts success(null) on the UI thread. Without a camera
            // node in the scene, no frame arrives and the result waits until dispose or the next
            // beginFrameWait.
            pendingResult.success(null);
        }
        pendingResult = result;
        pendingFrames = 2;
    }

    // 释放
    public void dispose(MethodChannel.Result entryResult) {
        // 清空
        if (models != null) {
            // The maps and the pending wait are cleared on the calling thread. The GL-side
            // teardown below is queued to the engine thread, and entryResult is answered on the UI
            // thread only after it has finished.
            models.clear();
        }
        if (targets != null) {
            targets.clear();
        }
        if (textures != null) {
            textures.clear();
        }
        // The recycled check avoids recycling the snapshot bitmap twice.
        if (lastFrame != null && (!lastFrame.isRecycled())) {
            lastFrame.recycle();
        }
        lastFrame = null;

        // 线程通知
        if (pendingResult != null) {
            pendingResult.success(null);
        }
        pendingResult = null;
        pendingFrames = 0;

        if (engine != null) {
            engine.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // 相机资源，纹理、SurfaceTexture、资源释放
                    boolean hasCamera = false;
                    // The camera texture is released only if the current scene has a camera node,
                    // because only then did updateScene attach a texture to the camera's
                    // SurfaceTexture.
                    for (EffectNode node : scene.getNodes()) {
                        if ("model_key_camera".equals(node.getKey())) {
                            hasCamera = true;
                        }
                    }
                    if (hasCamera) {
                        CameraEngine.getInstance().detachTexture();
                        // The detach comes before the release, and the reset afterwards lets a
                        // later camera node obtain a fresh SurfaceTexture from getSurfaceTexture.
                        CameraEngine.getInstance().getSurfaceTexture().release();
                        CameraEngine.getInstance().resetSurfaceTexture();
                    }
                    // GLEngine
                    engine.globalExit();
                    // The Flutter entry is released after globalExit, on the UI thread, and is
                    // nulled so a second dispose does not release it again.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (surfaceEntry != null) {
                                surfaceEntry.release();
                                surfaceEntry = null;
                            }
                            entryResult.success(null);
                        }
                    });
                }
            }, false);
        }
    }

    // 色温捕获
    public final void adjustTemperature() {
        // Runs on the engine thread from onDraw. All three early returns leave intensity and
        // lutIdentity unchanged.
        Target adjustTemperatureTarget = targets.get("target_key_adjust_temperature");
        if (adjustTemperatureTarget == null) {
            return;
        }

        boolean hasCamera = false;
        for (EffectNode node : scene.getNodes()) {
            if ("model_key_camera".equals(node.getKey())) {
                hasCamera = true;
            }
        }
        if (!hasCamera) {
            return;
        }
        // The capturing flag allows only one background analysis at a time. Every exit path below
        // resets it, including a failed readback.
        if (capturing) {
            return;
        }

        capturing = true;
        // 读取中间帧图像（不翻转）
        final Bitmap bitmap = readTargetPixels("framebuffer_target_1", false);
        if (bitmap == null) {
            capturing = false;
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // 取画面颜色
                int color = Palette.from(bitmap).generate().getDominantColor(0);
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                float hue = hsv[0] / 360.0f;
                // 调整滤镜强度和LUT
                Target adjustTemperatureTarget = targets.get("target_key_adjust_temperature");
                if (adjustTemperatureTarget == null) {
                    capturing = false;
                    return;
                }
                // A hue from 7/24 to 19/24 (105° to 285°) raises intensity by 0.05, and any other
                // hue lowers it. Example: a dominant blue at 240° gives 0.667, so intensity goes
                // from 0.5 to 0.55. A red at 0° lowers it to 0.45. The result is clamped to [0,
                // 1].
                if (hue >= (7.0f / 24.0f) && hue <= (19.0f / 24.0f)) {
                    intensity += 0.05d;
                } else {
                    intensity -= 0.05d;
                }
                intensity = Math.max(0.0f, Math.min(1.0f, intensity));
                adjustTemperatureTarget.setParam("intensity", intensity);

                // lutIdentity rises for hues in [15°, 165°] or [195°, 345°] and falls only within
                // 15° of 0°/360° or of 180°. Example: 240° gives 0.667, so it rises. 180° gives
                // 0.5, which lies between 11/24 and 13/24, so it falls by 0.05. It is clamped to
                // [0.5, 1].
                if ((hue >= (1.0d / 24.0d) && hue <= (11.0d / 24.0d)) || (hue >= (13.0d / 24.0d) && hue <= (23.0d / 24.0d))) {
                    lutIdentity += 0.05d;
                } else {
                    lutIdentity -= 0.05d;
                }
                lutIdentity = Math.max(0.5f, Math.min(1.0f, lutIdentity));
                adjustTemperatureTarget.setParam("lut_identity", lutIdentity);

                capturing = false;
            }
        });
    }

    public ArrayList<Boolean> getAdjustmentFlags() {
        ArrayList<Boolean> flags = new ArrayList<>();
        // The first flag turns true once intensity has moved above its starting value of 0.5. The
        // second turns true once lutIdentity is below 0.625: from 1.0 that takes eight net
        // decrements (0.6), since seven give 0.65.
        flags.add(intensity > 0.5f);
        flags.add(lutIdentity < (5.0f / 8.0f));
        return flags;
    }

    // 将场景更新到GLEngine线程中，无同步
    public void captureSnapshot(EffectScene snapshotScene, MethodChannel.Result result) {
        // Offscreen mode renders and reads pixels on the engine thread and answers with JPEG
        // bytes. On-screen mode only applies the scene and answers null.
        if (offscreen) {
            // The wait for the engine runs on a fresh thread, so neither the caller's thread nor
            // the engine thread blocks on it.
            Thread snapshotThread = new Thread(new Runnable() {
                public void run() {
                    final Bitmap[] bitmap = new Bitmap[1];
                    bitmap[0] = null;
                    // 线程保护
                    final byte[] lockSync = new byte[0];
                    final int[] renderDone = new int[1];
                    renderDone[0] = 0;
                    // 提交到GLEngine线程绘制
                    engine.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // 数值更新
                            updateScene(snapshotScene);
                            // 绘制
                            engine.requestRenderOnCurrentThread(true);
                            // Four bytes per RGBA pixel. Example: a 1080 by 1920 surface needs
                            // 8,294,400 bytes.
                            ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
                            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                            // The previous snapshot bitmap is reused when there is one, instead of
                            // allocating a new bitmap for every capture.
                            if (lastFrame != null) {
                                bitmap[0] = lastFrame;
                            } else {
                                bitmap[0] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            }
                            bitmap[0].copyPixelsFromBuffer(buffer);
                            // 通知
                            synchronized (lockSync) {
                                lockSync.notify();
                                renderDone[0] = 1;
                            }
                        }
                    }, true);
                    synchronized (lockSync) {
                        try {
                            while (renderDone[0] != 1) {
                                lockSync.wait();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                    // 渲染完成，发送给MethodChannel
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The JPEG is encoded at quality 100 off the engine thread. The bitmap is then
                    // kept in lastFrame for reuse and for recycling in dispose.
                    bitmap[0].compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    lastFrame = bitmap[0];
                    final byte[] jpg = baos.toByteArray();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.success(jpg);
                        }
                    });
                }
            });
            snapshotThread.start();
        } else {
            // onScreen场景更新
            // 详见beginFrameWait
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    engine.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            updateScene(snapshotScene);
                            // 检查场景中是否有相机模型
                            boolean waitFrame = false;
                            // waitFrame is set only for a camera node that already has a model. A
                            // camera model is redrawn by the frame listener, so an explicit render
                            // request would be redundant.
                            for (EffectNode node : snapshotScene.getNodes()) {
                                Model model = models.get(node.getKey());
                                if (model == null) {
                                    continue;
                                }
                                // camera依赖于SurfaceTexture更新，等待新纹理回调回来更新
                                if ("model_key_camera".equals(node.getKey())) {
                                    waitFrame = true;
                                }
                            }
                            // 没有相机模型时立即渲染
                            if (!waitFrame) {
                                engine.requestRenderOnCurrentThread();
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    result.success(null);
                                }
                            });
                        }
                    }, true);
                }
            });
        }
    }

    // 读取指定Target的像素并压缩为JPEG
    public void captureJpeg(String targetName, MethodChannel.Result result) {
        // The work runs on the engine thread so the target readback happens with the GL context
        // current. An unknown target name yields null bytes for the host.
        engine.queueEvent(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = captureTarget(targetName);
                if (bitmap == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            host.notifyBytes(result, null);
                        }
                    });
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    final byte[] jpg = baos.toByteArray();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            host.notifyBytes(result, jpg);
                        }
                    });
                }
            }
        }, true);
    }

    // 更新当前渲染场景
    public final void updateScene(EffectScene newScene) {
        // 遍历新的场景找到需要变更/添加的模型
        for (EffectNode newNode : newScene.getNodes()) {
            // Each node of the new scene is matched against the current scene by key, which costs
            // new times current comparisons. Every caller here runs this inside engine.queueEvent,
            // which matters because it creates and uploads GL textures.
            boolean found = false;
            Model model = null;
            // 模型变更检测/添加
            for (EffectNode curNode : scene.getNodes()) {
                // Nodes are matched by key. If the key matches but no model exists (for example,
                // an earlier decode returned null), the search continues. found then stays
                // false, and the node is created again below.
                if (newNode.getKey().equals(curNode.getKey())) {
                    // 变更
                    // 有可能刚添加
                    model = models.get(curNode.getKey());
                    if (model == null) {
                        continue;
                    }
                    // When the nodes differ, only a changed path reloads the image. Transform and
                    // blend changes are applied further down to every node that has a model.
                    if (newNode.compareTo(curNode) != 0) {
                        if (!newNode.getPath().equals(curNode.getPath())) {
                            // 贴图路径变更，需要重设贴图
                            byte[] data = host.loadBytes(sessionTag, 0, newNode.getPath());
                            // Default options decode the image at full size. New nodes with a
                            // width and height are downsampled instead.
                            Bitmap bitmap = BitmapDecoder.decode(data, new BitmapFactory.Options(), newNode.getImageOrientation());
                            if (bitmap != null) {
                                model.setTexture(bitmap);
                            }
                        }
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                // 添加
                if ("model_key_camera".equals(newNode.getKey())) {
                    // 1.相机模型
                    // 配置
                    TextureConfig config = new TextureConfig();
                    // The camera writes frames through a SurfaceTexture, so this texture uses the
                    // external OES target with linear filtering and edge clamping.
                    config.setTexture_type(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                    config.setMin_filter(GLES20.GL_LINEAR);
                    config.setMag_filter(GLES20.GL_LINEAR);
                    config.setWrap_s(GLES20.GL_CLAMP_TO_EDGE);
                    config.setWrap_t(GLES20.GL_CLAMP_TO_EDGE);
                    // 创建纹理
                    int cameraTextureId = TextureHelper.createTexture(config);
                    // 当前SurfaceTexture
                    final SurfaceTexture surfaceTexture = CameraEngine.getInstance().getSurfaceTexture();
                    // 将纹理关联到相机
                    CameraEngine.getInstance().attachTexture(cameraTextureId);
                    // 注册数据回调，有数据就通知渲染
                    surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                        @Override
                        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                            engine.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the camera node from the current scene, so that
                                    // later scenes' translation and scale apply.
                                    for (EffectNode node : scene.getNodes()) {
                                        // Only the first camera node that has a model is
                                        // processed, because of the break below. Its matrix is
                                        // rebuilt from identity on every frame, so transforms do
                                        // not accumulate.
                                        Model model = models.get(node.getKey());
                                        if (model == null) {
                                            continue;
                                        }
                                        if (!"model_key_camera".equals(node.getKey())) {
                                            continue;
                                        }
                                        // 更新相机模型的变换矩阵
                                        Camera.Parameters parameters = null;
                                        float cameraOrientation = 0;
                                        // While the camera is closed or not previewing, the matrix
                                        // is left as it was, but the texture update and render
                                        // below still run.
                                        if (CameraEngine.getInstance().camera != null && CameraEngine.getInstance().previewing) {
                                            parameters = CameraEngine.getInstance().camera.getParameters();
                                            Camera.Size previewSize = parameters.getPreviewSize();
                                            cameraOrientation = CameraEngine.getInstance().cameraOrientation;
                                            // 相机图像坐标系到GL坐标系
                                            float fromScreenRatio = width * 1.0f / height;
                                            float fromTextureRatio = previewSize.height * 1.0f / previewSize.width;
                                            float preScale = 1.0f;
                                            float cropScale;
                                            float scaledWidth = width;
                                            if (fromScreenRatio > fromTextureRatio) {
                                                // 预览变形缩放，用宽的来撑开
                                                float scaledHeight = (int) (scaledWidth * fromTextureRatio);
                                                // 裁剪缩放，预乘缩放值不足部分进行放大
                                                cropScale = (width * 1.0f) / scaledHeight;
                                            } else {
                                                cropScale = (height * 1.0f) / scaledWidth;
                                            }
                                            float[] matrix = model.getMatrix();
                                            // 重置
                                            Matrix.setIdentityM(matrix, 0);
                                            // 外部用户控制
                                            Matrix.translateM(matrix, 0, node.getTranslationX(), node.getTranslationY(), 0);
                                            // 适配相机方向
                                            Matrix.rotateM(matrix, 0, cameraOrientation, 0f, 0f, 1f);
                                            // 适配裁剪，及配合外部用户缩放或翻转
                                            float facing = 1;
                                            // A cameraFacing value of 0 negates the x scale,
                                            // mirroring the image left to right.
                                            if (CameraEngine.getInstance().cameraFacing == 0) {
                                                // 左右翻转
                                                facing = -1;
                                            }
                                            // The x scale combines crop, mirroring and the node's
                                            // own scale. The y scale is the node's scale alone.
                                            float sx = preScale * cropScale * facing * node.getScaleX();
                                            Matrix.scaleM(matrix, 0, sx, node.getScaleY(), 1);
                                            model.setMatrix(matrix);
                                        }
                                        break;
                                    }
                                    // The newest camera frame is pulled into the OES texture only
                                    // while the texture is attached, so that a detached texture is
                                    // never updated.
                                    if (CameraEngine.getInstance().getSurfaceTexture() != null && CameraEngine.getInstance().isTextureAttached()) {
                                        CameraEngine.getInstance().getSurfaceTexture().updateTexImage();
                                    }
                                    engine.requestRenderOnCurrentThread();

                                    // The countdown for beginFrameWait. The check is repeated on
                                    // the UI thread because dispose or a newer beginFrameWait may
                                    // have answered and replaced pendingResult in the meantime.
                                    if (pendingFrames > 0) {
                                        pendingFrames--;
                                        if (pendingFrames <= 0 && pendingResult != null) {
                                            if (activity != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (pendingResult != null) {
                                                            pendingResult.success(null);
                                                            pendingResult = null;
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }, true);
                        }
                    });
                    // 创建Model【长边参数调换，跟随图片】
                    Camera.Size previewSize = CameraEngine.getInstance().camera.getParameters().getPreviewSize();
                    model = new Model(cameraTextureId, previewSize.height, previewSize.width, config);
                    models.put(newNode.getKey(), model);
                } else {
                    // 不是相机模型
                    byte[] data = host.loadBytes(sessionTag, 0, newNode.getPath());
                    Bitmap texture = null;
                    // A positive node size triggers two passes: a bounds-only decode to read the
                    // real size, then a downsampled decode using the sample size from
                    // SampleSizeUtil. Without a size, the image is decoded once at full size,
                    // without the orientation handling BitmapDecoder applies.
                    if (newNode.getWidth() > 0f && newNode.getHeight() > 0f) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        int decodedWidth = options.outWidth;
                        int decodedHeight = options.outHeight;
                        int expectedWidth = (int) (newNode.getWidth());
                        int expectedHeight = (int) (newNode.getHeight());
                        // 再次解码生产Bitmap
                        options.inJustDecodeBounds = false;
                        // 降采样
                        int sampleSize = SampleSizeUtil.computeSampleSize(decodedWidth, decodedHeight, expectedWidth, expectedHeight, true);
                        options.inSampleSize = sampleSize;
                        // 实际解码
                        texture = BitmapDecoder.decode(data, options, newNode.getImageOrientation());
                    } else {
                        texture = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    if (texture != null) {
                        // A rotated node gets its bitmap uploaded into a separately created
                        // texture, and the model is built from that texture id and its size. An
                        // unrotated node builds its model straight from the bitmap.
                        if (newNode.getAngle() != 0.0f) {
                            TextureConfig config = new TextureConfig();
                            int textureId = TextureHelper.createTexture(config);
                            TextureHelper.uploadBitmap(textureId, texture);
                            int textureHeight = texture.getHeight();
                            int textureWidth = texture.getWidth();
                            model = new Model(textureId, textureHeight, textureWidth, config);
                        } else {
                            model = new Model(texture, new TextureConfig());
                        }
                        models.put(newNode.getKey(), model);
                    }
                }
            }
            // 无论修改和添加，都设置matrix和渲染属性
            if (model != null) {
                // Non-camera models get their layout from the node here. Camera matrices are set
                // only in the frame listener.
                if (!"model_key_camera".equals(newNode.getKey())) {
                    // 相机：matrix在SurfaceTexture回调中更新，因为需要跟随Camera回调宽高进行裁剪
                    // 1.更新非camera模型layout
                    applyNodeTransform(model, newNode);
                }

                // 2.更新模型渲染参数
                if (newNode.isGlBlendEnable()) {
                    // With GL blending, separate alpha factors are used only when both are
                    // non-negative. Otherwise the colour factors apply to all channels. The shader
                    // blend is then fixed at mode 1 with value 1.
                    model.nativeEnableGLBlend(true);
                    if (newNode.getGlBlendSrcAlphaFactor() >= 0 && newNode.getGlBlendDstAlphaFactor() >= 0) {
                        model.nativeSetBlendWithAlpha(newNode.getGlBlendSrcColorFactor(), newNode.getGlBlendDstColorFactor(),
                                newNode.getGlBlendSrcAlphaFactor(), newNode.getGlBlendDstAlphaFactor());
                    } else {
                        model.nativeSetBlend(newNode.getGlBlendSrcColorFactor(), newNode.getGlBlendDstColorFactor());
                    }
                    model.setShaderBlendMode(1);
                    model.setBlendValue(1.0f);
                } else {
                    // Without GL blending, native blending is switched off and the node's own
                    // shader mode and value apply.
                    model.nativeEnableGLBlend(false);
                    model.setShaderBlendMode(newNode.getBlendMode());
                    model.setBlendValue(newNode.getBlendValue());
                }
            }
        }

        // 遍历当前的场景找到需要删除的模型
        for (EffectNode curNode : scene.getNodes()) {
            // 模型删除检测
            boolean found = false;
            // Any current node whose key is missing from the new scene loses its model, and the
            // engine deletes that model's chain.
            for (EffectNode newNode : newScene.getNodes()) {
                if (newNode.getKey().equals(curNode.getKey())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // 删除
                Model model = models.get(curNode.getKey());
                if (model != null) {
                    models.remove(curNode.getKey());
                    engine.deleteModelAndChain(model);
                }
            }
        }

        // 预处理断连
        for (String targetKey : targets.keySet()) {
            // Every target is disconnected first, so the chains are rebuilt from scratch.
            // buildTarget reconnects only the targets the new scene still uses.
            Target target = targets.get(targetKey);
            if (target != null) {
                target.disconnect();
            }
        }

        // 更新target树，和draw，根据变更后的model数组排序进行渲染
        List<Model> drawByZOrderArray = new ArrayList<>();
        // Draw order follows the order of the nodes in the new scene. Nodes without a model, such
        // as those whose decode failed, are skipped.
        for (EffectNode newNode : newScene.getNodes()) {
            // 有可能刚添加
            Model model = models.get(newNode.getKey());
            if (model == null) {
                continue;
            }
            drawByZOrderArray.add(model);
            // 移除旧的Target链
            model.deleteChain();
            List<LayerTarget> layerList = newNode.getTargets();
            if (layerList != null) {
                // 设置type和中间节点参数
                for (LayerTarget item : layerList) {
                    // Each layer is sized from the model's texture unless it sets its own positive
                    // width or height.
                    buildTarget(model, item, model.getTextureWidth(), model.getTextureHeight());
                }
            }
        }
        // 将结果发给GLEngine（输入到中间Target）和map targets的更新发生在一个线程，无同步问题
        engine.setModels(drawByZOrderArray);

        // A target is removed when no layer at any depth in the new scene uses its key. Removing
        // through the iterator keeps the map iteration valid.
        Iterator<String> targetIterator = targets.keySet().iterator();
        while (targetIterator.hasNext()) {
            String targetKey = targetIterator.next();
            // 如果新场景中找不到属于自己的层，删除
            boolean found = false;
            for (EffectNode node : newScene.getNodes()) {
                List<LayerTarget> list = node.getTargets();
                if (list != null) {
                    for (LayerTarget item : list) {
                        if (referencesTarget(item, targetKey)) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (!found) {
                Target item = targets.get(targetKey);
                if (item != null) {
                    // 中断Target的输出连接
                    item.disconnect();
                }
                // 移除
                targetIterator.remove();
            }
        }

        // 移除新场景中不再使用的贴图记录
        Iterator<String> textureIterator = textures.keySet().iterator();
        // A texture record is removed from the map only. No GL call is made for it here.
        while (textureIterator.hasNext()) {
            String textureKey = textureIterator.next();
            boolean found = false;
            for (EffectNode node : newScene.getNodes()) {
                List<LayerTarget> list = node.getTargets();
                if (list == null) {
                    continue;
                }
                // A record stays while a layer, at any depth, still uses its asset.
                for (LayerTarget item : list) {
                    if (referencesTexture(item, textureKey)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                textureIterator.remove();
            }
        }
        // The scene is replaced only at the end, so all the diffing above compares against the
        // previous scene. The camera frame listener reads the new one from this point on.
        this.scene = newScene;
    }

    // 重置模型的视觉变换矩阵
    public final void applyNodeTransform(Model model, EffectNode newNode) {
        // 目标矩阵初始为GL坐标系，矩阵初始化区间[-1.0f,1.0f],原点是中点
        float[] matrix = model.getMatrix();

        // 获取元数据尺寸
        float textureAspect = ((model.getTextureHeight() * 1.0f) / model.getTextureWidth());
        // Y轴上下颠倒
        float texturePreScale = -1 * textureAspect;

        // 重置矩阵
        Matrix.setIdentityM(matrix, 0);

        // 移动
        Matrix.translateM(matrix, 0, newNode.getTranslationX(), newNode.getTranslationY(), 0f);
        // 旋转【传入逆时针：负值】
        Matrix.rotateM(matrix, 0, -newNode.getAngle(), 0f, 0f, 1f);
        // 先将原始的图像宽高比（纹理宽高）适配OpenGL坐标系下
        Matrix.scaleM(matrix, 0, newNode.getScaleX(), texturePreScale * newNode.getScaleY(), 1);
        model.setMatrix(matrix);
    }

    public final boolean referencesTarget(LayerTarget layerTarget, String targetName) {
        // A depth-first search that returns at the first layer whose key matches.
        if (layerTarget.getKey().equals(targetName)) {
            return true;
        }
        List<LayerTarget> list = layerTarget.getTargets();
        if (list != null) {
            for (LayerTarget item : list) {
                if (referencesTarget(item, targetName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A depth-first search, like referencesTarget. It returns true if this layer or any descendant
     * has a string parameter whose texture record is textureKey (layer name + "_" + asset name).
     */
    public final boolean referencesTexture(LayerTarget layerTarget, String textureKey) {
        // Only string parameter values form keys, in the same layer key + "_" + asset format that
        // buildTarget uses when it stores a record.
        for (Object item : layerTarget.getParams().values()) {
            if (item instanceof String && textureKey.equals(layerTarget.getKey() + "_" + item)) {
                return true;
            }
        }
        List<LayerTarget> list = layerTarget.getTargets();
        if (list != null) {
            for (LayerTarget item : list) {
                if (referencesTexture(item, textureKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 创建target
    public final void buildTarget(Object parent, LayerTarget layerTarget, int layerWidth, int layerHeight) {
        // 1.find target
        String name = layerTarget.getKey();
        // A target is looked up by layer key and created only when the key is new. Existing
        // targets are reused and only get their parameters and links refreshed.
        Target target = targets.get(name);
        Model parentModel = null;
        Target parentTarget = null;
        if (parent instanceof Model) {
            parentModel = (Model) parent;
        }
        if (parent instanceof Target) {
            parentTarget = (Target) parent;
        }
        if (target == null) {
            // 创建target
            int targetWidth = layerWidth;
            // The layer's own width and height override the inherited size only when they are
            // positive.
            if (layerTarget.getWidth() > 0) {
                targetWidth = layerTarget.getWidth();
            }
            int targetHeight = layerHeight;
            if (layerTarget.getHeight() > 0) {
                targetHeight = layerTarget.getHeight();
            }
            // These names must carry five dash-separated fields: type, radius, gamma and two
            // flags. Example: "gaussian_blur_filter-4.0-2.2-true-false" gives radius 4.0, gamma
            // 2.2, gaussian on and soft focus off. Boolean.valueOf reads any text other than
            // "true" (ignoring case) as false, and a name with fewer fields throws.
            if (layerTarget.getName().startsWith("gaussian_blur_filter") || layerTarget.getName().startsWith("soft_focus_target")) {
                // 类型-参数1-参数2-开关1-开关2
                String[] params = layerTarget.getName().split("-");
                String baseType = params[0];
                float blurRadius = Float.valueOf(params[1]);
                float gammaValue = Float.valueOf(params[2]);
                boolean isGaussianEnabled = Boolean.valueOf(params[3]);
                boolean isSoftFocusEnabled = Boolean.valueOf(params[4]);
                target = new Target(baseType, targetWidth, targetHeight, blurRadius, gammaValue, isGaussianEnabled, isSoftFocusEnabled);
            } else {
                target = new Target(layerTarget.getName(), targetWidth, targetHeight);
            }
            targets.put(name, target);
        }

        // 2.set target param
        HashMap<String, Object> targetParams = layerTarget.getParams();
        for (String itemKey : targetParams.keySet()) {
            Object item = targetParams.get(itemKey);
            // 2.1 是否是给blendTarget的model
            if ("blend_target".equals(layerTarget.getKey()) && "drivingModelKey".equals(itemKey)) {
                // This parameter is not passed to the target. The named model gets an identity
                // blend matrix and becomes the target's driving model. An unknown model key is
                // ignored.
                String modelKey = (String) item;
                // 当前矩阵设置成单位矩阵
                Model model = models.get(modelKey);
                if (model != null) {
                    float[] identity = new float[]{
                            1f, 0f, 0f, 0f,
                            0f, 1f, 0f, 0f,
                            0f, 0f, 1f, 0f,
                            0f, 0f, 0f, 1f
                    };
                    model.setMatrixForBlend(identity);
                    target.setDrivingModel(model);
                }
                continue;
            }
            // Doubles are narrowed to float. Values of any type not listed here are skipped
            // without being set.
            if (item instanceof Integer) {
                target.setParam(itemKey, ((Integer) item).intValue());
            } else if (item instanceof Float) {
                target.setParam(itemKey, ((Float) item).floatValue());
            } else if (item instanceof Double) {
                target.setParam(itemKey, ((Double) item).floatValue());
            } else if (item instanceof float[]) {
                target.setParam(itemKey, (float[]) item);
            } else if (item instanceof String) {
                // 2.2 是否使用贴图（只能是通过TextureID）
                int textureId = 0;
                // A string parameter names an asset, whose texture record is keyed by layer key +
                // "_" + asset name. When the record already exists for this asset, the loop moves
                // on without calling setParam again.
                ModelTexture texture = textures.get(layerTarget.getKey() + "_" + item);
                String assetName = (String) item;
                if (texture == null || !assetName.equals(texture.getPath())) {
                    // 贴图变更，刷新贴图
                    byte[] data = host.loadBytes(sessionTag, 1, assetName);
                    // The asset is decoded at full size, and the texture is created if needed
                    // before the bitmap is uploaded into it.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (texture == null) {
                        texture = new ModelTexture();
                        // 创建texture，指定path
                        TextureConfig textureConfig = new TextureConfig();
                        textureId = TextureHelper.createTexture(textureConfig);
                        texture.setId(textureId);
                        texture.setPath(assetName);
                        textures.put(layerTarget.getKey() + "_" + item, texture);
                    } else {
                        textureId = texture.getId();
                        texture.setPath(assetName);
                    }
                    // 刷新贴图
                    TextureHelper.uploadBitmap(textureId, bitmap);
                } else {
                    continue;
                }
                target.setParam(itemKey, textureId);
            }
        }
        // 3.create chain
        // 3.1 first child target or single layer model
        if (parentModel != null) {
            // A model parent starts the chain with this target.
            parentModel.addTarget(target);
        }

        // 3.2 middle child target
        if (parentTarget != null) {
            // 中间节点断连【可能有交叉引用】
            parentTarget.disconnectTarget(target);
            // 中间节点断连
            target.disconnectTarget(parentTarget);
            // 中间节点重新连接
            parentTarget.addTarget(target);
        }

        // 4. recursive next task
        List<LayerTarget> list = layerTarget.getTargets();
        if (list != null && !list.isEmpty()) {
            for (LayerTarget item : list) {
                // Children inherit this call's layerWidth and layerHeight, not this target's
                // overridden size.
                buildTarget(target, item, layerWidth, layerHeight);
            }
        }
    }

    public final Bitmap captureTarget(String targetName) {
        // Used for JPEG capture, so rows are flipped top to bottom. adjustTemperature reads the
        // same way without the flip.
        return readTargetPixels(targetName, true);
    }

    public final Bitmap readTargetPixels(String name, boolean mirror) {
        Target target = targets.get(name);
        if (target == null) {
            return null;
        }
        int width = target.getWidth();
        int height = target.getHeight();
        // Four bytes per pixel. Example: a 720 by 1280 target reads 3,686,400 bytes.
        byte[] pixels = new byte[width * height * 4];
        target.nativeReadPixels(pixels);
        ByteBuffer pixelBuffer = ByteBuffer.allocate(pixels.length);
        pixelBuffer.put(pixels);
        ((Buffer) pixelBuffer).position(0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixelBuffer);
        // 上下翻转
        if (mirror) {
            Bitmap flipped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas flippedCanvas = new Canvas(flipped);
            android.graphics.Matrix flipMatrix = new android.graphics.Matrix();
            // Scaling y by −1 about the centre row reverses the row order while keeping the image
            // in the same bounds.
            flipMatrix.preScale(1.0f, -1.0f, width / 2f, height / 2f);
            flippedCanvas.drawBitmap(bitmap, flipMatrix, null);
            return flipped;
        } else {
            return bitmap;
        }
    }
}
