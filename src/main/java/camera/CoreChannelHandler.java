/*
 * Dispatches method calls from Dart by name to handlers that create, drive and dispose
 * PreviewRenderer sessions, or that read images without any session. init and initOffScreen
 * register a renderer under its engineId, the other session calls look it up, and destroy removes
 * it. Each renderer's host answers loadBytes through fetchBytesBlocking, which posts a
 * BytesRequest to the UI thread and parks the calling thread on a latch until BytesResult answers.
 * Work that decodes images or waits for bytes runs on its own thread and posts its reply back with
 * runOnUiThread.
 */
package camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;

import android.support.v7.graphics.Palette;
import camera.model.EffectNode;
import camera.model.EffectScene;
import camera.model.LayerTarget;
import camera.util.SampleSizeUtil;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the "com.belribex.wg/core" channel. It keeps one PreviewRenderer per engineId in sessions,
 * and most calls look up that map.
 */
public class CoreChannelHandler implements MethodChannel.MethodCallHandler {
    public final TextureRegistry textureRegistry;
    public MethodChannel channel;
    public Activity activity;
    /**
     * Live renderers by engineId. init and initOffScreen add entries, and destroy removes them.
     */
    public Map<String, PreviewRenderer> sessions;

    /**
     * Three worker threads, shared by every renderer built here and handed to each PreviewRenderer
     * constructor.
     */
    public ExecutorService executor;

    public CoreChannelHandler(Activity activity, TextureRegistry textureRegistry, MethodChannel channel) {
        this.activity = activity;
        this.textureRegistry = textureRegistry;
        this.channel = channel;
        sessions = new HashMap<>();
        executor = Executors.newFixedThreadPool(3);
    }

    /**
     * Static accessor used by BytesRequest to reach the channel for its call back to Dart.
     */
    public static MethodChannel getChannel(CoreChannelHandler handler) {
        return handler.channel;
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        // Arguments arrive as a map from the standard codec, and each handler picks its own keys
        // from it.
        final Map<String, Object> data = (Map<String, Object>) call.arguments;
        switch (call.method) {
            case "init":
                init(data, result);
                break;
            case "initOffScreen":
                initOffScreen(data, result);
                break;
            case "destroy":
                destroy(data, result);
                break;
            case "resume":
                resume(data, result);
                break;
            case "pause":
                pause(data, result);
                break;
            case "setWorkspace":
                setWorkspace(data, result);
                break;
            case "capture":
                capture(data, result);
                break;
            case "getImageSize":
                getImageSize(data, result);
                break;
            case "getImagePrimaryColor":
                getImagePrimaryColor(data, result);
                break;
            case "waitNextFrame":
                waitNextFrame(data, result);
                break;
            case "getAdjustTemperatureValue":
                getAdjustTemperatureValue(data, result);
                break;
            default:
                // Unknown method names reply notImplemented, which Dart sees as a missing plugin
                // error.
                result.notImplemented();
                break;
        }
    }

    public final void getAdjustTemperatureValue(Map<String, Object> data, MethodChannel.Result result) {
        String engineId = (String) data.get("engineId");
        PreviewRenderer renderer = sessions.get(engineId);
        // The engineId must name a live session, since the renderer taken from the map is used at
        // once.
        result.success(renderer.getAdjustmentFlags());
    }

