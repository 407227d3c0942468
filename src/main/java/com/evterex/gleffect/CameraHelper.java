/*
 * Keeps at most one open Camera and its id, with -1 meaning none is open. openCamera closes a
 * camera that is already open, opens the requested one through CameraUtil, and on success records
 * the id and applies preview and focus settings. closeCamera resets both fields. onPause remembers
 * the id before closing so that onResume can reopen the same camera.
 */
package com.evterex.gleffect;

import android.hardware.Camera;

import com.evterex.gleffect.util.CameraUtil;

import java.util.List;

public class CameraHelper {

    /**
     * Holds -1 whenever no camera is open, and changes to a real id only after an open succeeds.
     */
    private int cameraId = -1;
    private int savedCameraId = -1;
    private Camera camera;

    public Camera getCamera() {
        return camera;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void onPause() {
        savedCameraId = cameraId;
        closeCamera();
    }

    public void onResume() {
        // Reopens only when nothing is open and a pause saved an id, so a second onResume does
        // nothing.
        if (cameraId==-1&&savedCameraId!=-1){
            openCamera(savedCameraId);
            savedCameraId=-1;
        }
    }

    /**
     * 打开摄像头
     *
     * @return 是否打开成功
     */
    public boolean openCamera(int cameraId) {
        if (camera!=null&&cameraId != -1) {
            closeCamera();
        }
        camera = CameraUtil.doOpenCamera(cameraId);
        if (camera != null) {
            this.cameraId = cameraId;
            configCamera();
            return true;
        }
        return false;
    }

    /**
     * 关闭摄像头
     */
    public void closeCamera() {
        CameraUtil.doStopCamera(camera);
        camera = null;
        cameraId = -1;
    }

    /**
     * 是否支持闪光灯
     */
    public boolean isFlashSupport(Camera camera) {
        return CameraUtil.isFlashSupport(camera);
    }

    /**
     * 启停闪光灯
     */
    public void toggleFlash() {
        CameraUtil.toggleFlash(camera);
    }

    /**
     * 切换前后摄像头
     */
    public boolean switchCamera() {
        // The facing constants serve as ids: back (id 0) leads to front, and any other id,
        // including -1 when nothing is open, leads to back.
        return openCamera(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    //自定义摄像头
    protected void configCamera() {
        // Runs only after a successful open, so camera is non-null here; continuous video focus is
        // set only if it is listed as supported.
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(640, 480);
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(params);
    }

    /**
     * 自动对焦
     */
    public void focus(Camera.AutoFocusCallback focusCallback) {
        try {
            camera.autoFocus(focusCallback);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

}
