package com.evterex.gleffect.camera.preview;

import com.evterex.gleffect.effect.TextureDisplayer;

/**
 * Draws the effect texture over the whole view. Create and use it on the GL thread.
 */
public class DisplayDrawer {
    private final TextureDisplayer mDisplayer = new TextureDisplayer();
    private final int mWidth;
    private final int mHeight;

    public DisplayDrawer(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void draw(int texture) {
        mDisplayer.setTexture(texture);
        mDisplayer.draw(mWidth, mHeight);
    }
}
