/*
 * Wraps any renderer given to setRenderer in one that forwards the three GL callbacks to it. After
 * each drawn frame, the wrapper also calls the VideoRecordOnDraw listener on the GL thread.
 */
package com.zalsaza.mediarecord2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.zalsaza.mediarecord.VideoRecordOnDraw;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The record preview. Whatever renderer is set, the VideoRecordOnDraw listener is called after
 * each frame it draws.
 */
public class VideoGLSurfaceView extends GLSurfaceView {
    /**
     * It is volatile because setVideoRecordOnDraw may write it from any thread while the GL thread
     * reads it.
     */
    private volatile VideoRecordOnDraw mOnDraw;

    public VideoGLSurfaceView(Context context) {
        super(context);
    }

    public VideoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoRecordOnDraw(VideoRecordOnDraw onDraw) {
        mOnDraw = onDraw;
    }

    @Override
    public void setRenderer(final Renderer renderer) {
        super.setRenderer(new Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(gl, config);
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(gl, width, height);
            }

            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);
                // Read once into a local, so a listener cleared between the null check and the
                // call is not dereferenced.
                VideoRecordOnDraw onDraw = mOnDraw;
                if (onDraw != null) {
                    onDraw.onDrawFrame(gl);
                }
            }
        });
    }
}
