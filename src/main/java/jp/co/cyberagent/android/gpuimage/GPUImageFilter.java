/*
 * Compiles a vertex and fragment shader pair on the GL thread and uses it to draw the input
 * texture over a quad. init calls onInit, which subclasses extend, and then marks the filter
 * ready. onDraw first runs the uniform updates that setFloat queued from any thread, and draws
 * only once the filter is initialized. The output size is stored for subclasses to use.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import com.evterex.gleffect.util.GLUtil;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * One shader pass over the input texture. GL work runs on the GL thread: init on first use,
 * uniform changes queued with setFloat and applied at the next draw.
 */
public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    /**
     * Guarded by its own monitor: setFloat adds to it from any thread, and onDraw drains it on the
     * GL thread.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private final String mVertexShader;
    private final String mFragmentShader;
    private int mGLProgId;
    private int mGLAttribPosition;
    private int mGLUniformTexture;
    private int mGLAttribTextureCoordinate;
    protected int mOutputWidth;
    protected int mOutputHeight;
    private boolean mIsInitialized;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * It is final so the initialized flag is set only after onInit, including any subclass
     * override, has finished.
     */
    public final void init() {
        onInit();
        mIsInitialized = true;
    }

    public void onInit() {
        mGLProgId = GLUtil.makeProgram(GLUtil.loadShader(GLES20.GL_VERTEX_SHADER, mVertexShader),
                GLUtil.loadShader(GLES20.GL_FRAGMENT_SHADER, mFragmentShader));
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
    }

    /**
     * The flag is cleared first, so onDraw stops drawing with the deleted program.
     */
    public void destroy() {
        mIsInitialized = false;
        GLES20.glDeleteProgram(mGLProgId);
    }

    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(mGLProgId);
        // Queued updates run after glUseProgram, so each glUniform1f applies to this program; they
        // run even when the filter is not initialized.
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
        if (!mIsInitialized) {
            return;
        }
        cubeBuffer.position(0);
        // Two floats per vertex; the buffer is rewound first because glVertexAttribPointer reads
        // from its current position.
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        // With NO_IMAGE, no texture is bound and the sampler uniform is not set.
        if (textureId != GPUImageRenderer.NO_IMAGE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        // Four vertices drawn as a strip make two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        // Attributes and the texture are unbound, so later passes do not inherit this pass's
        // bindings.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public int getProgram() {
        return mGLProgId;
    }

    /**
     * Applied at the next draw, with this filter's program in use.
     */
    protected void setFloat(final int location, final float floatValue) {
        // Stores the value now and sets it on the GL thread at the next onDraw, so callers need no
        // GL context.
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(new Runnable() {
                public void run() {
                    GLES20.glUniform1f(location, floatValue);
                }
            });
        }
    }
}
