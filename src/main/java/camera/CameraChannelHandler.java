/*
 * Bridges Flutter method-channel calls to the CameraEngine singleton and answers each one through
 * its Result, either directly or from a camera callback. The constructor picks a motion sensor:
 * the gyroscope, or the accelerometer if there is no gyroscope. Its listener is registered on
 * "resume" and removed on "pause" and "close". While registered, strong enough motion makes
 * requestAutoFocus send "autoFocus" back to Dart, at most once per 500 ms. The preview size stored
 * by "open" or "setPreviewSize" is the one that switchCamera applies to the newly opened camera.
 */
package camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.camera.CameraEngine;
import io.flutter.Log;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraChannelHandler implements MethodChannel.MethodCallHandler {
    public Activity activity;
    public MethodChannel channel;
    /**
     * Preview size reused by switchCamera. Both are 0 until "open" or "setPreviewSize" runs, and
     * openCamera stores -1 when its size arguments are absent.
     */
    public int previewWidth;
    public int previewHeight;

    public SensorEventListener sensorListener;
    public SensorManager sensorManager;
    public Sensor sensor;
    /**
     * Starting at 0 lets the first detected motion pass the 500 ms throttle in requestAutoFocus.
     */
    public long lastAutoFocusTime = 0;

    public static final String TAG = "a";

    public CameraChannelHandler(Activity activity, MethodChannel channel) {
        this.activity = activity;
        this.channel = channel;

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The gyroscope is preferred and the accelerometer is the fallback. If neither exists,
        // sensor stays null and registerSensor and unregisterSensor do nothing.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                boolean moved = false;
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        //定义重力挡位,默认为11(数值越大，灵敏度越低)
                        int gravity = 11;
                        // The magnitude of the acceleration vector includes gravity. For example,
                        // values (3, 4, 12) give sqrt(9+16+144) = 13, which is above 11, so this
                        // counts as movement.
                        double acceleration = Math.sqrt(
                                Math.pow(event.values[0], 2) +
                                        Math.pow(event.values[1], 2) +
                                        Math.pow(event.values[2], 2));
                        moved = acceleration > gravity;
                        break;

                    case Sensor.TYPE_GYROSCOPE:
                        //定义角速度阈值，默认为2.0
                        double threshold = 2.0;
                        // Magnitude of the angular-velocity vector. For example, (1, 1, 1.5) gives
                        // sqrt(4.25) ≈ 2.06, which is above 2.0 and triggers a focus request.
                        double angularSpeed = Math.sqrt(
                                Math.pow(event.values[0], 2) +
                                        Math.pow(event.values[1], 2) +
                                        Math.pow(event.values[2], 2));
                        moved = angularSpeed > threshold;
                        break;
                }
                // Only the two handled sensor types can set moved. Events from any other type
                // leave it false.
                if (moved) {
                    requestAutoFocus();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }

        };
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.method) {
            case "getCameraList":
                result.success(CameraEngine.getInstance().getCameraFacings(activity));
                break;
            case "open":
                openCamera(call, result);
                break;
            case "close":
                // The listener is removed before the camera is released, so motion stops asking
                // Dart to refocus once the camera is gone.
                unregisterSensor();
                CameraEngine.getInstance().releaseCamera();
                result.success(null);
                break;
            case "switchCamera":
                switchCamera(call, result);
                break;
            case "resume":
                CameraEngine.getInstance().startPreview();
                // The sensor is registered only after preview restarts, so motion-triggered focus
                // requests begin with a running preview.
                registerSensor();
                result.success(null);
                break;
            case "pause":
                unregisterSensor();
                CameraEngine.getInstance().stopPreview();
                result.success(null);
                break;
            case "changeFlashMode":
                // A missing or non-integer argument leaves -1, and that -1 is still passed on to
                // setFlashMode.
                int flashMode = -1;
                try {
                    if (call.hasArgument("flashMode")) {
                        flashMode = call.argument("flashMode");
                    }
                } catch (Exception ignored) {
                }

                CameraEngine.getInstance().setFlashMode(flashMode);
                result.success(null);
                break;

            case "setPreviewSize":
                // Only stores the size in the fields. Nothing is pushed to the engine until
                // switchCamera uses it.
                Map<String, Object> map = call.arguments();

                try {
                    // A missing key makes unboxing null throw, and a non-Integer value makes the
                    // cast throw. Either way the exception is swallowed and the field keeps its
                    // previous value. The same applies to the height below.
                    previewWidth = (int) map.get("previewWidth");
                } catch (Exception e) {
                }

                try {
                    previewHeight = (int) map.get("previewHeight");
                } catch (Exception e) {
                }

                result.success(null);
                break;

            case "getMaxZoomRatio":
                getMaxZoom(call, result);
                break;
            case "changeZoomRatio":
                changeZoom(call, result);
                break;

            case "getExposureValueRange":
                // Always answers null, without asking the engine.
                result.success(null);
                break;
            case "setExposureValue":
                setExposure(call, result);
                break;

            case "autoFocus":
                // When the engine reports that autofocus did not start (false), the call is
                // answered at once. Otherwise the focus callback answers it.
                if (!CameraEngine.getInstance().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        try {
                            result.success(null);
                        } catch (IllegalStateException e) {
                            // Flutter throws IllegalStateException when a Result is answered
                            // twice, so a second reply is logged here instead of crashing the
                            // callback.
                            Log.e(getTag(), "Flutter result reply error" + e.toString());
                        }
                    }
                })) {
                    result.success(null);
                }
                break;
            case "focusArea":
                Map<String, Object> focusArgs = call.arguments();
                // Defaults to the frame centre. Each coordinate falls back on its own if its value
                // is missing or is not a parseable String.
                float focusX = 0.5f;
                float focusY = 0.5f;

                try {
                    focusX = Float.valueOf((String) focusArgs.get("focusX"));
                } catch (Exception e) {
                }

                try {
                    focusY = Float.valueOf((String) focusArgs.get("focusY"));
                } catch (Exception e) {
                }

                CameraEngine.getInstance().focusAt(focusX, focusY);
                result.success(null);
                break;
            case "takePicture":
                // The reply is sent only when the picture callback delivers the captured bytes.
                CameraEngine.getInstance().takePicture(new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        result.success(data);
                    }
                });

                break;
        }
    }

    public final void openCamera(MethodCall call, Result result) {
        // Every optional argument defaults to -1, except flashMode, which defaults to 0.
        int cameraId = -1;
        if (call.hasArgument("cameraId")) {
            cameraId = call.argument("cameraId");
        }

        int previewWidth = -1;
        if (call.hasArgument("previewWidth")) {
            previewWidth = call.argument("previewWidth");
        }

        int previewHeight = -1;
        if (call.hasArgument("previewHeight")) {
            previewHeight = call.argument("previewHeight");
        }

        int pictureWidth = -1;
        if (call.hasArgument("pictureWidth")) {
            pictureWidth = call.argument("pictureWidth");
        }

        int pictureHeight = -1;
        if (call.hasArgument("pictureHeight")) {
            pictureHeight = call.argument("pictureHeight");
        }

        int flashMode = 0;
        if (call.hasArgument("flashMode")) {
            flashMode = call.argument("flashMode");
        }

        // Without a cameraId nothing is opened and the call answers null.
        if (cameraId == -1) {
            result.success(null);
            return;
        }

        CameraEngine.getInstance().openCamera(activity, cameraId);

        // The fields take these values even when they are -1, so a later switchCamera passes
        // whatever "open" received.
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        if (previewWidth != -1 && previewHeight != -1) {
            CameraEngine.getInstance().setPreviewSize(previewWidth, previewHeight);
            // The preview size is first applied as the picture size as well. An explicit picture
            // size given below replaces it.
            CameraEngine.getInstance().setPictureSize(previewWidth, previewHeight, false);
        }

        if (pictureWidth != -1 && pictureHeight != -1) {
            CameraEngine.getInstance().setPictureSize(pictureWidth, pictureHeight);
        }

        CameraEngine.getInstance().setFlashMode(flashMode);

        // getCameraInfo can be null when the engine has no preview or picture size.
        result.success(getCameraInfo());
    }


    public final void setExposure(MethodCall call, Result result) {
        double exposureValue = 0;
        if (call.hasArgument("exposureValue")) {
            exposureValue = call.argument("exposureValue");
        }

        List<Integer> range = CameraEngine.getInstance().getExposureCompensationRange();
        // Converts the value into a compensation step index, truncated toward zero. For example, a
        // step of 0.5 and a value of 1.2 give 2.4, which becomes index 2.
        int expIndex = (int) (exposureValue / CameraEngine.getInstance().getExposureCompensationStep());
        int min = range.get(0);
        int max = range.get(1);
        // A range of [0, 0] is treated as exposure compensation being unavailable.
        if (min == 0 && max == 0) {
            result.success(false);
            return;
        }

        if (min > expIndex || max < expIndex) {
            result.success(false);
            return;
        }

        CameraEngine.getInstance().setExposureCompensation(expIndex);
        result.success(true);
    }

    public final void changeZoom(MethodCall call, Result result) {
        double zoomRatio = 0;
        if (call.hasArgument("zoomRatio")) {
            zoomRatio = call.argument("zoomRatio");
        }

        List<Integer> ratios = CameraEngine.getInstance().getZoomRatios();
        if (ratios == null || ratios.size() == 0) {
            result.success(false);
            return;
        }

        // Ratios are compared in hundredths. For example, 1.5 becomes 150.
        int zr = (int) (zoomRatio * 100);
        int min = ratios.get(0);
        int max = ratios.get(ratios.size() - 1);
        // The first and last entries are used as the bounds, which assumes the list is in
        // ascending order.
        if (zr < min || zr > max) {
            result.success(false);
            return;
        }

        int nearestRatio = -1;
        int nearestDiff = 1000000;
        // Finds the closest supported ratio. With [100, 120, 150, 200] and zr 140, 150 wins
        // (difference 10). Because the test is a strict "less than", a tie keeps the earlier
        // entry.
        for (Integer ratio : ratios) {
            int diff = Math.abs(zr - ratio);
            if (diff < nearestDiff) {
                nearestRatio = ratio;
                nearestDiff = diff;
            }
        }

        int ind = ratios.indexOf(nearestRatio);
        if (ind == -1) {
            result.success(false);
            return;
        }

        // The engine takes the position in the list, not the ratio value.
        CameraEngine.getInstance().setZoom(ind);
        result.success(true);
    }

    public final Map<String, Object> getCameraInfo() {
        Map<String, Object> map = new HashMap<>();

        Camera.Size previewSize = CameraEngine.getInstance().getPreviewSize();
        Camera.Size pictureSize = CameraEngine.getInstance().getPictureSize();

        if (previewSize == null || pictureSize == null) {
            return null;
        }

        int flashMode = CameraEngine.getInstance().getFlashMode();

        // Sizes are sent as doubles, so Dart receives them as double rather than int.
        map.put("previewWidth", previewSize.width * 1.0);
        map.put("previewHeight", previewSize.height * 1.0);
        map.put("pictureWidth", pictureSize.width * 1.0);
        map.put("pictureHeight", pictureSize.height * 1.0);
        map.put("flashMode", flashMode);
        return map;
    }

    public final void switchCamera(MethodCall call, Result result) {
        CameraEngine.getInstance().switchCamera(activity);

        // The newly selected camera gets the stored preview size, and the same size as its picture
        // size, before preview restarts.
        CameraEngine.getInstance().setPreviewSize(previewWidth, previewHeight);
        CameraEngine.getInstance().setPictureSize(previewWidth, previewHeight, false);
        CameraEngine.getInstance().startPreview();
        result.success(getCameraInfo());
    }

    public final void getMaxZoom(MethodCall call, Result result) {
        List<Integer> ratios = CameraEngine.getInstance().getZoomRatios();
        if (ratios == null) {
            result.success(null);
            return;
        }

        int ind = ratios.size() - 1;
        // Converts from hundredths with integer division. For example, a last ratio of 350 answers
        // 3.
        int max = ratios.get(ind) / 100;

        if (max < 0) {
            result.success(null);
            return;
        }

        result.success(max);
    }

    public static String getTag() {
        return TAG;
    }

    public final void registerSensor() {
        if (sensor == null) {
            return;
        }
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public final void unregisterSensor() {
        if (sensor == null) {
            return;
        }

        sensorManager.unregisterListener(sensorListener);
    }

    public final void requestAutoFocus() {
        long now = System.currentTimeMillis();
        // Requests within 500 ms of the last accepted one are dropped. For example, after a
        // request at t=1000, events at 1300 are ignored and the one at 1501 goes through.
        if (now - lastAutoFocusTime <= 500) return;
        lastAutoFocusTime = now;
        channel.invokeMethod("autoFocus", null);
    }

}
