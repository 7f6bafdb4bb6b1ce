/*
 * Keeps one shared android.hardware.Camera and the SurfaceTexture its preview is drawn into, and
 * wraps the camera's parameters for the Dart side. openCamera releases any held camera, opens the
 * new one, works out the preview's rotation and points the preview at the shared texture. After
 * that, the preview calls, setters and takePicture act on that camera, and they do nothing while
 * none is open. The previewing and textureAttached flags follow the camera and texture state, so
 * repeated start, stop, attach and detach calls stay balanced.
 */
package app.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The one camera of the app, over android.hardware.Camera. Its preview goes to a SurfaceTexture
 * that the renderer attaches to its GL context. Facings follow Dart's lens directions: 0 front,
 * 1 back.
 */
public class CameraEngine {
    /** By Dart's flash mode: 0 off, 1 on, 2 auto, 3 torch. */
    public static final String[] FLASH_MODES = {
            Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON,
            Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_TORCH
    };

    /**
     * Built when the class loads, so every caller shares these fields, and opening a camera
     * anywhere replaces the one held for all.
     */
    private static final CameraEngine instance = new CameraEngine();

    public Camera camera;
    /**
     * This is -1 until the first open, and releaseCamera leaves it unchanged, so switchCamera
     * carries on from the last id.
     */
    public int cameraId = -1;
    /**
     * True between startPreview and stopPreview, and set false by takePicture; it keeps start and
     * stop from running twice.
     */
    public boolean previewing = false;
    public int cameraOrientation = 0;
    public int cameraFacing = 1;
    public SurfaceTexture surfaceTexture;
    public boolean textureAttached = false;

    public static CameraEngine getInstance() {
        return instance;
    }

