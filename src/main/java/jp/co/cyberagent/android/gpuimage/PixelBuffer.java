/*
 * The constructor sets up EGL: the display, an 8-bit RGBA ES 2 config, a context and a
 * width-by-height pbuffer, made current on the constructing thread. setRenderer then drives a
 * GLSurfaceView.Renderer by hand, calling its surface callbacks once. copyBufferFromGl draws one
 * frame and reads it back, and both methods, like destroy, must run on that same thread.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;

/**
 * An offscreen EGL surface of a fixed size, current on the thread that made it, for drawing a
 * renderer's frames and reading their pixels.
 */
public class PixelBuffer {
    private final int mWidth;
    private final int mHeight;
    private final EGLDisplay mEGLDisplay;
    private final EGLContext mEGLContext;
    private final EGLSurface mEGLSurface;
    private GLSurfaceView.Renderer mRenderer;

    public PixelBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version goes to version[0] and the minor version to version[1].
        EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1);
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only the first matching config is requested and used.
        EGL14.eglChooseConfig(mEGLDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
        // The renderer gets null for both GL10 and EGLConfig, so it must not use them;
        // GPUImageRenderer calls only GLES20 statics.
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, mWidth, mHeight);
    }

    /**
     * Draws one frame and reads its RGBA pixels into buffer, which holds width*height*4 bytes.
     */
    public void copyBufferFromGl(ByteBuffer buffer) {
        mRenderer.onDrawFrame(null);
        // glReadPixels fills the buffer from the bottom row up, so the buffer's first row is the
        // image's bottom row.
        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
    }

    public void destroy() {
        // The context is released from this thread before the surface and the context are
        // destroyed.
        EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
        EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
    }
}
