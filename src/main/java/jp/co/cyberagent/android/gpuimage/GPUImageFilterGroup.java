/*
 * Runs a chain of filters. Each filter but the last draws into its own framebuffer texture, which
 * becomes the next filter's input; the last filter draws to whatever framebuffer was bound before.
 * Framebuffers are sized in onOutputSizeChanged, so all filters must be added before it is called,
 * and drawing is skipped until then.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import com.evterex.gleffect.util.GLUtil;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws its filters in turn: each but the last into a framebuffer texture that the next one reads.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    protected List<GPUImageFilter> mFilters = new ArrayList<GPUImageFilter>();
    private int[] mFrameBuffers;
    private int[] mFrameBufferTextures;

    public void addFilter(GPUImageFilter filter) {
        mFilters.add(filter);
    }

    @Override
    public void onInit() {
        // The group's own passthrough program is built too, so getProgram returns an id that the
        // renderer's glUseProgram can take.
        super.onInit();
        for (GPUImageFilter filter : mFilters) {
            filter.init();
        }
    }

    @Override
    public void destroy() {
        destroyFramebuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
        super.destroy();
    }

    private void destroyFramebuffers() {
        if (mFrameBuffers != null) {
            GLES20.glDeleteTextures(mFrameBufferTextures.length, mFrameBufferTextures, 0);
            GLES20.glDeleteFramebuffers(mFrameBuffers.length, mFrameBuffers, 0);
            mFrameBuffers = null;
            mFrameBufferTextures = null;
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The old framebuffers are deleted before new ones are made at the new size.
        destroyFramebuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(width, height);
        }
        // One framebuffer per filter except the last, so three filters need two.
        int count = mFilters.size() - 1;
        mFrameBuffers = new int[count];
        mFrameBufferTextures = new int[count];
        for (int i = 0; i < count; i++) {
            mFrameBufferTextures[i] = GLUtil.createTexture(width, height);
            mFrameBuffers[i] = GLUtil.createFramebuffer();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i], 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // mFrameBuffers stays null until onOutputSizeChanged has run.
        if (!isInitialized() || mFrameBuffers == null) {
            return;
        }
        int previousTexture = textureId;
        for (int i = 0; i < mFilters.size(); i++) {
            boolean isLast = i == mFilters.size() - 1;
            if (!isLast) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
                GLES20.glClearColor(0, 0, 0, 0);
            }
            // With filters A, B and C: A reads the input into framebuffer 0, B reads texture 0
            // into framebuffer 1, and C reads texture 1 into the default framebuffer.
            mFilters.get(i).onDraw(previousTexture, cubeBuffer, textureBuffer);
            if (!isLast) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                previousTexture = mFrameBufferTextures[i];
            }
        }
    }
}
