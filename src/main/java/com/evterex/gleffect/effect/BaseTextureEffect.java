/*
 * Renders an input texture into its own output texture of a fixed size instead of the screen, so
 * effects can be chained. init adds an output texture and a framebuffer to the displayer's setup.
 * beforeDraw attaches that texture to the framebuffer and binds it, and afterDraw rebinds the
 * default framebuffer 0. effect stores the input texture, draws at the texture size and returns
 * the output handle.
 */
package com.evterex.gleffect.effect;

import android.opengl.GLES20;

import com.evterex.gleffect.util.GLUtil;

public class BaseTextureEffect extends TextureDisplayer implements Effect {

	private int framebuffer;
	private int textureWidth;
	private int textureHeight;
	protected int outputTexture;

	public BaseTextureEffect(String vertexShaderCode,
			String fragmentShaderCode, int textureWidth, int textureHeight) {
		super(vertexShaderCode, fragmentShaderCode);
		this.textureWidth = textureWidth;
		this.textureHeight = textureHeight;
	}

	@Override
	public void init() {
		super.init();
		outputTexture = GLUtil.createTexture(textureWidth, textureHeight);
		framebuffer = GLUtil.createFramebuffer();
	}

	@Override
	protected void beforeDraw() {
		super.beforeDraw();
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
				outputTexture, 0);
	}

	@Override
	protected void afterDraw() {
		super.afterDraw();
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	public void draw() {
		draw(textureWidth, textureHeight);
	}

	@Override
	public int effect(int texture) {
		setTexture(texture);
		draw();
		// The same handle comes back on each call, so the next draw overwrites a result the caller
		// got earlier.
		return outputTexture;
	}

	@Override
	public void delete() {
		super.delete();
		if (framebuffer != 0)
			GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
		if (outputTexture != 0)
			GLES20.glDeleteTextures(1, new int[] { outputTexture }, 0);
	}

}
