/*
 * Exercises the camera channel from the Dart side against Robolectric's shadow Camera. Setup
 * registers a back camera, id 0 with orientation 90, and a front camera, id 1 with orientation
 * 270, before the activity is built; teardown releases the camera held by the CameraEngine
 * singleton and clears the list, because that singleton outlives each test. The device helper
 * rewrites the open camera's parameters to act like a driver that has a feature, and the tests
 * then check how the channel reads those limits and turns Dart values into parameter settings.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.camera.CameraEngine;
import base.ui.host.Dart;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraChannelHandlerTest {
    static final String CHANNEL = "com.belribex.wg/flutter_camera";
    Dart dart;

    @Before
    public void start() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Registered before the Dart is built, so the channel sees both cameras from its first
        // call.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        dart = new Dart();
    }

    @After
    public void stop() {
        CameraEngine.getInstance().releaseCamera();
        ShadowCamera.clearCameraInfo();
    }

    Object call(String method, Object arguments) {
        Dart.Reply reply = dart.call(CHANNEL, method, arguments);
        // Fails a test that calls a method the handler does not know, which would otherwise read
        // as a null value.
        assertFalse(reply.notImplemented);
        return reply.value;
    }

    Map<?, ?> open() {
        // Asks for camera 0 at 480 wide by 640 high with flash mode 0.
        return (Map<?, ?>) call("open", Dart.map("cameraId", 0, "previewWidth", 480, "previewHeight", 640, "flashMode", 0));
    }

    /** Plays the device's camera: the parameters that its driver would report. */
    static void device(String... keysAndValues) {
        // Needs an open camera; before open this is null and the next line throws.
        Camera camera = CameraEngine.getInstance().camera;
        Camera.Parameters parameters = camera.getParameters();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Values are the raw strings a driver reports under these keys, such as "zoom-ratios"
            // -> "100,150,200,350".
            parameters.set(keysAndValues[i], keysAndValues[i + 1]);
        }
        // getParameters hands back a parameters object; edits only reach the camera once set back.
        camera.setParameters(parameters);
    }

    @Test
    public void listsOpensSwitchesAndClosesCameras() {
        // Camera ids come back front first.
        assertEquals(Arrays.asList(1, 0), call("getCameraList", null));
        Map<?, ?> info = open();
        // The 480 by 640 request comes back as 640.0 by 480.0, as doubles.
        assertEquals(640.0, info.get("previewWidth"));
        assertEquals(480.0, info.get("previewHeight"));
        assertEquals(0, info.get("flashMode"));
        assertEquals(90, CameraEngine.getInstance().cameraOrientation);

        call("switchCamera", null);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, CameraEngine.getInstance().cameraFacing);
        assertTrue(CameraEngine.getInstance().previewing);
        call("pause", null);
        assertFalse(CameraEngine.getInstance().previewing);
        call("resume", null);
        assertTrue(CameraEngine.getInstance().previewing);
        call("close", null);
        assertNull(CameraEngine.getInstance().camera);
        // After close, an open without a cameraId answers null.
        assertNull(call("open", Dart.map("previewWidth", 480)));
    }

    @Test
    public void setPreviewSizeReachesTheNextSwitch() {
        open();
        // The new size takes effect on the next switch and comes back swapped, 240 by 320 as 320.0
        // by 240.0.
        call("setPreviewSize", Dart.map("previewWidth", 240, "previewHeight", 320));
        Map<?, ?> info = (Map<?, ?>) call("switchCamera", null);
        assertEquals(320.0, info.get("previewWidth"));
        assertEquals(240.0, info.get("previewHeight"));
    }

    @Test
    public void flashFocusAndPicture() {
        open();
        // The driver must list the modes before a mode can be set.
        device("flash-mode-values", "off,on,auto,torch");
        call("changeFlashMode", Dart.map("flashMode", 2));
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, CameraEngine.getInstance().camera.getParameters().getFlashMode());
        // 9 is no known mode; the engine keeps mode 2.
        call("changeFlashMode", Dart.map("flashMode", 9));
        assertEquals(2, CameraEngine.getInstance().getFlashMode());

        // Without preview no focus callback comes, so the call is answered at once.
        assertNull(call("autoFocus", null));
        call("resume", null);
        // With preview running, the reply waits for the focus callback, which the shadow fires
        // below.
        Dart.Reply focus = dart.send(CHANNEL, "autoFocus", null);
        assertFalse(focus.done);
        ShadowCamera camera = Shadow.extract(CameraEngine.getInstance().camera);
        camera.invokeAutoFocusCallback(true, CameraEngine.getInstance().camera);
        assertTrue(Dart.await(focus).done);

        device("max-num-focus-areas", "1");
        // Fractions are sent as strings and map to the -1000..1000 area range: 0.25 * 2000 - 1000
        // = -500 and 0.75 * 2000 - 1000 = 500.
        call("focusArea", Dart.map("focusX", "0.25", "focusY", "0.75"));
        Camera.Area area = CameraEngine.getInstance().camera.getParameters().getFocusAreas().get(0);
        assertEquals(-500, area.rect.centerX());
        assertEquals(500, area.rect.centerY());

        // The picture comes back as bytes and stops the preview.
        assertTrue(call("takePicture", null) instanceof byte[]);
        assertFalse(CameraEngine.getInstance().previewing);
        // The front camera has no flash; the reply gives its mode, not the back camera's auto.
        Camera.Parameters front = Camera.open(1).getParameters();
        front.remove("flash-mode");
        front.remove("flash-mode-values");
        assertEquals(0, ((Map<?, ?>) call("switchCamera", null)).get("flashMode"));
    }

    @Test
    public void zoomPicksTheNearestListedRatioAndRefusesOutOfRange() {
        open();
        // Answers null until the driver reports zoom support.
        assertNull(call("getMaxZoomRatio", null));
        device("zoom-supported", "true", "zoom-ratios", "100,150,200,350", "max-zoom", "3");
        assertEquals(3, call("getMaxZoomRatio", null));
        // Ratios are listed in hundredths, so 1.7 is 170; the nearest entry is 150 (20 away,
        // against 30 for 200), at index 1.
        assertEquals(true, call("changeZoomRatio", Dart.map("zoomRatio", 1.7)));
        assertEquals(1, CameraEngine.getInstance().camera.getParameters().getZoom());
        // 3.6 is above the largest listed ratio 3.5 and 0.5 below 1.0; both answer false and leave
        // the zoom at index 1.
        assertEquals(false, call("changeZoomRatio", Dart.map("zoomRatio", 3.6)));
        assertEquals(false, call("changeZoomRatio", Dart.map("zoomRatio", 0.5)));
        assertEquals(1, CameraEngine.getInstance().camera.getParameters().getZoom());
    }

    @Test
    public void exposureRefusesUnsupportedAndOutOfRangeIndexes() {
        open();
        assertNull(call("getExposureValueRange", null));
        device("min-exposure-compensation", "0", "max-exposure-compensation", "0", "exposure-compensation-step", "0.5");
        // A range of 0 to 0 means exposure compensation is unsupported, so any value is refused.
        assertEquals(false, call("setExposureValue", Dart.map("exposureValue", 1.0)));
        device("min-exposure-compensation", "-4", "max-exposure-compensation", "4");
        // 1.2 over the 0.5 step is 2.4, giving index 2; 2.5 over 0.5 is 5, past the maximum 4, so
        // it is refused.
        assertEquals(true, call("setExposureValue", Dart.map("exposureValue", 1.2)));
        assertEquals(2, CameraEngine.getInstance().camera.getParameters().getExposureCompensation());
        assertEquals(false, call("setExposureValue", Dart.map("exposureValue", 2.5)));
    }

    @Test
    public void movingTheDeviceAsksDartToFocusAtMostTwiceASecond() {
        // The gyroscope is added before a new Dart is built, so the handler made with that
        // activity can find it; the Dart from setup was built without one.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        Dart fresh = new Dart();
        // Answers Dart-bound calls with null and logs them in received.
        fresh.answer(CHANNEL, call -> null);
        fresh.call(CHANNEL, "open", Dart.map("cameraId", 0));
        fresh.call(CHANNEL, "resume", null);
        SensorManager freshSensors = (SensorManager) fresh.activity.getSystemService(Context.SENSOR_SERVICE);
        // A small reading of 0.5 sends nothing to Dart.
        shadowOf(freshSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[]{0.5f, 0.2f, 0.1f}).build());
        assertFalse(fresh.received.containsKey(CHANNEL));
        // Two large readings in a row produce one autoFocus call, the second falling inside the
        // half-second window.
        for (int i = 0; i < 2; i++) {
            shadowOf(freshSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setValues(new float[]{2.5f, 0.2f, 0.1f}).build());
        }
        // Runs the queued work that carries the calls out to Dart.
        Dart.idle();
        assertEquals(1, fresh.received.get(CHANNEL).size());
        assertEquals("autoFocus", fresh.received.get(CHANNEL).get(0).method);
    }
}
