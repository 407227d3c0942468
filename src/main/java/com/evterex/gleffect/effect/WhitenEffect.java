/*
 * Brightens the input texture into the output texture by blending each pixel toward a brighter
 * mask. The blend factor is the whiteness fixed at construction, uploaded as uWhiteness in each
 * beforeDraw.
 */
package com.evterex.gleffect.effect;

import android.opengl.GLES20;

public class WhitenEffect extends BaseTextureEffect {
	// @formatter:off
	public static final String WHITEN_FRAGMENT_SHADER_CODE = 
		"precision mediump float;"
		+ "uniform float uWhiteness;"
		+ "varying vec2 vTextureCoordinate;"
		+ "uniform sampler2D uTexture;"
		+ "void main() {"
		+ "  vec4 base = texture2D(uTexture, vTextureCoordinate);"
		+ "  vec3 white = vec3(1.0, 1.0, 1.0);"
		// mask = white - (white - base)^2
		+ "  vec3 mask = white - pow((white - base.rgb), vec3(2, 2, 2));"
		// result = (mask - base) * whiteness + base;
		+ "  vec3 result = uWhiteness * (mask - base.rgb) + base.rgb;"
		+ "  gl_FragColor = vec4(result, base.a);"
		+ "}";
	// @formatter:on

	private float whiteness;
	private int uWhitenessLocation;

	/**
	 * Example: a channel of 0.5 gives a mask of 1 - 0.25 = 0.75, and whiteness 0.5 gives
	 * 0.5*(0.75-0.5)+0.5 = 0.625. Whiteness 0 leaves the pixel as it is, 1 yields the mask, and
	 * alpha is kept.
	 */
	public WhitenEffect(float whiteness, int imageWidth, int imageHeight) {
		super(DISPLAY_VERTEX_SHADER_CODE,
				WHITEN_FRAGMENT_SHADER_CODE, imageWidth, imageHeight);
		this.whiteness = whiteness;
	}

	@Override
	public void init() {
		super.init();
		uWhitenessLocation = GLES20.glGetUniformLocation(program, "uWhiteness");
	}

	@Override
	protected void beforeDraw() {
		super.beforeDraw();
		GLES20.glUniform1f(uWhitenessLocation, whiteness);
	}
}
