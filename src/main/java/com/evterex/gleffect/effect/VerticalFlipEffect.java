package com.evterex.gleffect.effect;

/**
 * Uses the same shaders as TextureDisplayer; the result is decided only by
 * VERTICAL_FLIP_TEXTURE_COORDINATE, which swaps v 0↔1 at each vertex.
 */
public class VerticalFlipEffect extends BaseTextureEffect {

	// @formatter:off
	public static float VERTICAL_FLIP_TEXTURE_COORDINATE[] = {
			0.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f,
	};
	// @formatter:on

	public VerticalFlipEffect(int imageWidth, int imageHeight) {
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
		return VERTICAL_FLIP_TEXTURE_COORDINATE;
	}

	/**
	 * Stays 0 until init has run on the first draw or effect call.
	 */
	public int getOutputTexture() {
		return outputTexture;
	}
}
