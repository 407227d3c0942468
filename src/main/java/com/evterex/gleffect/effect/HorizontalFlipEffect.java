/*
 * Copies the input texture into the output texture, mirrored left to right. The shaders only pass
 * coordinates through and sample. The flip comes from the coordinate table alone, which has u = 1
 * wherever the base table has 0 and the reverse, while v stays the same.
 */
package com.evterex.gleffect.effect;

public class HorizontalFlipEffect extends BaseTextureEffect {

	// @formatter:off
	public static float HORIZONTAL_FLIP_TEXTURE_COORDINATE[] = {
			1.0f, 0.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			0.0f, 1.0f,
	};
	// @formatter:on

	public HorizontalFlipEffect(int imageWidth, int imageHeight) {
		// @formatter:off
		super("attribute vec4 aPosition;"
					+ "attribute vec2 aTextureCoordinate;"
					+ "varying vec2 vTextureCoordinate;"
					+ "void main() {"
					+ "	gl_Position = aPosition;"
					+ "	vTextureCoordinate = aTextureCoordinate;"
					+ "}", 
				"precision mediump float;"
					+ "varying vec2 vTextureCoordinate;" 
					+ "uniform sampler2D uTexture;" 
					+ "void main() {"
					+ "	gl_FragColor = texture2D(uTexture, vTextureCoordinate);" 
					+ "}",
				imageWidth, imageHeight);
		// @formatter:on
	}

	@Override
	public float[] getTextureCoordinate() {
		return HORIZONTAL_FLIP_TEXTURE_COORDINATE;
	}
}
