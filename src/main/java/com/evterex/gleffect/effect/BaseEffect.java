/*
 * Draws one quad that fills the viewport, using a given pair of GLSL shaders, and gives subclasses
 * hooks to add their own GL state. GL objects are built lazily: the first draw calls init, which
 * compiles both shaders, links them into program and looks up aPosition. Each draw sets the
 * viewport and program, binds the quad, then calls beforeDraw, the draw call and afterDraw in that
 * order. All calls need the thread's current GL context.
 */
package com.evterex.gleffect.effect;

import android.opengl.GLES20;

import com.evterex.gleffect.util.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BaseEffect {
	/**
	 * 每个顶点的坐标的维度
	 */
	public static final int COORDS_PER_VERTEX = 2;

	/**
	 * 定点坐标
	 */
	private FloatBuffer positionBuffer;
	/**
	 * Linked program handle; subclasses look up their own attribute and uniform locations in it
	 * after super.init().
	 */
	protected int program;
	private int positionLocation;
	private int vertexShader;
	private int fragmentShader;

	// @formatter:off
	public static float VERTEX_POSITION[] = {
			-1.0f, -1.0f,
			-1.0f, 1.0f,
			1.0f, -1.0f,
			1.0f, 1.0f,
	};
	// @formatter:on

	// @formatter:off
	public static final String BASE_VERTEX_SHADER_CODE = "attribute vec4 aPosition;"
			+ "void main() {"
			+ "	gl_Position = aPosition;"
			+ "}";
	
	public static final String BASE_FRAGMENT_SHADER_CODE = "void main() {"
			+ "	gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);"
			+ "}";
	// @formatter:on

	private String vertexShaderCode;
	private String fragmentShaderCode;

	/**
	 * Set at the start of init, so later draws never rerun init, even if a step in init threw.
	 */
	private boolean inited;

	public BaseEffect() {
		this(BASE_VERTEX_SHADER_CODE, BASE_FRAGMENT_SHADER_CODE);
	}

	public BaseEffect(String vertexShaderCode, String fragmentShaderCode) {
		this.vertexShaderCode = vertexShaderCode;
		this.fragmentShaderCode = fragmentShaderCode;
	}

	public boolean isInited() {
		return inited;
	}

	protected void init() {
		if (inited)
			return;
		inited = true;

		// The 8 floats take 4 bytes each, so 32 bytes. GL reads client-side vertex arrays from
		// direct buffers in native byte order, and position(0) makes it start at the first float.
		// As a triangle strip, the four corners give triangles (-1,-1),(-1,1),(1,-1) and
		// (-1,1),(1,-1),(1,1), which cover all of clip space.
		ByteBuffer bb = ByteBuffer.allocateDirect(VERTEX_POSITION.length * 4);
		bb.order(ByteOrder.nativeOrder());
		positionBuffer = bb.asFloatBuffer();
		positionBuffer.put(VERTEX_POSITION);
		positionBuffer.position(0);

		// @formatter:off
		vertexShader = GLUtil.loadShader(
				GLES20.GL_VERTEX_SHADER,
				vertexShaderCode);
		fragmentShader = GLUtil.loadShader(
				GLES20.GL_FRAGMENT_SHADER,
				fragmentShaderCode);
		// @formatter:on

		// 创建程序并链接着色器
		program = GLUtil.makeProgram(vertexShader, fragmentShader);

		// 获取着色器中顶点位置的句柄
		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
	}

	public void draw(int viewPortWidth, int viewPortHeight) {
		if (!isInited())
			init();

		GLES20.glViewport(0, 0, viewPortWidth, viewPortHeight);
		GLES20.glUseProgram(program);

		// 启用顶点位置的句柄
		GLES20.glEnableVertexAttribArray(positionLocation);
		// 准备定点位置坐标
		GLES20.glVertexAttribPointer(positionLocation, COORDS_PER_VERTEX,
				GLES20.GL_FLOAT, false, 0, positionBuffer);

		// Runs after the program is in use and aPosition is bound, so uniforms, textures or
		// framebuffers a subclass sets here apply to the draw call.
		beforeDraw();

		// 绘制四个点，即画一个矩形
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		afterDraw();

		GLES20.glDisableVertexAttribArray(positionLocation);
	}

	protected void beforeDraw() {
	}

	protected void afterDraw() {
	}

	/**
	 * Each handle is deleted only when non-zero, so calling delete before init makes no GL delete
	 * calls.
	 */
	public void delete() {
		if (positionBuffer != null)
			positionBuffer.clear();
		if (vertexShader != 0) {
			GLES20.glDeleteShader(vertexShader);
		}
		if (fragmentShader != 0) {
			GLES20.glDeleteShader(fragmentShader);
		}
		if (program != 0) {
			GLES20.glDeleteProgram(program);
		}
	}
}
