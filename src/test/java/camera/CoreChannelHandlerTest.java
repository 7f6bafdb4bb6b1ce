/*
 * Tests the core imaging channel: engine sessions keyed by engineId, a workspace of models that
 * each carry a tree of filter layers, and frame capture. Setup makes the Dart side serve image
 * bytes by path from assets and log every path asked for, so the tests can count how often the
 * handler fetches an image. The node and layer helpers build the nested maps that setWorkspace
 * takes, and size decodes only a returned JPEG's bounds. A session starts with initOffScreen or
 * init and ends with destroy.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import app.camera.CameraEngine;

import base.ui.host.Dart;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CoreChannelHandlerTest {
    static final String CHANNEL = "com.belribex.wg/core";
    Dart dart;
    /** The images that Dart hands over by path. */
    final Map<String, byte[]> assets = new HashMap<>();
    final List<String> fetched = new ArrayList<>();

    @Before
    public void start() {
        dart = new Dart();
        // a.png is 40 by 20 and b.png 30 by 30.
        assets.put("a.png", Dart.image(40, 20, Bitmap.CompressFormat.PNG));
        assets.put("b.png", Dart.image(30, 30, Bitmap.CompressFormat.PNG));
        // Every call on this channel is treated as an image fetch; an unknown path answers null.
        dart.answer(CHANNEL, (MethodCall call) -> {
            String path = call.argument("path");
            fetched.add(path);
            return assets.get(path);
        });
    }

    Object call(String method, Object... keysAndValues) {
        Dart.Reply reply = dart.call(CHANNEL, method, Dart.map(keysAndValues));
        // Asserts no error only; a notImplemented reply would still pass with a null value.
        assertNull(reply.errorCode);
        return reply.value;
    }

    static HashMap<String, Object> layer(String key, String name, int width, HashMap<String, Object>... children) {
        // The cast holds because Dart.map builds a HashMap; width is used for both sides, so every
        // layer is square, and targets holds child layers.
        return (HashMap<String, Object>) Dart.map("key", key, "name", name, "width", width, "height", width,
                "params", Dart.map("intensity", 0.5), "targets", new ArrayList<>(Arrays.asList(children)));
    }

    static HashMap<String, Object> node(String key, String path, HashMap<String, Object>... layers) {
        // Blend and transform values sit at identity; targets holds the node's layers and path
        // names the image Dart serves.
        return (HashMap<String, Object>) Dart.map("key", key, "path", path, "blendMode", 1, "blendValue", 1.0,
                "glBlendEnable", false, "glBlendSrcColorFactor", 1, "glBlendSrcAlphaFactor", -1,
                "glBlendDstColorFactor", 771, "glBlendDstAlphaFactor", -1, "transparent", 1.0, "scaleX", 1.0,
                "scaleY", 1.0, "translationX", 0.0, "translationY", 0.0, "width", 0.0, "height", 0.0,
                "angle", 0.0, "horFlip", 0, "targets", new ArrayList<>(Arrays.asList(layers)), "imageOrientation", 0);
    }

    Object setWorkspace(HashMap<String, Object>... nodes) {
        return call("setWorkspace", "engineId", "off", "workspace",
                Dart.map("models", new ArrayList<>(Arrays.asList(nodes))));
    }

    static int[] size(byte[] jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header: no bitmap is made, but the size and MIME type are filled in.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    public void offScreenSceneRendersCapturesAndDrops() {
        // The off-screen frame that setWorkspace answers has the session's 32 by 24 size.
        assertNull(call("initOffScreen", "engineId", "off", "width", 32, "height", 24));
        byte[] frame = (byte[]) setWorkspace(node("model_a", "a.png", layer("blur", "gaussian_blur_filter-2.0-1.0-true-false", 16)));
        assertTrue(Arrays.equals(new int[]{32, 24}, size(frame)));
        assertEquals(Arrays.asList("a.png"), fetched);
        // A capture by layer key gives that layer's own 16 by 16 size; an unknown key gives null.
        assertTrue(Arrays.equals(new int[]{16, 16}, size((byte[]) call("capture", "engineId", "off", "key", "blur"))));
        assertNull(call("capture", "engineId", "off", "key", "unknown"));

        // Changes a's image, adds b with a layer tree, and drops a's layer.
        setWorkspace(node("model_a", "b.png"), node("model_b", "a.png", layer("lut", "lookup_filter", 0, layer("soft", "soft_focus_target-1.0-1.0-false-true", 8))));
        // model_a is fetched again because its path changed to b.png, and the new model_b fetches
        // a.png: three fetches in all.
        assertEquals(Arrays.asList("a.png", "b.png", "a.png"), fetched);
        assertNull(call("capture", "engineId", "off", "key", "blur"));
        // A layer without a fixed size takes its model's.
        assertTrue(Arrays.equals(new int[]{40, 20}, size((byte[]) call("capture", "engineId", "off", "key", "lut"))));
        assertTrue(Arrays.equals(new int[]{8, 8}, size((byte[]) call("capture", "engineId", "off", "key", "soft"))));

        // Removes a; b stays as it is and is not fetched again; its nested target goes with the tree.
        setWorkspace(node("model_b", "a.png", layer("lut", "lookup_filter", 0)));
        // model_b keeps its path, so no fetch; dropping soft from its tree makes soft's capture
        // null.
        assertEquals(3, fetched.size());
        assertNull(call("capture", "engineId", "off", "key", "soft"));
        assertNotNull(call("capture", "engineId", "off", "key", "lut"));

        // A layer's texture, here a nested one's, is fetched once while the layer keeps it.
        HashMap<String, Object> mask = layer("mask", "mask_filter", 8);
        ((Map<String, Object>) mask.get("params")).put("mask_texture_id", "b.png");
        setWorkspace(node("model_b", "a.png", layer("lut", "lookup_filter", 0, mask)));
        setWorkspace(node("model_b", "a.png", layer("lut", "lookup_filter", 0, mask)));
        // Two identical workspaces fetch the mask texture only once, adding a single "b.png".
        assertEquals(Arrays.asList("a.png", "b.png", "a.png", "b.png"), fetched);
        assertNull(call("destroy", "engineId", "off"));
    }

    @Test
    public void onScreenInitAnswersTextureIdAndPauseHoldsUpdatesUntilResume() {
        // init answers the texture id as a Long.
        assertEquals(0L, call("init", "engineId", "e1", "width", 64, "height", 48));
        assertEquals(Arrays.asList(false, false), call("getAdjustTemperatureValue", "engineId", "e1"));
        call("pause", "engineId", "e1");
        Dart.Reply update = dart.send(CHANNEL, "setWorkspace", Dart.map("engineId", "e1", "workspace",
                Dart.map("models", new ArrayList<>(Arrays.asList(node("model_a", "a.png"))))));
        // Twenty rounds of idling show that the paused session holds the update back; resume
        // releases it.
        for (int i = 0; i < 20; i++) {
            Dart.idle();
        }
        assertFalse(update.done);
        call("resume", "engineId", "e1");
        assertNull(Dart.await(update).value);
        assertEquals(Arrays.asList("a.png"), fetched);

        // Without a camera in the scene, only a later wait or destroy answers a frame wait.
        Dart.Reply frame = dart.send(CHANNEL, "waitNextFrame", Dart.map("engineId", "e1"));
        Dart.idle();
        assertFalse(frame.done);
        // A second frame wait answers the first; destroy then answers the one still pending.
        Dart.Reply next = dart.send(CHANNEL, "waitNextFrame", Dart.map("engineId", "e1"));
        assertTrue(frame.done);
        assertNull(call("destroy", "engineId", "e1"));
        assertTrue(next.done);
    }

    @Test
    public void cameraNodeTakesTheLatestScenesTranslation() {
        // The core handler as ImagingPlugin joins it, kept to read the renderer's camera model.
        MethodChannel channel = new MethodChannel(dart.activity.getFlutterEngine().getDartExecutor(), CHANNEL);
        // A second handler made here so its sessions can be read; setting it replaces the handler
        // the activity put on this channel.
        CoreChannelHandler core = new CoreChannelHandler(dart.activity, dart.activity.getFlutterEngine().getRenderer(), channel);
        channel.setMethodCallHandler(core);
        // A default CameraInfo is a back camera with id 0, which the open below needs.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        String camera = "com.belribex.wg/flutter_camera";
        dart.call(camera, "open", Dart.map("cameraId", 0, "previewWidth", 480, "previewHeight", 640, "flashMode", 0));
        dart.call(camera, "resume", null);
        call("init", "engineId", "e1", "width", 64, "height", 48);
        // The camera model has an empty path, so nothing is fetched for it.
        HashMap<String, Object> node = node("model_key_camera", "");
        call("setWorkspace", "engineId", "e1", "workspace", Dart.map("models", new ArrayList<>(Arrays.asList(node))));
        // The same map is edited and sent again, so the second scene differs only in translationX
        // 0.5.
        node.put("translationX", 0.5);
        call("setWorkspace", "engineId", "e1", "workspace", Dart.map("models", new ArrayList<>(Arrays.asList(node))));

        // Plays the camera: two new frames answer a frame wait.
        Dart.Reply frame = dart.send(CHANNEL, "waitNextFrame", Dart.map("engineId", "e1"));
        SurfaceTexture preview = CameraEngine.getInstance().getSurfaceTexture();
        for (int i = 0; i < 2; i++) {
            // SurfaceTexture's static event hook fires the texture's frame-available listener, as
            // a new camera frame would.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(preview)));
        }
        Dart.await(frame);
        // Index 12 of a column-major 4 by 4 matrix is the x translation, which should match the
        // latest 0.5.
        assertEquals(0.5f, core.sessions.get("e1").models.get("model_key_camera").getMatrix()[12], 0.001f);
        assertNull(call("destroy", "engineId", "e1"));
        // This test opened the camera itself and has no teardown, so it releases the camera and
        // clears the list here.
        CameraEngine.getInstance().releaseCamera();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void imageSizeAndPrimaryColor() {
        assertEquals(Arrays.asList(40, 20), call("getImageSize", "imageByte", assets.get("a.png")));
        // Bytes that do not decode give -1 for both sides.
        assertEquals(Arrays.asList(-1, -1), call("getImageSize", "imageByte", new byte[]{7, 7, 7}));

        Bitmap red = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        assets.put("red.png", png.toByteArray());
        // No session named e1 was made in this test; the call is answered without one.
        int color = (int) call("getImagePrimaryColor", "engineId", "e1", "imagePath", "red.png");
        // Palette quantizes to 5 bits a channel.
        assertTrue(Color.red(color) > 240 && Color.green(color) == 0 && Color.blue(color) == 0);
        // Dart has no such image, or bytes that don't decode.
        assertNotNull(dart.call(CHANNEL, "getImagePrimaryColor", Dart.map("engineId", "e1", "imagePath", "none.png")).errorCode);
        assets.put("junk.png", new byte[]{7, 7, 7});
        assertNotNull(dart.call(CHANNEL, "getImagePrimaryColor", Dart.map("engineId", "e1", "imagePath", "junk.png")).errorCode);
    }
}
