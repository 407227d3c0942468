/*
 * Wraps Camera statics: opening a camera, reading its facing and sensor orientation, working out
 * the display rotation, choosing a preview size and naming a DCIM output file. It keeps no state,
 * and the constructor does not store the Context.
 */
package jp.co.cyberagent.android.gpuimage.sample.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraHelper {
    public static final int MEDIA_TYPE_VIDEO = 2;

    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }

    public CameraHelper(Context context) {
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    /**
     * The turn (0, 90, 180 or 270) that makes the camera's frames upright on the activity's
     * display, as Camera.setDisplayOrientation takes it.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        // getRotation gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
        int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's image is mirrored, so the sum is turned the other way; for
            // example, orientation 270 and display 90 give (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // For the back camera, orientation 90 and display 0 give 90.
        return (info.orientation - degrees + 360) % 360;
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    /**
     * The size nearest in height to h among those within 0.1 of the w/h aspect ratio, or among
     * all sizes when none is.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null) return null;
        double targetRatio = (double) w / h;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // For w 1280 and h 720 the target ratio is 1.778, so 1920x1080 passes and 640x480
            // (1.333) does not. On equal height distances the first size seen is kept, because the
            // test is strict.
            if (Math.abs((double) size.width / size.height - targetRatio) <= 0.1
                    && Math.abs(size.height - h) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }
        // minDiff is still Double.MAX_VALUE here, so the fallback picks the size nearest in height
        // with no ratio test.
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }

    public static boolean isCameraSupported(int cameraId) {
        return cameraId >= 0 && cameraId < Camera.getNumberOfCameras();
    }

    /**
     * A new file name for a video (type 2, .mp4) in the public DCIM folder; null for another type.
     */
    public static File getOutputMediaFile(int type) {
        if (type != MEDIA_TYPE_VIDEO) return null;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        // The milliseconds in the stamp make names from calls within the same second differ.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "VID_" + stamp + ".mp4");
    }
}
