/*
 * Shows the camera preview through OpenGL ES 2. The view is its own renderer in render-when-dirty
 * mode, so it draws when a new camera image reaches the SurfaceTexture or when the state changes.
 * switchToCamera, updateState and onResume set a state value that drives onDrawFrame on the GL
 * thread. In the uninitialised state it draws only black. In the initing state it opens the camera
 * and builds the effect pass at preview size. In the drawing state it filters each frame into an
 * offscreen texture and draws that texture to the screen.
 */
package com.evterex.gleffect.camera.preview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Pair;

import com.evterex.gleffect.GLEffectNative;
import com.evterex.gleffect.camera.CameraInterface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 自定义SurfaceView
 */
public class CameraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * These values are held in currentState. onDrawFrame moves INITING to DRAWING by itself, while
     * PAUSED is only set through updateState.
     */
    private static final int STATE_UNINIT = -1;//未初始化
    private static final int STATE_INITING = 0;//正在初始化
    private static final int STATE_DRAWING = 1;//正在绘制
    private static final int STATE_PAUSED = 2;//已暂停

    private CameraInterface mCameraInterface;//摄像头接口类，打开关闭摄像和开关闪光灯等
    private DisplayDrawer mDisplayDrawer;//绘制到屏幕
    private EffectDrawer mEffectDrawer;//滤镜处理
    private int previewWidth;//预览宽度
    private int previewHeight;//预览高度
    private SurfaceTexture mSurface;//用于创建Surface
    /**
     * Stays -1 until switchToCamera accepts an id; onResume uses -1 to tell that no camera was
     * ever chosen.
     */
    private int cameraId;//摄像头id
    private int currentState;//当前状态
    private int prevState;//上一状态
    private OnDataReceiveListener mOnDataReceiveListener;//摄像预览视频数据接收监听器
    private CameraInterface.OnConfigCameraListener mOnConfigCameraListener;//设置摄像头参数监听器
    private OnSurfaceListener mOnSurfaceListener;
    //是否需要数据
    private boolean mNeedData = false;
    public CameraGLSurfaceView(Context context) {
        super(context);
        init();
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 设置数据接收监听器
     *
     * @param onDataReceiveListener
     */
    public void setOnDataReceiveListener(OnDataReceiveListener onDataReceiveListener) {
        mOnDataReceiveListener = onDataReceiveListener;
    }

    /**
     * 设置配置摄像头参数监听器
     *
     * @param onConfigCameraListener
     */
    public void setOnConfigCameraListener(CameraInterface.OnConfigCameraListener onConfigCameraListener) {
        mOnConfigCameraListener = onConfigCameraListener;
    }

    /**
     * 设置Surface监听器
     *
     * @param onSurfaceListener
     */
    public void setOnSurfaceListener(OnSurfaceListener onSurfaceListener) {
        mOnSurfaceListener = onSurfaceListener;
    }

    /**
     * 设置是否需要数据
     */
    public void setNeedData(boolean needData) {
        // Read on every frame. onEffectData fires only when this is true and a listener is set,
        // and it runs on the GL thread while the effect framebuffer is still bound.
        mNeedData = needData;
    }

    /**
     * 更新摄像头状态
     *
     * @param current
     */
    public void updateState(int current) {
        // Pausing tears down at once: the camera stops, the SurfaceTexture is released and nulled
        // so the next init makes a new one, and native state is cleared. Any other state only asks
        // for a redraw so that onDrawFrame can act on it.
        prevState = currentState;
        currentState = current;

        if (currentState == STATE_PAUSED) {
            mCameraInterface.doStopCamera();
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            GLEffectNative.clear();
        } else {
            requestRender();
        }
    }

    /**
     * 是否支持闪光灯
     *
     * @return
     */
    public boolean isFlashSupport() {
        return mCameraInterface.isFlashSupport();
    }

    /**
     * 切换摄像头
     *
     * @return 是否切换成功
     */
    public boolean toggleCamera() {
        // Flips between ids 0 and 1; from the unset id -1 it picks 0.
        int nextId = (cameraId == 0 ? 1 : 0);
        return switchToCamera(nextId);
    }

    /**
     * 打开或关闭闪光灯
     */
    public void switchFlash() {
        mCameraInterface.switchFlash();
    }

    /**
     * 聚焦
     *
     * @param focusCallback
     */
    public void focus(Camera.AutoFocusCallback focusCallback) {
        mCameraInterface.focus(focusCallback);
    }

    /**
     * 获取前后摄像头标识
     *
     * @return
     */
    public boolean getBackFront() {
        return mCameraInterface.getBackFront();
    }

    /**
     * 获取摄像头数量
     *
     * @return
     */
    public int getCameraNumber() {
        return mCameraInterface.getCameraNumber();
    }

    /**
     * 获取预览尺寸
     *
     * @return
     */
    public Pair<Integer, Integer> getPreviewSize() {
        return mCameraInterface.getPreviewSize();
    }

    /**
     * 初始化
     */
    private void init() {
        mCameraInterface = new CameraInterface();
        cameraId = -1;
        currentState = STATE_UNINIT;
        prevState = STATE_UNINIT;

        // In render-when-dirty mode, onDrawFrame runs only after requestRender (from
        // onFrameAvailable or updateState) or when GLSurfaceView itself needs a redraw, not
        // continuously.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * 切换摄像头
     *
     * @param nextCameraId
     * @return
     */
    public boolean switchToCamera(int nextCameraId) {
        // Returns false and changes nothing for the current id or for an id not below the camera
        // count, e.g. id 1 with one camera. On success it only records the id and sets INITING.
        // The camera is opened by the next onDrawFrame, and no render is requested here.
        if (cameraId != nextCameraId) {
            int nCameraNumber = mCameraInterface.getCameraNumber();
            if (nextCameraId < nCameraNumber) {
                cameraId = nextCameraId;
                currentState = STATE_INITING;
                return true;
            }
        }

        return false;
    }

    /**
     * 保存JPEG图片
     *
     * @param filename 文件路径
     */
    public void saveJPEG(String filename) {
        GLEffectNative.saveJPEG(filename);
    }

    /**
     * 等待JPEG保存完成
     */
    public void waitForJPEGs() {
        GLEffectNative.waitForJPEGs();
    }

    /**
     * 数据接收监听器
     */
    public interface OnDataReceiveListener {
        void onEffectData();
    }

    public interface OnSurfaceListener {
        void onSurfaceChanged(int width, int height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context: the drawer's objects went with the old one.
        mEffectDrawer = null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Rebuilt at the view size on every size change. GLSurfaceView calls this before the first
        // onDrawFrame, so the drawing branch can rely on it.
        mDisplayDrawer = new DisplayDrawer(width, height);
        if (mOnSurfaceListener != null) {
            mOnSurfaceListener.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (currentState == STATE_UNINIT) {
            return;
        } else if (currentState == STATE_INITING) {
            if (mSurface == null) {
                // Created once and kept across camera switches until a pause releases it. This
                // view listens for its frames, so each new camera image triggers a render.
                mSurface = new SurfaceTexture(10);
                mSurface.setOnFrameAvailableListener(this);
            }
            mCameraInterface.doOpenCamera(cameraId);
            if (!mCameraInterface.isPreviewing()) {
                mCameraInterface.doStartPreview(mSurface, mOnConfigCameraListener);
            }
            Pair<Integer, Integer> pair = getPreviewSize();
            previewWidth = pair.first;
            previewHeight = pair.second;

            // The effect drawer and native init use the camera preview size, not the view size, so
            // the filtered texture matches the camera frame. The previous drawer is deleted first.
            if (mEffectDrawer != null) {
                mEffectDrawer.delete();
            }
            mEffectDrawer = new EffectDrawer(previewWidth, previewHeight);
            GLEffectNative.init(mEffectDrawer.getTextureEffectName(), previewWidth, previewHeight);
            currentState = STATE_DRAWING;
        } else if (currentState == STATE_DRAWING) {
            // Latches the newest camera image into the external texture and must run on this GL
            // thread. The matrix it supplies maps texture coordinates for that image and is passed
            // to the effect shader.
            mSurface.updateTexImage();
            float[] mtx = new float[16];
            mSurface.getTransformMatrix(mtx);

            // The listener runs between beginEffect and endEffect, so what it reads comes from the
            // effect framebuffer. endEffect then restores the default framebuffer before the
            // display drawer puts the filtered texture on screen.
            mEffectDrawer.beginEffect(mtx);
            if (mNeedData && mOnDataReceiveListener != null) {
                mOnDataReceiveListener.onEffectData();
            }
            mEffectDrawer.endEffect();

            mDisplayDrawer.draw(mEffectDrawer.getTextureEffectName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a paused view that has a camera is re-initialised. The first start still waits for
        // switchToCamera to set the state.
        if (currentState == STATE_PAUSED && cameraId != -1) {
            updateState(STATE_INITING);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // super.onPause pauses the GL thread first; the camera is then stopped on the calling
        // thread through updateState.
        updateState(STATE_PAUSED);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May arrive on any thread; requestRender only schedules onDrawFrame on the GL thread.
        requestRender();
    }
}
