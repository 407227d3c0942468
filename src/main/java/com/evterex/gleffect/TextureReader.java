/*
 * Reads a texture's pixels into an RGBA byte array on the GL thread. The texture is first flipped
 * vertically into a texture owned by the flip effect, then attached to a private framebuffer and
 * read with glReadPixels, which returns rows starting from the bottom.
 */
package com.evterex.gleffect;

import android.opengl.GLES20;

import com.evterex.gleffect.effect.VerticalFlipEffect;
import com.evterex.gleffect.util.GLUtil;

import java.nio.ByteBuffer;

public class TextureReader {

    private VerticalFlipEffect verticalFlipEffect;
    private int fbo;
    private int width;
    private int height;
    private int total;

    public TextureReader(int imageWidth,int imageHeight) throws Exception {
        this.width=imageWidth;
        this.height=imageHeight;
        // Uses four bytes per pixel, so a 640x480 image gives 1,228,800 bytes per read.
        total= width*height*4;
        fbo= GLUtil.createFramebuffer();
        verticalFlipEffect =new VerticalFlipEffect(width,height);
    }

    public byte[] readData(int inputTextureId){
        int outputTextureId = verticalFlipEffect.effect(inputTextureId);
        // 将翻转后的纹理挂到帧缓冲上以读取RGBA像素
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTextureId, 0);
        ByteBuffer bb = ByteBuffer.allocate(total);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
        // Rebinding framebuffer 0 sends later drawing back to the default target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return bb.array();
    }

    public void delete(){
        verticalFlipEffect.delete();
        GLES20.glDeleteFramebuffers(1,new int[]{fbo},0);
    }
}
