/*
 * Wraps a single Camera together with its id and a previewing flag. doOpenCamera releases any
 * camera it holds before it opens the requested id. doStartPreview binds a SurfaceTexture, lets a
 * listener edit the parameters and starts the preview, and doStopCamera stops the preview and
 * releases the camera. The flash, size and info queries use the camera or its id without checks,
 * so a camera must be opened first.
 */
package com.evterex.gleffect.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Pair;

import java.io.IOException;
import java.util.List;

public class CameraInterface {

    public interface OnConfigCameraListener {
        void onConfig(Camera.CameraInfo cameraInfo, Camera.Parameters parameters);
    }

    private Camera mCamera;
    /**
     * Keeps the last opened id after doStopCamera; only doOpenCamera changes it.
     */
    private int cameraId = -1;
    private boolean isPreviewing = false;

    public void doOpenCamera(int cameraId) {
        if (mCamera != null) {
            doStopCamera();
        }
        this.cameraId = cameraId;
        mCamera = Camera.open(this.cameraId);
    }

    /*
    是否支持闪光灯
     */
    public boolean isFlashSupport() {
        Camera.Parameters mParams = mCamera.getParameters();
        List<String> flashModes = mParams.getSupportedFlashModes();
        // A null list counts as no flash support.
        return flashModes != null && (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                || flashModes.contains(Camera.Parameters.FLASH_MODE_ON));
    }

    /*
    摄像头个数
     */
    public int getCameraNumber() {
        return Camera.getNumberOfCameras();
    }

    /*
    启停闪光灯
     */
    public void switchFlash() {
        Camera.Parameters mParams = mCamera.getParameters();
        String curFlash = mParams.getFlashMode();
        List<String> flashModes = mParams.getSupportedFlashModes();
        if (curFlash == null || flashModes == null) {
            return;
        }
        // Any mode other than off turns the flash off; from off it prefers torch and falls back to
        // on, so with modes {off, on} the flash goes from off to on, and the change is dropped if
        // the chosen mode is not listed.
        String switchFlash = Camera.Parameters.FLASH_MODE_OFF;
        if (curFlash.equals(switchFlash)) {
            switchFlash = Camera.Parameters.FLASH_MODE_TORCH;
            if (!flashModes.contains(switchFlash)) {
                switchFlash = Camera.Parameters.FLASH_MODE_ON;
            }
        }
        if (!flashModes.contains(switchFlash)) {
            return;
        }
        mParams.setFlashMode(switchFlash);
        mCamera.setParameters(mParams);
    }

    /*
    切换摄像头
     */
    public boolean switchCamera(final SurfaceTexture surfaceTexture, final OnConfigCameraListener onConfigCameraListener) {
        boolean switchable;
        int num = getCameraNumber();
        switchable = num > 1;
        if (switchable) {
            doStopCamera();
            // Alternates between ids 0 and 1, and any other id, including -1, opens 0. With only
            // one camera nothing is touched and false is returned.
            doOpenCamera(cameraId == 0 ? 1 : 0);
            doStartPreview(surfaceTexture, onConfigCameraListener);
        }
        return switchable;
    }

    /*
    前后置摄像头
     */
    public boolean getBackFront() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /*
    自动对焦
     */
    public void focus(Camera.AutoFocusCallback focusCallback) {
        if (mCamera!=null) {
            try {
                mCamera.autoFocus(focusCallback);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取经过了适当旋转之后的相机帧大小
     */
    public Pair<Integer, Integer> getPreviewSize() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
        int orientation=cameraInfo.orientation;
        // A sensor orientation of 90 or 270 swaps the sides; for example, a 640x480 preview at 90
        // is returned as (480, 640).
        if (orientation ==0 ||orientation ==180){
            return new Pair<>(previewSize.width,previewSize.height);
        }else {
            return new Pair<>(previewSize.height,previewSize.width);
        }
    }

    public void doStartPreview(final SurfaceTexture surfaceTexture, final OnConfigCameraListener onConfigCameraListener) {
        if (isPreviewing) {
            // A running preview is stopped and started again on the given texture.
            mCamera.stopPreview();
            isPreviewing = false;
        }
        if (mCamera != null) {
            try {
                // If the texture cannot be set, the method returns with the preview left stopped.
                mCamera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Camera.Parameters params = mCamera.getParameters();
            // Changes the listener makes to params take effect through the setParameters call that
            // follows.
            if (onConfigCameraListener != null) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                onConfigCameraListener.onConfig(cameraInfo, params);
            }
            mCamera.setParameters(params);
            mCamera.startPreview();
            isPreviewing = true;
        }
    }

    /*
    关闭摄像头
     */
    public void doStopCamera() {
        if (mCamera != null) {
            // The preview is stopped and the flag cleared before release, so isPreviewing stays
            // false after a close.
            mCamera.stopPreview();
            isPreviewing = false;
            mCamera.release();
            mCamera = null;
        }
    }

    public boolean isPreviewing(){
        return isPreviewing;
    }
}
