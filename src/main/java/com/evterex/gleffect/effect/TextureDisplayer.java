/*
 * Draws a 2D texture over the full-viewport quad by adding a texture coordinate attribute and a
 * sampler to the base effect. init builds a native-order buffer from getTextureCoordinate, which
 * subclasses override to flip or rotate the image. beforeDraw binds the texture given to
 * setTexture on unit 0 and enables the coordinate array, and afterDraw disables it. setTexture
 * must be called before draw; this class only binds the texture, never creates or deletes it.
 */
package com.evterex.gleffect.effect;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TextureDisplayer extends BaseEffect {

	// @formatter:off
	public static final String DISPLAY_VERTEX_SHADER_CODE = "attribute vec4 aPosition;"
			+ "attribute vec2 aTextureCoordinate;"
			+ "varying vec2 vTextureCoordinate;"
			+ "void main() {"
			+ "	gl_Position = aPosition;"
			+ "	vTextureCoordinate = aTextureCoordinate;"
			+ "}";

	public static final String DISPLAY_FRAGMENT_SHADER_CODE = "precision mediump float;"
			+ "varying vec2 vTextureCoordinate;"
			+ "uniform sampler2D uTexture;"
			+ "void main() {"
			+ "	gl_FragColor = texture2D(uTexture, vTextureCoordinate);"
			+ "}";
	// @formatter:on

	// @formatter:off
	public static float TEXTURE_COORDINATE[] = {
			0.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 0.0f,
			1.0f, 1.0f,
	};
	
	/**
	 * Each table gives (u, v) for the quad corners in VERTEX_POSITION order: bottom-left,
	 * top-left, bottom-right, top-right. For example, TEXTURE_COORDINATE maps bottom-left to
	 * (0,0), while this table maps it to (1,0).
	 */
	public static float TEXTURE_COORDINATE_ROTATE90[] = {
			1.0f, 0.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			0.0f, 1.0f,
	};
	public static float TEXTURE_COORDINATE_ROTATE180[] = {
			1.0f, 1.0f,
			1.0f, 0.0f,
			0.0f, 1.0f, 
			0.0f, 0.0f,
	};
	public static float TEXTURE_COORDINATE_ROTATE270[] = {
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f,
	};
	// @formatter:on

	private int aTextureCoordinateLocation;
	private int uTextureLocation;
	private FloatBuffer textureCoordinateBuffer;
	protected int texture;

	public TextureDisplayer() {
		this(DISPLAY_VERTEX_SHADER_CODE, DISPLAY_FRAGMENT_SHADER_CODE);
	}

	public TextureDisplayer(String vertexShaderCode, String fragmentShaderCode) {
		super(vertexShaderCode, fragmentShaderCode);
	}

	@Override
	protected void init() {
		super.init();
		// Read only once, so a change to what getTextureCoordinate returns after init has no
		// effect on this object.
		float[] textureCoordinate = getTextureCoordinate();
		ByteBuffer bb = ByteBuffer.allocateDirect(textureCoordinate.length * 4);
		bb.order(ByteOrder.nativeOrder());
		textureCoordinateBuffer = bb.asFloatBuffer();
		textureCoordinateBuffer.put(textureCoordinate);
		textureCoordinateBuffer.position(0);

		aTextureCoordinateLocation = GLES20.glGetAttribLocation(program,
				"aTextureCoordinate");
		uTextureLocation = GLES20.glGetUniformLocation(program, "uTexture");
	}

	public void setTexture(int texture) {
		this.texture = texture;
	}

	public float[] getTextureCoordinate() {
		return TEXTURE_COORDINATE;
	}

	@Override
	protected void beforeDraw() {
		super.beforeDraw();

		// 绑定输入的纹理
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// Unit 0 matches the value 0 that the next call gives the sampler uniform.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// 将输入纹理作为sampler
		GLES20.glUniform1i(uTextureLocation, 0);

		// 启用纹理坐标的顶点属性数组
		GLES20.glEnableVertexAttribArray(aTextureCoordinateLocation);
		// 准备纹理的坐标
		GLES20.glVertexAttribPointer(aTextureCoordinateLocation,
				COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0,
				textureCoordinateBuffer);
	}

	@Override
	protected void afterDraw() {
		super.afterDraw();
		GLES20.glDisableVertexAttribArray(aTextureCoordinateLocation);
	}

	@Override
	public void delete() {
		super.delete();
		if (textureCoordinateBuffer != null)
			textureCoordinateBuffer.clear();
	}
}