    public final void getImagePrimaryColor(Map<String, Object> data, MethodChannel.Result result) {
        // A separate thread is needed because fetchBytesBlocking waits for an answer that is
        // delivered on the UI thread, where this handler is called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String engineId = (String) data.get("engineId");
                String imagePath = (String) data.get("imagePath");

                // Asks Dart for the bytes stored under imagePath, with request type 0.
                byte[] buff = fetchBytesBlocking(engineId, 0, imagePath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = null;
                // The bounds are read first, so that the sample size rests on the image's size.
                if (buff != null) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
                    options.inSampleSize = SampleSizeUtil.calculateInSampleSize(options, 256, true);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
                }
                // Palette returns the given default 0 when it finds no dominant swatch. Missing or
                // undecodable bytes are answered with an error.
                final Integer color = bitmap == null ? null : Palette.from(bitmap).generate().getDominantColor(0); // 取最主要的颜色

                // Replies are posted to the UI thread, where Flutter expects channel results.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (color == null) {
                            result.error("", "", null);
                        } else {
                            result.success(color);
                        }
                    }
                });
            }
        }).start();
    }

    public final void getImageSize(Map<String, Object> data, MethodChannel.Result result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] imageBytes = (byte[]) data.get("imageByte");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the header is decoded, so no pixel memory is allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                // The reply is [width, height]; a 4000 by 3000 image gives [4000, 3000]. If the
                // bytes cannot be decoded, BitmapFactory leaves both values at -1.
                final List<Integer> size = new ArrayList<>();
                size.add(options.outWidth);
                size.add(options.outHeight);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.success(size);
                    }
                });
            }
        }).start();
    }

    public final void init(Map<String, Object> data, final MethodChannel.Result result) {
        // The texture entry is made first, so that its id can become the reply and its
        // SurfaceTexture can be handed to initWithTexture.
        final TextureRegistry.SurfaceTextureEntry entry = textureRegistry.createSurfaceTexture();
        SurfaceTexture st = entry.surfaceTexture();

        String engineId = (String) data.get("engineId");
        PreviewRenderer previewRenderer = new PreviewRenderer(engineId, activity, executor, new PreviewRenderer.PluginHost() {
            @Override
            public void notifyDone(MethodChannel.Result result) {
                // The reply to init is the texture id, which Dart needs in order to show this
                // texture.
                result.success(entry.id());
            }

            @Override
            public void notifyBytes(MethodChannel.Result result, byte[] bytes) {
                result.success(bytes);
            }

            @Override
            public byte[] loadBytes(String engineId, int type, String key) {
                return fetchBytesBlocking(engineId, type, key);
            }
        });
        // The renderer is registered before setup starts, so calls that arrive for this engineId
        // during setup already find it.
        sessions.put(engineId, previewRenderer);

        // width and height must arrive as Dart ints for the casts. The renderer gets result, so
        // the reply is left to it.
        previewRenderer.initWithTexture(entry, st, (int) data.get("width"), (int) data.get("height"), result);
    }

    public final void initOffScreen(Map<String, Object> data, final MethodChannel.Result result) {
        String engineId = (String) data.get("engineId");
        PreviewRenderer previewRenderer = new PreviewRenderer(engineId, activity, executor, new PreviewRenderer.PluginHost() {
            @Override
            public void notifyDone(MethodChannel.Result result) {
                // Off-screen sessions have no texture, so completion is reported with null.
                result.success(null);
            }

            @Override
            public void notifyBytes(MethodChannel.Result result, byte[] bytes) {
                result.success(bytes);
            }

            @Override
            public byte[] loadBytes(String engineId, int type, String key) {
                return fetchBytesBlocking(engineId, type, key);
            }
        });
        sessions.put(engineId, previewRenderer);

        previewRenderer.initOffscreen((int) data.get("width"), (int) data.get("height"), result);
    }

    public final void pause(Map<String, Object> data, final MethodChannel.Result result) {
        String engineId = (String) data.get("engineId");
        if (engineId == null) {
            return;
        }

        PreviewRenderer previewRenderer = sessions.get(engineId);
        if (previewRenderer == null) {
            return;
        }

        // Replies null once pauseRendering has returned.
        previewRenderer.pauseRendering();
        result.success(null);
    }

    public final void resume(Map<String, Object> data, final MethodChannel.Result result) {
        String engineId = (String) data.get("engineId");
        if (engineId == null) {
            return;
        }

        PreviewRenderer previewRenderer = sessions.get(engineId);
        if (previewRenderer == null) {
            return;
        }

        // Replies null once resumeRendering has returned.
        previewRenderer.resumeRendering();
        result.success(null);
    }

    public final void setWorkspace(Map<String, Object> data, final MethodChannel.Result result) {
        String engineId = (String) data.get("engineId");
        if (engineId == null) {
            return;
        }

        PreviewRenderer previewRenderer = sessions.get(engineId);
        if (previewRenderer == null) {
            return;
        }

        // One node is added per model, in the order of the models list.
        EffectScene scene = new EffectScene();
        List<EffectNode> nodes = new ArrayList<>();
        scene.setNodes(nodes);

        // The workspace map and its models list must be present. Numeric fields arrive as Integer
        // or Double, depending on how Dart sent them, so each cast below needs exactly that boxed
        // type.
        HashMap<String, Object> workspace = (HashMap<String, Object>) data.get("workspace");
        List<HashMap<String, Object>> models = (List<HashMap<String, Object>>) workspace.get("models");
        for (HashMap<String, Object> model : models) {
            EffectNode node = new EffectNode();

            // 基础属性
            node.setKey((String) model.get("key"));
            node.setPath((String) model.get("path"));

            // 混合属性
            node.setBlendMode(((Integer) model.get("blendMode")).intValue());
            // blendValue must be a Dart double; an int such as 1 would arrive as Integer and fail
            // the Double cast.
            node.setBlendValue(((Double) model.get("blendValue")).floatValue());

            // OpenGL Blend Func
            node.setGlBlendEnable(((Boolean) model.get("glBlendEnable")).booleanValue());
            node.setGlBlendSrcColorFactor(((Integer) model.get("glBlendSrcColorFactor")).intValue());
            node.setGlBlendSrcAlphaFactor(((Integer) model.get("glBlendSrcAlphaFactor")).intValue());
            node.setGlBlendDstColorFactor(((Integer) model.get("glBlendDstColorFactor")).intValue());
            node.setGlBlendDstAlphaFactor(((Integer) model.get("glBlendDstAlphaFactor")).intValue());

            // 变换
            node.setTransparent(((Double) model.get("transparent")).floatValue()); // 透明度
            node.setScaleX(((Double) model.get("scaleX")).floatValue()); // 缩放
            node.setScaleY(((Double) model.get("scaleY")).floatValue());
            node.setTranslationX(((Double) model.get("translationX")).floatValue()); // 偏移
            node.setTranslationY(((Double) model.get("translationY")).floatValue());
            node.setWidth(((Double) model.get("width")).floatValue());
            node.setHeight(((Double) model.get("height")).floatValue());
            node.setAngle(((Double) model.get("angle")).floatValue()); // Z轴旋转
            node.setHorFlip(((Integer) model.get("horFlip")).intValue()); // Y轴旋转

            // 图层叠加
            List<LayerTarget> targets = new ArrayList<>();
            // Each target tree under a model is read depth first by parseTarget.
            List<HashMap<String, Object>> targetMaps = (List<HashMap<String, Object>>) model.get("targets");
            for (HashMap<String, Object> targetMap : targetMaps) {
                targets.add(parseTarget(targetMap));
            }
            node.setTargets(targets);
            // The (int) cast unboxes an Integer, so a missing imageOrientation throws here.
            node.setImageOrientation((int) model.get("imageOrientation")); // 图片方向

            nodes.add(node);
        }

        // The built scene and the pending result go to the renderer, which is left to reply.
        previewRenderer.captureSnapshot(scene, result);
    }

    /**
     * Builds one LayerTarget and then every target nested under it, depth first. Every map must
     * carry a targets list, and an empty list ends the recursion. For example, a target A whose
     * list holds B, where B's list is empty, yields two levels.
     */
    public final LayerTarget parseTarget(HashMap<String, Object> map) {
        LayerTarget target = new LayerTarget();
        target.setKey((String) map.get("key"));
        target.setName((String) map.get("name"));
        target.setWidth((int) map.get("width"));
        target.setHeight((int) map.get("height"));
        // The params map is passed on as received, without being read here.
        target.setParams((HashMap<String, Object>) map.get("params"));

        List<LayerTarget> targets = new ArrayList<>();
        for (HashMap<String, Object> item : (List<HashMap<String, Object>>) map.get("targets")) {
            targets.add(parseTarget(item));
        }
        target.setTargets(targets);
        return target;
    }

    public final void waitNextFrame(Map<String, Object> data, final MethodChannel.Result result) {
        String engineId = (String) data.get("engineId");

        PreviewRenderer previewRenderer = sessions.get(engineId);
        previewRenderer.beginFrameWait(result);
    }

    public final void destroy(Map<String, Object> data, final MethodChannel.Result result) {
        String engineId = (String) data.get("engineId");
        if (engineId == null) {
            return;
        }

        PreviewRenderer previewRenderer = sessions.get(engineId);
        if (previewRenderer == null) {
            return;
        }

        // dispose is given the result to answer. The session is dropped afterwards, so later calls
        // for this engineId find no renderer.
        previewRenderer.dispose(result);
        sessions.remove(engineId);
    }

    public final void capture(Map<String, Object> data, final MethodChannel.Result result) {
        String engineId = (String) data.get("engineId");

        PreviewRenderer previewRenderer = sessions.get(engineId);
        // The path for the JPEG is taken from the key argument.
        String path = (String) data.get("key");
        previewRenderer.captureJpeg(path, result);
    }

    // Asks the Dart side for the bytes on the UI thread and blocks until it answers.
    public final synchronized byte[] fetchBytesBlocking(String engineId, int type, String key) {
        // holder and latch are shared with the BytesRequest and its BytesResult, and holder[0] is
        // overwritten only on success.
        final byte[][] holder = new byte[1][1];
        // The method is synchronized on this handler, so concurrent callers queue and at most one
        // request waits for Dart at a time.
        final CountDownLatch latch = new CountDownLatch(1);

        // The channel call goes out on the UI thread. The caller itself must not be on the UI
        // thread, or the await below would block the very thread that delivers the reply.
        activity.runOnUiThread(new BytesRequest(this, engineId, type, key, holder, latch));

        try {
            latch.await();
        } catch (InterruptedException e) {
            // After an interrupt the method stops waiting and returns whatever holder[0] holds at
            // that moment.
            e.printStackTrace();
        }

        return holder[0];
    }
}
