/*
 * Wraps the android.hardware.Camera calls that the preview needs: opening a camera by id, sending
 * its preview to a SurfaceTexture, switching the torch and shutting the camera down. The sizing
 * helpers combine the camera's mounted orientation with the display's current rotation, so their
 * results change when the screen turns. Failures to open the camera or to attach the texture are
 * logged instead of thrown.
 */
package com.evterex.gleffect.util;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.List;

public class CameraUtil {
    private static final String TAG = "CameraUtil";

    /**
     * Returns null when the camera cannot be opened.
     */
    public static Camera doOpenCamera(int cameraId) {
        try {
            // Camera.open throws a RuntimeException when the camera is busy or missing, and that
            // becomes a null return here.
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera " + cameraId + " fail: " + e);
            return null;
        }
    }

    public static void doStopCamera(Camera camera) {
        if (camera != null) {
            // Clearing the callback first stops frames from arriving while the preview winds down;
            // after release the Camera object cannot be used again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }

    public static boolean isFlashSupport(Camera camera) {
        if (camera == null) return false;
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Torch on when the flash is off, off otherwise.
     */
    public static void toggleFlash(Camera camera) {
        if (!isFlashSupport(camera)) return;
        Camera.Parameters params = camera.getParameters();
        // Only the exact "off" mode turns the torch on; any other mode, including no reported
        // mode, ends as off.
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF.equals(params.getFlashMode())
                ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    public static void setSurfaceTexturePreview(Camera camera, SurfaceTexture surfaceTexture) {
        try {
            camera.setPreviewTexture(surfaceTexture);
            // Preview starts only once the texture is attached, because an IOException skips this
            // call.
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "set preview texture fail: " + e);
        }
    }

    /**
     * The preview size as the screen shows it: width and height trade places when the frames are
     * turned by 90 or 270 degrees.
     */
    public static Pair<Integer, Integer> getScreenOrientationPreviewSize(Activity activity, Camera camera, int cameraId) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int degree = getShouldRotateDegree(activity, cameraId);
        // For example, a 1280x720 preview turned by 90 degrees gives (720, 1280).
        return degree % 180 == 0 ? new Pair<>(size.width, size.height) : new Pair<>(size.height, size.width);
    }

    /**
     * How far the camera's frames turn to stand upright on the screen: 0, 90, 180 or 270.
     */
    public static int getShouldRotateDegree(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation returns 0 to 3 quarter turns, so this is 0, 90, 180 or 270.
        int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, a front camera mounted at 270 on a display turned by 90 gives (270 +
            // 90) % 360 = 0.
            return (info.orientation + degrees) % 360;
        }
        // Back cameras subtract the display turn, and adding 360 keeps the result non-negative;
        // for example, mounted at 90 with the display at 270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }
}
