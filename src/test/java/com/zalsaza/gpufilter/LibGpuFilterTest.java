package com.zalsaza.gpufilter;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/** LibGpuFilter through the GPUImage fork, on Robolectric's GL. */
@RunWith(RobolectricTestRunner.class)
public class LibGpuFilterTest {

    @Test
    public void filtersFramesAtTheSizeAsked() {
        LibGpuFilter filter = new LibGpuFilter();
        assertEquals(1, filter.init("SimpleBeauty", 64, 48));
        assertTrue(ReflectionHelpers.getField(filter, "mFilter") instanceof GPUImageFilterTools.SimpleBeautyFilter);
        filter.adjust(80);
        filter.filter_frame(64, 48);
        filter.filter_frame(32, 24);
        ByteBuffer out = ReflectionHelpers.getField(filter, "m_outBuffer");
        assertEquals(32 * 24 * 4, out.capacity());
        filter.uninit();
        assertNull(ReflectionHelpers.getField(filter, "renderer"));
        assertEquals(1, filter.init("unknown", 16, 16));
        assertEquals(jp.co.cyberagent.android.gpuimage.GPUImageFilter.class,
                ReflectionHelpers.getField(filter, "mFilter").getClass());
        filter.uninit();
    }
}
