/*
 * Renders an external OES texture, sampled through a 4x4 matrix applied to its coordinates, into
 * the output texture with a fixed quarter-turn rotation. init builds the coordinate buffer from
 * getTextureCoordinate once, so the rotation set at construction is the one used. transform stores
 * the matrix, draws and returns the output texture, and beforeDraw uploads the matrix as
 * uTransformMatrix.
 */
package com.evterex.gleffect.effect;

import android.opengl.GLES20;

public class ExternalTextureTransformer extends BaseTextureEffect {

	// @formatter:off
	public static final String EXTERNAL_VERTEX_SHADER_CODE = 
			  "attribute vec4 aPosition;"
			+ "attribute vec2 aTextureCoordinate;"
			+ "varying vec2 vTextureCoordinate;"
			+ "uniform mat4 uTransformMatrix;"
			+ "void main() {"
			+ "	gl_Position = aPosition;"
			+ "	vTextureCoordinate = (uTransformMatrix * vec4(aTextureCoordinate, 0.0, 1.0)).st;"
			+ "}";
		
		public static final String EXTERNAL_FRAGMENT_SHADER_CODE = 
				  "#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;" 
				+ "varying vec2 vTextureCoordinate;"
				+ "uniform samplerExternalOES uExternalTexture;" 
				+ "void main() {"
				+ "	gl_FragColor = texture2D(uExternalTexture, vTextureCoordinate);" 
				+ "}";
	// @formatter:on

	private int uTransformMatrixLocation;
	/**
	 * Must be set by transform before drawing; only beforeDraw reads it.
	 */
	private float[] transformMatrix;

	private int toRotateDegree;

	public ExternalTextureTransformer(int toRotateDegree, int outputWidth,
			int outputHeight) {
		super(EXTERNAL_VERTEX_SHADER_CODE, EXTERNAL_FRAGMENT_SHADER_CODE,
				outputWidth, outputHeight);
		this.toRotateDegree = toRotateDegree;
	}

	@Override
	public void init() {
		super.init();
		uTransformMatrixLocation = GLES20.glGetUniformLocation(program,
				"uTransformMatrix");
	}

	@Override
	public float[] getTextureCoordinate() {
		float[] textureCoordinate = null;
		// Only 0, 90, 180 and 270 map to a coordinate table; any other value returns null.
		switch (toRotateDegree) {
		case 90:
			textureCoordinate = TEXTURE_COORDINATE_ROTATE90;
			break;
		case 180:
			textureCoordinate = TEXTURE_COORDINATE_ROTATE180;
			break;
		case 270:
			textureCoordinate = TEXTURE_COORDINATE_ROTATE270;
			break;
		case 0:
			textureCoordinate = TEXTURE_COORDINATE;
			break;
		}
		return textureCoordinate;
	}

	@Override
	protected void beforeDraw() {
		super.beforeDraw();
		// transpose is false, so the array is read column-major; the shader multiplies it by (s,
		// t, 0, 1) and keeps .st.
		GLES20.glUniformMatrix4fv(uTransformMatrixLocation, 1, false,
				transformMatrix, 0);
	}

	public int transform(float[] transformMatrix) {
		this.transformMatrix = transformMatrix;
		draw();
		return outputTexture;
	}

}
