/*
 * Ties a GLSurfaceView to one GPUImageRenderer that starts with a passthrough filter.
 * setGLSurfaceView must come before setUpCamera, which uses the view without a null check. Filter
 * and image changes are queued on the renderer, and a render is requested so they take effect.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

/**
 * Shows the camera's preview through a filter on a GLSurfaceView.
 */
public class GPUImage {
    private final GPUImageRenderer mRenderer;
    private GLSurfaceView mGlSurfaceView;

    public GPUImage(Context context) {
        mRenderer = new GPUImageRenderer(new GPUImageFilter());
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        mGlSurfaceView = view;
        // GLSurfaceView requires the context version to be chosen before setRenderer is called.
        mGlSurfaceView.setEGLContextClientVersion(2);
        mGlSurfaceView.setRenderer(mRenderer);
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mGlSurfaceView.requestRender();
    }

    /**
     * degrees turns the frames upright; the flips mirror them (e.g. for the front camera).
     */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        // Switches from on-request drawing to continuous drawing, so each camera frame is shown
        // without calling requestRender per frame.
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mRenderer.setUpSurfaceTexture(camera);
        mRenderer.setRotation(degrees, flipHorizontal, flipVertical);
    }

    public void setFilter(GPUImageFilter filter) {
        mRenderer.setFilter(filter);
        requestRender();
    }

    public void deleteImage() {
        mRenderer.deleteImage();
        requestRender();
    }

    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        mRenderer.setOnPreviewFrameListener(listener);
    }

    private void requestRender() {
        if (mGlSurfaceView != null) {
            mGlSurfaceView.requestRender();
        }
    }
}
