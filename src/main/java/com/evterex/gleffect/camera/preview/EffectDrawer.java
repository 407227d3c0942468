/*
 * Runs a whitening filter on the camera frames. Each frame is sampled from an external texture and
 * drawn as a full-screen quad into an RGBA texture of the camera image size, through a framebuffer
 * that has that texture attached. The constructor builds the texture, the framebuffer, the vertex
 * and index buffers and the shader program, so it needs a current GL context. For each frame the
 * caller pairs beginEffect, which binds the framebuffer and draws, with endEffect, which binds the
 * default framebuffer again, and then reads the result through getTextureEffectName. delete frees
 * these GL objects and needs the same context.
 */
package com.evterex.gleffect.camera.preview;

import android.opengl.GLES20;

import com.evterex.gleffect.util.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class EffectDrawer {
    //顶点着色器
    private final String vertexShaderCode =
            "attribute vec4 vPosition;" +
                    "attribute vec2 inputTextureCoordinate;" +
                    "uniform mat4 transformMatrix;" +
                    "varying vec2 textureCoordinate;" +
                    "void main()" +
                    "{" +
                    "gl_Position = vPosition;" +
                    "textureCoordinate = (transformMatrix * vec4(inputTextureCoordinate, 0.0, 1.0)).st;" +
                    "}";

    //片段着色器
    private final String fragmentShaderCode =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    //美白调节参数
                    "uniform float uWhiteness;\n" +
                    //使用samplerExternalOES表示的样本
                    "uniform samplerExternalOES exter;\n" +
                    "void main() {\n" +
                    "  vec4 base = texture2D(exter, textureCoordinate);\n" +
                    "  vec3 white = vec3(1.0, 1.0, 1.0);\n" +
                    "  vec3 mask = white - pow((white - base.rgb), vec3(2, 2, 2));\n" +
                    "  vec3 result = uWhiteness * (mask - base.rgb) + base.rgb;\n" +
                    "  gl_FragColor = vec4(result, base.a);\n" +
                    "}";

    private FloatBuffer mGLCubeBuffer;
    /**
     * Clip-space corners in the order top-left, bottom-left, bottom-right, top-right, two floats
     * each, so the quad covers the whole viewport.
     */
    static float squareCoords[] = {
            -1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f,
            1.0f, 1.0f,
    };

    private ShortBuffer drawListBuffer;
    /**
     * Two triangles, 0-1-2 and 0-2-3, that share the diagonal from top-left to bottom-right.
     */
    private short drawOrder[] = {0, 1, 2, 0, 2, 3};

    private FloatBuffer mGLTextureBuffer;
    /**
     * Paired with squareCoords by index: moving down the quad raises s and moving right raises t.
     * Before transformMatrix is applied, the image therefore lands a quarter turn from the plain
     * mapping.
     */
    static float textureVertices[] = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f
    };

    private int vertexShader;
    private int fragmentShader;

    private final int mProgram;
    private int mImageWidth;
    private int mImageHeight;
    private int mWhitenessHandle;
    private int mPositionHandle;
    private int mTextureCoordHandle;
    private int mTransformMatrix;

    private static final int COORDS_PER_VERTEX = 2;

    private int mFramebufferName;
    private int mTextureEffectName;

    /**
     * The texture is created before the framebuffer because the framebuffer attaches it. The width
     * and height also set the viewport in beginEffect.
     */
    public EffectDrawer(int imageWidth, int imageHeight) {
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;

        //创建一个离屏纹理，用于保存滤镜处理过的数据
        mTextureEffectName = createTextureName(imageWidth, imageHeight);
        //创建一个帧缓冲区，用来绑定滤镜纹理
        mFramebufferName = createFramebufferName(mTextureEffectName);

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 4 bytes per float)
                squareCoords.length * 4);
        // Direct buffers in native byte order let GL read the floats as written; here 8 floats
        // take 32 bytes. Each buffer is rewound with position(0) after put so GL reads from its
        // first value.
        bb.order(ByteOrder.nativeOrder());
        mGLCubeBuffer = bb.asFloatBuffer();
        mGLCubeBuffer.put(squareCoords);
        mGLCubeBuffer.position(0);

        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 2 bytes per short)
                drawOrder.length * 2);
        // 6 indices of 2 bytes each take 12 bytes, read by glDrawElements as GL_UNSIGNED_SHORT.
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);

        ByteBuffer bb2 = ByteBuffer.allocateDirect(textureVertices.length * 4);
        bb2.order(ByteOrder.nativeOrder());
        mGLTextureBuffer = bb2.asFloatBuffer();
        mGLTextureBuffer.put(textureVertices);
        mGLTextureBuffer.position(0);

        vertexShader = GLUtil.loadShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        fragmentShader = GLUtil.loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);
        mProgram = GLUtil.makeProgram(vertexShader, fragmentShader);

        // The shader blends each channel c toward 1-(1-c)^2 by uWhiteness. With c = 0.5 the mask
        // is 0.75, so a weight of 1.0, as beginEffect sets, outputs 0.75, while 0.0 would keep
        // 0.5. Alpha passes through unchanged.
        mWhitenessHandle = GLES20.glGetUniformLocation(mProgram, "uWhiteness");

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        mTextureCoordHandle = GLES20.glGetAttribLocation(mProgram,
                "inputTextureCoordinate");
        mTransformMatrix = GLES20.glGetUniformLocation(mProgram,
                "transformMatrix");
    }

    public int getTextureEffectName() {
        return mTextureEffectName;
    }

    /**
     * Allocates width × height RGBA storage with no data, e.g. 1280 × 720 takes 3,686,400 bytes.
     * It sets linear filtering and edge clamping, and leaves the texture bound to GL_TEXTURE_2D.
     */
    private int createTextureName(int width, int height) {
        int name[] = new int[1];
        //创建一个新的纹理对象
        GLES20.glGenTextures(1, name, 0);
        //绑定一个命名的纹理到一个纹理目标
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, name[0]);
        //设置将一个纹理应用到一个物体表面时如何映射纹理图元
        //GL_LINEAR缩小过滤
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        //GL_LINEAR放大过滤
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        //GL_CLAMP_TO_EDGE纹理是锁定的
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        //GL_CLAMP_TO_EDGE纹理是锁定的
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        //GL_TEXTURE_2D 建一个2D纹理，参数一：目标纹理，参数二：细节级别，参数三：颜色构件数目，参数四：纹理图像宽度
        //参数五：纹理图像高度，参数六：边框图像宽度，参数七：原始图像数据格式，参数八：原始图像数据类型
        //参数九：纹理内部数据
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        return name[0];
    }

    /**
     * Attaches only a colour texture, with no depth buffer, and unbinds before returning so that
     * drawing goes to the screen until beginEffect binds it.
     */
    private int createFramebufferName(int bindTextureName) {
        int name[] = new int[1];
        //生成一个帧缓冲区
        GLES20.glGenFramebuffers(1, name, 0);
        //目标，绑定
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, name[0]);

        //用来给FBO分配颜色缓冲区的
        //目标、设置附着在帧缓冲区对象上的纹理图像为颜色缓冲区所提供的存储空间、附着对象是纹理图像、由索引指定哪幅多级渐远纹理图应该被attach、指定将要被附着的纹理对象名
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, bindTextureName, 0);

        //取消绑定
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return name[0];
    }

    /**
     * 绑定FBO，在绘制过程中对滤镜进行控制
     */
    public void beginEffect(float transformMatrix[]) {
        //设置视窗的大小及起始点
        GLES20.glViewport(0, 0, mImageWidth, mImageHeight);

        //绑定FBO，将渲染到这个fbo
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebufferName);

        //Add program to OpenGL environment
        GLES20.glUseProgram(mProgram);

        //设置美白参数
        GLES20.glUniform1f(mWhitenessHandle, 1.0f);

        //设置纹理变换矩阵
        GLES20.glUniformMatrix4fv(mTransformMatrix, 1, false, transformMatrix, 0);

        // The framebuffer, the viewport at image size, the program, whiteness 1.0 and the matrix
        // are all set above. The viewport is still at image size after endEffect, so anything
        // drawn next must set its own.
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 2,
                GLES20.GL_FLOAT, false,
                0, mGLCubeBuffer);

        GLES20.glEnableVertexAttribArray(mTextureCoordHandle);
        GLES20.glVertexAttribPointer(mTextureCoordHandle, 2,
                GLES20.GL_FLOAT, false,
                0, mGLTextureBuffer);

        // Draws the 6 indices straight from client-side buffers, filling the whole framebuffer
        // texture.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // The attributes are disabled again so later draws with other programs do not inherit
        // these arrays.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordHandle);
    }

    /**
     * 解绑FBO
     */
    public void endEffect() {
        // Returns drawing to the default framebuffer; the filtered texture keeps what beginEffect
        // drew.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void delete() {
        // clear() only resets buffer positions. The GL deletes below must run with the context
        // that created these objects.
        mGLCubeBuffer.clear();
        mGLTextureBuffer.clear();
        drawListBuffer.clear();

        int[] texture = {mTextureEffectName};
        GLES20.glDeleteTextures(1, texture, 0);
        int[] frameBuffer = {mFramebufferName};
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        GLES20.glDeleteProgram(mProgram);
    }
}
