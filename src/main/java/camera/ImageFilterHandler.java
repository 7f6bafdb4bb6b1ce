/*
 * Serves image filtering for Dart over its own channel. init decodes a source image and builds a
 * LutFilterRenderer, render applies an optional LUT and blend image and replies with JPEG bytes,
 * and destroy releases the renderer. init must come first, because render with no renderer replies
 * with an error. A second init is refused until destroy clears the field.
 */
package camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Handles the "com.belribex.wg/image" channel. It holds at most one LutFilterRenderer at a time,
 * built by "init" and released by "destroy".
 */
public class ImageFilterHandler implements MethodChannel.MethodCallHandler {
    /**
     * Used to post replies back to the UI thread from callbacks and worker threads.
     */
    public Activity activity;
    public LutFilterRenderer renderer;

    public ImageFilterHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates the image channel on the engine's Dart executor and binds a new handler to the
     * current activity.
     */
    public static void register(FlutterPlugin.FlutterPluginBinding flutterPluginBinding, ActivityPluginBinding binding) {
        final MethodChannel channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "com.belribex.wg/image");
        channel.setMethodCallHandler(new ImageFilterHandler(binding.getActivity()));
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final Map<String, Object> arguments = (Map<String, Object>) call.arguments;
        switch (call.method) {
            case "init":
                init(arguments, result);
                break;
            case "destroy":
                destroy(arguments, result);
                break;
            case "render":
                render(arguments, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public final void init(Map<String, Object> arguments, MethodChannel.Result result) {
        if (renderer != null) {
            // Only one renderer exists at a time, so an init made before destroy is refused.
            result.error("", "", null);
            return;
        }
        byte[] srcBytes = (byte[]) arguments.get("bytes");
        if (srcBytes == null) {
            result.error("", "", null);
            return;
        }
        // decodeByteArray returns null for bytes it cannot decode, and that value is passed to the
        // renderer as is.
        Bitmap bitmap = BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.length);
        // No reply is sent here. The reply waits for onReady and is then posted to the UI thread.
        renderer = new LutFilterRenderer(bitmap, new LutFilterRenderer.RenderCallback() {
            @Override
            public void onReady() {
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.success(null);
                        }
                    });
            }
        });
    }

    public final void destroy(Map<String, Object> arguments, MethodChannel.Result result) {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        // Replies success even when there was nothing to release, so repeated destroy calls all
        // succeed.
        result.success(null);
    }

    public final void render(Map<String, Object> arguments, MethodChannel.Result result) {
        if (renderer == null) {
            result.error("", "", null);
            return;
        }

        // Decoding, filtering and JPEG encoding run on a new thread so the UI thread stays free.
        // Only the reply is posted back. The thread keeps the renderer of this call, which a
        // destroy meanwhile releases: it then renders nothing and the reply is an error.
        final LutFilterRenderer current = renderer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // lutBytes and blendBytes are both optional, and a missing one is passed on as a
                // null bitmap.
                byte[] lutBytes = (byte[]) arguments.get("lutBytes");
                Bitmap lutBitmap = null;
                if (lutBytes != null) {
                    lutBitmap = BitmapFactory.decodeByteArray(lutBytes, 0, lutBytes.length);
                }

                byte[] blendBytes = (byte[]) arguments.get("blendBytes");
                Bitmap blendBitmap = null;
                if (blendBytes != null) {
                    blendBitmap = BitmapFactory.decodeByteArray(blendBytes, 0, blendBytes.length);
                }

                // blendMode and blendScaleType must be Dart ints and intensity a Dart double, or
                // the casts throw on this thread before any reply is sent.
                int blendMode = (int) arguments.get("blendMode");
                int blendScaleType = (int) arguments.get("blendScaleType");
                float intensity = ((Double) arguments.get("intensity")).floatValue();


                Bitmap resultBitmap = current.applyFilter(lutBitmap, blendBitmap, blendMode, blendScaleType, intensity, null);
                if (resultBitmap == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.error("", "", null);
                        }
                    });
                    return;
                }

                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // Quality 100 is the highest setting the JPEG compressor accepts.
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, data);
                byte[] bytes = data.toByteArray();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.success(bytes);
                    }
                });
            }
        }).start();
    }
}
