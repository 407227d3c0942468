/*
 * Renders camera frames through OpenGL ES 2.0 on a GLSurfaceView that draws only on request, and
 * each new camera frame makes that request. A state machine guarded by this object's lock moves GL
 * work onto the render thread. setUpSurfaceTexture queues a setup task and marks INITING,
 * onDrawFrame runs that task and moves to DRAWING, and onPause marks PAUSED so that the next draw
 * frees GL objects and returns to UNINIT. While drawing, each frame passes through the
 * transformer, the optional effect and the optional pixel read before it reaches the screen.
 */
package com.evterex.gleffect;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Pair;

import com.evterex.gleffect.effect.Effect;
import com.evterex.gleffect.effect.ExternalTextureTransformer;
import com.evterex.gleffect.effect.TextureDisplayer;
import com.evterex.gleffect.util.CameraUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLEffect implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    public interface OnSurfaceListener {
        void onSurfaceChanged(final int width, final int height);
    }

    public interface OnDataReceiveListener {
        boolean onIfNeedData();

        void onDataRead(byte[] data, int width, int height);
    }

    private static final int STATE_UNINIT = -1;
    private static final int STATE_DRAWING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_INITING = 0;

    private GLSurfaceView mGLSurfaceView;
    private OnSurfaceListener mOnSurfaceListener;
    private OnDataReceiveListener mOnDataReceiveListener;

    /**
     * Every change goes through updateState, which also records the previous value and requests a
     * draw so the render thread reacts.
     */
    private int currentState = STATE_UNINIT;
    private int prevState = STATE_UNINIT;

    private Runnable setupTextureTask;

    private SurfaceTexture mSurface;
    /**
     * Generated once in onSurfaceCreated and reused by every SurfaceTexture that the setup task
     * creates.
     */
    private int surfaceTextureId;
    private int previewWidth;
    private int previewHeight;
    private int displayWidth;
    private int displayHeight;

    private float[] surfaceTextureMVP = new float[16];
    private ExternalTextureTransformer externalTextureTransformer;
    private TextureDisplayer displayer;
    private TextureReader textureReader;

    //用于屏蔽切换相机时的不稳定数据帧
    private boolean isFirstFrameSinceSwitch;

    /**
     * clear() deletes and drops the effect, so an effect set before a setup runs does not survive
     * that setup.
     */
    private Effect effect;

    public GLEffect(GLSurfaceView glSurfaceView) {
        mGLSurfaceView = glSurfaceView;
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLSurfaceView.setRenderer(this);
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setOnDataReceiveListener(OnDataReceiveListener listener) {
        mOnDataReceiveListener = listener;
    }

    public void setOnSurfaceListener(OnSurfaceListener listener) {
        mOnSurfaceListener = listener;
    }

    private synchronized void updateState(int newState) {
        prevState = currentState;
        currentState = newState;
        mGLSurfaceView.requestRender();
    }

    public synchronized void setUpSurfaceTexture(final Activity activity,
                                                 final Camera camera,
                                                 final int cameraId) {
        // The task replaces any earlier SurfaceTexture, attaches the camera to the new one, and
        // rebuilds the transformer and reader for the screen-oriented preview size; the displayer
        // is built once and kept.
        setupTextureTask = new Runnable() {
            @Override
            public void run() {
                if (mSurface != null) {
                    mSurface.release();
                }
                mSurface = new SurfaceTexture(surfaceTextureId);
                mSurface.setOnFrameAvailableListener(GLEffect.this);
                CameraUtil.setSurfaceTexturePreview(camera, mSurface);

                Pair<Integer, Integer> previewSizePair = CameraUtil.getScreenOrientationPreviewSize(activity, camera, cameraId);
                previewWidth = previewSizePair.first;
                previewHeight = previewSizePair.second;

                externalTextureTransformer = new ExternalTextureTransformer(CameraUtil.getShouldRotateDegree(activity, cameraId), previewWidth, previewHeight);
                if (displayer==null){
                    displayer = new TextureDisplayer();
                }
                // If the reader cannot be built it stays null, and onDrawFrame then skips pixel
                // reads.
                try {
                    textureReader = new TextureReader(previewWidth, previewHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        updateState(STATE_INITING);
        // Blocks only when drawing was already under way, because the requested draw will then
        // pick up the task; wait() releases the lock so onDrawFrame can enter, and the loop ends
        // once the state leaves INITING, whether to DRAWING or to PAUSED.
        if (prevState==STATE_DRAWING) {
            while (currentState==STATE_INITING){
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        surfaceTextureId = textureIds[0];
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        displayWidth = width;
        displayHeight = height;
        if (mOnSurfaceListener != null) {
            mOnSurfaceListener.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Nothing is set up yet, so the frame stays cleared to black.
        if (currentState==STATE_UNINIT){

        }else {
            // Holding the lock keeps setUpSurfaceTexture and onPause from changing state between
            // the setup and the move to DRAWING; notify wakes a caller that is blocked in
            // setUpSurfaceTexture.
            if (currentState==STATE_INITING){
                synchronized (GLEffect.this) {
                    clear();
                    setupTextureTask.run();
                    // A pause that came during setup stays.
                    if (currentState == STATE_INITING) {
                        updateState(STATE_DRAWING);
                    }
                    notify();
                }
            }else if (currentState==STATE_DRAWING){
                // After clear() has run on an earlier setup, one frame is skipped without
                // updateTexImage and shows only the black clear.
                if (isFirstFrameSinceSwitch) {
                    isFirstFrameSinceSwitch = false;
                    return;
                }
                mSurface.updateTexImage();
                mSurface.getTransformMatrix(surfaceTextureMVP);
                int transformedTextureId = externalTextureTransformer.transform(surfaceTextureMVP);
                if (effect!=null) {
                    transformedTextureId=effect.effect(transformedTextureId);
                }
                // Pixels are read only when a reader exists and the listener asks for them, and
                // they are sized by the preview, not the display.
                if (textureReader!=null&&mOnDataReceiveListener != null && mOnDataReceiveListener.onIfNeedData()) {
                    byte[] data = textureReader.readData(transformedTextureId);
                    mOnDataReceiveListener.onDataRead(data, previewWidth, previewHeight);
                }
                displayer.setTexture(transformedTextureId);
                displayer.draw(displayWidth, displayHeight);
            }else if (currentState==STATE_PAUSED){
                // Frees GL objects on the render thread; the move to UNINIT requests one more
                // draw, which then only clears.
                clear();
                updateState(STATE_UNINIT);
            }
        }
    }

    /**
     * Deletes the GL objects that each setup owns; the flag is set only when a transformer
     * existed, so the very first setup skips no frame.
     */
    private void clear(){
        if (externalTextureTransformer!=null){
            isFirstFrameSinceSwitch=true;
            externalTextureTransformer.delete();
            externalTextureTransformer=null;
        }
        if (effect!=null){
            effect.delete();
            effect=null;
        }
        if (textureReader!=null){
            textureReader.delete();
            textureReader=null;
        }
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
    }

    /**
     * Only resumes the view; drawing starts again only after setUpSurfaceTexture moves the state
     * out of UNINIT.
     */
    public void onResume(){
        mGLSurfaceView.onResume();
    }

    public void onPause(){
        updateState(STATE_PAUSED);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mGLSurfaceView.requestRender();
    }

}