    /**
     * Entry i is the facing of camera id i, so an index of this list can be passed to openCamera.
     */
    public List<Integer> getCameraFacings(Activity activity) {
        List<Integer> facings = new ArrayList<>();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            facings.add(toFacing(info.facing));
        }
        return facings;
    }

    public static int toFacing(int cameraInfoFacing) {
        return cameraInfoFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 0 : 1;
    }

    /**
     * Releasing first means at most one camera is held; facing and orientation come from the new
     * id.
     */
    public void openCamera(Activity activity, int cameraId) {
        releaseCamera();
        camera = Camera.open(cameraId);
        this.cameraId = cameraId;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraFacing = toFacing(info.facing);
        // The sensor's rotation against the display's, as the preview must be turned to stand up.
        int degrees = 90 * displayRotationIndex(activity.getWindowManager().getDefaultDisplay().getRotation());
        // The front image is mirrored, so its rotation is negated. Front sensor 270 on a display
        // at ROTATION_90 gives (360 - (270 + 90) % 360) % 360 = 0. Back sensor 90 at ROTATION_0
        // gives 90. The + 360 turns back sensor 0 at ROTATION_270 into 90 rather than -270.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            cameraOrientation = (info.orientation - degrees + 360) % 360;
        }
        // A failed bind is only printed, and the camera stays open with nothing to preview into.
        try {
            camera.setPreviewTexture(getSurfaceTexture());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a Surface.ROTATION_* constant into quarter turns, and any other value counts as 0.
     */
    public static int displayRotationIndex(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 1;
            case Surface.ROTATION_180:
                return 2;
            case Surface.ROTATION_270:
                return 3;
            default:
                return 0;
        }
    }

    /** Opens the next camera, so the front and back cameras take turns. */
    public void switchCamera(Activity activity) {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return;
        }
        // Cycles by camera id, not by facing. With two cameras and cameraId 1, (1 + 1) % 2 opens
        // camera 0, and before any open, -1 gives 0.
        openCamera(activity, (cameraId + 1) % count);
    }

    /**
     * Stopping the preview first also clears previewing.
     */
    public void releaseCamera() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
        }
        previewing = false;
    }

    /** Unknown modes and modes the camera lacks leave the flash as it is. */
    public void setFlashMode(int mode) {
        // mode indexes FLASH_MODES, so only 0..3 get past here.
        if (camera == null || mode < 0 || mode >= FLASH_MODES.length) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        // The supported list is null on a camera without flash, which is handled like an
        // unsupported mode.
        if (supported != null && supported.contains(FLASH_MODES[mode])) {
            parameters.setFlashMode(FLASH_MODES[mode]);
            camera.setParameters(parameters);
        }
    }

    /** The open camera's mode; 0 (off) for none, or a camera without flash. */
    public int getFlashMode() {
        String mode = camera == null ? null : camera.getParameters().getFlashMode();
        // indexOf gives -1 for null or for a mode outside the table, such as red-eye, and max
        // turns that into 0.
        return Math.max(0, Arrays.asList(FLASH_MODES).indexOf(mode));
    }

    /** The supported size nearest to width x height, taken in the sensor's landscape order. */
    public static Camera.Size nearestSize(List<Camera.Size> sizes, int width, int height) {
        // Long sides are matched to long sides and short to short, so a 1080 x 1920 request scores
        // 0 against a 1920 x 1080 size. The strict < keeps the first of equally near sizes, and an
        // empty list gives null.
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (best == null || distance(size, longSide, shortSide) < distance(best, longSide, shortSide)) {
                best = size;
            }
        }
        return best;
    }

    private static int distance(Camera.Size size, int longSide, int shortSide) {
        return Math.abs(Math.max(size.width, size.height) - longSide) + Math.abs(Math.min(size.width, size.height) - shortSide);
    }

    public void setPreviewSize(int width, int height) {
        if (camera == null || width <= 0 || height <= 0) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = nearestSize(parameters.getSupportedPreviewSizes(), width, height);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
        }
    }

    /**
     * Of the picture sizes with the aspect nearest to width / height, the nearest in size, or the
     * largest when largest is set.
     */
    public void setPictureSize(int width, int height, boolean largest) {
        if (camera == null || width <= 0 || height <= 0) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Asking 1080 x 1920 (about 1.78) of 4000 x 3000 (1.33), 1920 x 1080 and 1280 x 720 gives
        // nearest 0. Both 16:9 sizes then pass the 0.01 band, and either branch picks 1920 x 1080.
        float aspect = aspect(width, height);
        float nearest = Float.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            nearest = Math.min(nearest, Math.abs(aspect(size.width, size.height) - aspect));
        }
        List<Camera.Size> matching = new ArrayList<>();
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (Math.abs(aspect(size.width, size.height) - aspect) <= nearest + 0.01f) {
                matching.add(size);
            }
        }
        // largest compares pixel counts; otherwise the long-and-short distance chooses among the
        // matches.
        Camera.Size best = largest
                ? Collections.max(matching, (a, b) -> Integer.compare(a.width * a.height, b.width * b.height))
                : nearestSize(matching, width, height);
        parameters.setPictureSize(best.width, best.height);
        camera.setParameters(parameters);
    }

    public static float aspect(int width, int height) {
        // Long side over short side, so this is at least 1 for positive sides, and a portrait
        // request matches a landscape size.
        return Math.max(width, height) * 1.0f / Math.min(width, height);
    }

    /**
     * There is no aspect filter here: this takes the nearest size overall by nearestSize.
     */
    public void setPictureSize(int width, int height) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = nearestSize(parameters.getSupportedPictureSizes(), width, height);
        if (size != null) {
            parameters.setPictureSize(size.width, size.height);
            camera.setParameters(parameters);
        }
    }

    public Camera.Size getPreviewSize() {
        return camera == null ? null : camera.getParameters().getPreviewSize();
    }

    public Camera.Size getPictureSize() {
        return camera == null ? null : camera.getParameters().getPictureSize();
    }

    /** [min, max] exposure compensation index; [0, 0] without a camera or support. */
    public List<Integer> getExposureCompensationRange() {
        List<Integer> range = new ArrayList<>();
        Camera.Parameters parameters = camera == null ? null : camera.getParameters();
        range.add(parameters == null ? 0 : parameters.getMinExposureCompensation());
        range.add(parameters == null ? 0 : parameters.getMaxExposureCompensation());
        return range;
    }

    public float getExposureCompensationStep() {
        return camera == null ? 0 : camera.getParameters().getExposureCompensationStep();
    }

    /**
     * index counts steps of getExposureCompensationStep within the range above; with a step of
     * 0.5, index 2 means +1 EV.
     */
    public void setExposureCompensation(int index) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setExposureCompensation(index);
            camera.setParameters(parameters);
        }
    }

    /** Zoom ratios in hundredths, ascending; null when the camera cannot zoom. */
    public List<Integer> getZoomRatios() {
        if (camera == null) {
            return null;
        }
        Camera.Parameters parameters = camera.getParameters();
        return parameters.isZoomSupported() ? parameters.getZoomRatios() : null;
    }

    public void setZoom(int index) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // index is a position in getZoomRatios, not a ratio.
            parameters.setZoom(index);
            camera.setParameters(parameters);
        }
    }

    /** False when no focus callback will come: no camera, or no preview running. */
    public boolean autoFocus(Camera.AutoFocusCallback callback) {
        if (camera == null || !previewing) {
            return false;
        }
        camera.autoFocus(callback);
        return true;
    }

    /** Focuses and meters on the point (x, y), each 0..1 of the preview. */
    public void focusAt(float x, float y) {
        if (camera == null) {
            return;
        }
        // Maps 0..1 onto the camera's -1000..1000 area space, so x 0.5 gives 0. The 200-wide
        // square is clipped at the edges: x 0.99 gives centerX 980 and a right edge of 1000.
        int centerX = (int) (x * 2000) - 1000;
        int centerY = (int) (y * 2000) - 1000;
        Rect rect = new Rect(Math.max(-1000, centerX - 100), Math.max(-1000, centerY - 100),
                Math.min(1000, centerX + 100), Math.min(1000, centerY + 100));
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));
        Camera.Parameters parameters = camera.getParameters();
        // Areas are set only when the camera takes at least one.
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(areas);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
        camera.setParameters(parameters);
        // Starts a focus pass with no callback. autoFocus skips it while no preview runs, so the
        // new areas wait for the next focus.
        autoFocus(null);
    }

    public void takePicture(Camera.PictureCallback callback) {
        if (camera != null) {
            // Shutter and raw callbacks are null, so only the JPEG data reaches callback.
            camera.takePicture(null, null, callback);
            // Taking a picture stops the camera's preview; resume starts it again.
            previewing = false;
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            // Made detached: the renderer attaches it to its GL context's texture.
            surfaceTexture = new SurfaceTexture(false);
            textureAttached = false;
        }
        return surfaceTexture;
    }

    /**
     * attachToGLContext uses the calling thread's current GL context, so this call belongs on the
     * renderer's GL thread.
     */
    public void attachTexture(int textureId) {
        getSurfaceTexture().attachToGLContext(textureId);
        textureAttached = true;
    }

    public void detachTexture() {
        if (surfaceTexture != null && textureAttached) {
            surfaceTexture.detachFromGLContext();
        }
        textureAttached = false;
    }

    public boolean isTextureAttached() {
        return textureAttached;
    }

    /** Forgets the released texture; the camera, if open, previews into a new one. */
    public void resetSurfaceTexture() {
        // Dropping the reference makes getSurfaceTexture build a fresh detached texture. The
        // renderer must attach it again, since textureAttached is now false.
        surfaceTexture = null;
        textureAttached = false;
        if (camera != null) {
            try {
                camera.setPreviewTexture(getSurfaceTexture());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
