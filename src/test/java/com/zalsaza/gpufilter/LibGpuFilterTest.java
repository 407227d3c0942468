/*
 * Runs LibGpuFilter through init, adjust, filter_frame and uninit on Robolectric's GL.
 * ShadowDestroys records every destroyed EGL surface, so the test can check that a second init
 * destroys the surface of the first pixel buffer. It also checks that the output buffer follows
 * the last frame size and that an unknown filter name falls back to the base filter.
 */
package com.zalsaza.gpufilter;

import static org.junit.Assert.*;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** LibGpuFilter through the GPUImage fork, on Robolectric's GL. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibGpuFilterTest.ShadowDestroys.class)
public class LibGpuFilterTest {

    /** Keeps the surfaces that were destroyed. */
    @Implements(EGL14.class)
    public static class ShadowDestroys extends ShadowEGL14 {
        /**
         * Static and never cleared, so it gathers surfaces from every test in the run.
         */
        static final List<EGLSurface> surfaces = new ArrayList<>();

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            surfaces.add(surface);
            // Returns true as success without destroying anything.
            return true;
        }
    }

    @Test
    public void filtersFramesAtTheSizeAsked() {
        LibGpuFilter filter = new LibGpuFilter();
        assertEquals(1, filter.init("SimpleBeauty", 64, 48));
        assertTrue(ReflectionHelpers.getField(filter, "mFilter") instanceof GPUImageFilterTools.SimpleBeautyFilter);
        filter.adjust(80);
        // a second init lets the first pixel buffer go
        EGLSurface first = ReflectionHelpers.getField(ReflectionHelpers.getField(filter, "m_buffer"), "mEGLSurface");
        assertEquals(1, filter.init("SimpleBeauty", 64, 48));
        // Compared by identity, since only that exact EGLSurface object proves the first buffer
        // was let go.
        assertTrue(ShadowDestroys.surfaces.stream().anyMatch(s -> s == first));
        filter.filter_frame(64, 48);
        filter.filter_frame(32, 24);
        ByteBuffer out = ReflectionHelpers.getField(filter, "m_outBuffer");
        // The output buffer follows the last frame size: 32 by 24 pixels at 4 bytes each is 3072
        // bytes.
        assertEquals(32 * 24 * 4, out.capacity());
        filter.uninit();
        assertNull(ReflectionHelpers.getField(filter, "renderer"));
        // An unknown name still returns 1 and falls back to the plain GPUImageFilter.
        assertEquals(1, filter.init("unknown", 16, 16));
        assertEquals(jp.co.cyberagent.android.gpuimage.GPUImageFilter.class,
                ReflectionHelpers.getField(filter, "mFilter").getClass());
        filter.uninit();
    }
}
