package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.evterex.gleffect.util.GLUtil;
import com.zalsaza.yuv.YUV;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the current image (a bitmap or the camera's latest preview frame) through the filter.
 * As the camera's preview callback it converts each NV21 frame to RGBA with YUV.YUVtoRBGA; after
 * drawing a new frame it reads the output back (RGBA, rows top first, the size onSurfaceChanged
 * gave) for the OnPreviewFrameListener.
 */
public class GPUImageRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {
    public static final int NO_IMAGE = -1;
    static final float CUBE[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    /** texture coordinates of CUBE's corners, upright */
    private static final float TEXTURE_NO_ROTATION[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private GPUImageFilter mFilter;
    private int mGLTextureId = NO_IMAGE;
    /** RGBA of the last camera frame, kept from frame to frame (GL thread only) */
    private int[] mGLRgb;
    /** I420 of the last camera frame, kept from frame to frame (GL thread only) */
    private byte[] mI420;
    private int mImageWidth;
    private int mImageHeight;
    /** set when this draw shows a new camera frame */
    private boolean mNewFrame;
    private SurfaceTexture mSurfaceTexture = null;
    private final FloatBuffer mGLCubeBuffer = floatBuffer(CUBE);
    private final FloatBuffer mGLTextureBuffer = floatBuffer(TEXTURE_NO_ROTATION);
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private int mOutputWidth;
    private int mOutputHeight;
    private OnPreviewFrameListener mOnPreviewFrameListener;

    public GPUImageRenderer(GPUImageFilter filter) {
        mFilter = filter;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        mFilter.init();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(mFilter.getProgram());
        mFilter.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
        mFilter.onDraw(mGLTextureId, mGLCubeBuffer, mGLTextureBuffer);
        if (mSurfaceTexture != null) {
            mSurfaceTexture.updateTexImage();
        }
        OnPreviewFrameListener listener = mOnPreviewFrameListener;
        if (mNewFrame && listener != null) {
            listener.onPreviewFrame(readOutput(), mOutputWidth, mOutputHeight);
        }
        mNewFrame = false;
    }

    /** The drawn output as RGBA, rows top first (glReadPixels gives the bottom row first). */
    private byte[] readOutput() {
        int stride = mOutputWidth * 4;
        byte[] rows = new byte[stride * mOutputHeight];
        GLES20.glReadPixels(0, 0, mOutputWidth, mOutputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rows));
        byte[] row = new byte[stride];
        for (int top = 0, bottom = mOutputHeight - 1; top < bottom; top++, bottom--) {
            System.arraycopy(rows, top * stride, row, 0, stride);
            System.arraycopy(rows, bottom * stride, rows, top * stride, stride);
            System.arraycopy(row, 0, rows, bottom * stride, stride);
        }
        return rows;
    }

    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        mOnPreviewFrameListener = listener;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame still waiting to be drawn is not replaced by a newer one.
        synchronized (mRunOnDraw) {
            if (!mRunOnDraw.isEmpty()) {
                return;
            }
        }
        runOnDraw(new Runnable() {
            public void run() {
                if (mGLRgb == null || mGLRgb.length != size.width * size.height) {
                    mGLRgb = new int[size.width * size.height];
                }
                YUV.YUVtoRBGA(nv21ToI420(data, size.width, size.height), size.width, size.height, mGLRgb);
                loadTexture(IntBuffer.wrap(mGLRgb), size.width, size.height);
                mNewFrame = true;
            }
        });
    }

    private byte[] nv21ToI420(byte[] nv21, int width, int height) {
        int ySize = width * height;
        int quarter = ySize / 4;
        if (mI420 == null || mI420.length != ySize + 2 * quarter) {
            mI420 = new byte[ySize + 2 * quarter];
        }
        System.arraycopy(nv21, 0, mI420, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            mI420[ySize + i] = nv21[ySize + 2 * i + 1];
            mI420[ySize + quarter + i] = nv21[ySize + 2 * i];
        }
        return mI420;
    }

    private void loadTexture(IntBuffer rgba, int width, int height) {
        bindImageTexture(width, height);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
    }

    /** Binds the image texture, made anew when there is none or the image size changes. */
    private void bindImageTexture(int width, int height) {
        if (mGLTextureId != NO_IMAGE && (width != mImageWidth || height != mImageHeight)) {
            GLES20.glDeleteTextures(1, new int[]{mGLTextureId}, 0);
            mGLTextureId = NO_IMAGE;
        }
        if (mGLTextureId == NO_IMAGE) {
            mGLTextureId = GLUtil.createTexture(width, height);
            mImageWidth = width;
            mImageHeight = height;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGLTextureId);
    }

    /**
     * The camera's preview goes to a SurfaceTexture made on the GL thread, its frames to this.
     */
    public void setUpSurfaceTexture(final Camera camera) {
        runOnDraw(new Runnable() {
            public void run() {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                mSurfaceTexture = new SurfaceTexture(textures[0]);
                try {
                    camera.setPreviewTexture(mSurfaceTexture);
                    camera.setPreviewCallback(GPUImageRenderer.this);
                    camera.startPreview();
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setFilter(final GPUImageFilter filter) {
        runOnDraw(new Runnable() {
            public void run() {
                GPUImageFilter oldFilter = mFilter;
                mFilter = filter;
                if (oldFilter != null) {
                    oldFilter.destroy();
                }
                mFilter.init();
                GLES20.glUseProgram(mFilter.getProgram());
                mFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
            }
        });
    }

    public void deleteImage() {
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glDeleteTextures(1, new int[]{mGLTextureId}, 0);
                mGLTextureId = NO_IMAGE;
            }
        });
    }

    /**
     * Turns the image by rotation degrees (a multiple of 90), then flips it as asked.
     */
    public void setRotation(int rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = TEXTURE_NO_ROTATION.clone();
        for (int i = 0; i < coords.length; i += 2) {
            for (int turn = 0; turn < rotation / 90 % 4; turn++) {
                float x = coords[i];
                coords[i] = coords[i + 1];
                coords[i + 1] = 1.0f - x;
            }
            if (flipHorizontal) coords[i] = 1.0f - coords[i];
            if (flipVertical) coords[i + 1] = 1.0f - coords[i + 1];
        }
        mGLTextureBuffer.put(coords).position(0);
    }

    /**
     * Draws the bitmap turned by 180 degrees and flipped horizontally, so that rows read back with
     * glReadPixels (bottom row first) come out in the bitmap's own order.
     */
    public void setImageBitmapRotate180AndFlip(final Bitmap bitmap, final boolean recycle) {
        setRotation(180, true, false);
        runOnDraw(new Runnable() {
            public void run() {
                bindImageTexture(bitmap.getWidth(), bitmap.getHeight());
                GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
                if (recycle) {
                    bitmap.recycle();
                }
            }
        });
    }

    private void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }
}
