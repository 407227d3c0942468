/*
 * Checks that the two-pass beauty filter sets each pass's uniforms from the output size: the first
 * pass steps vertically, the second horizontally. A Robolectric shadow of GLES20 replaces uniform
 * lookup and setting, giving each program-and-name pair its own location and storing the float set
 * there. The test then reads values back by program and uniform name through uniform(). The
 * shadow's list and map are static, so what one draw records stays visible to later reads.
 */
package jp.co.cyberagent.android.gpuimage;

import static org.junit.Assert.*;

import android.opengl.GLES20;

import com.zalsaza.gpufilter.GPUImageFilterTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The beauty filter's uniforms per output size, read off a GL that keeps them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GPUImageTwoPassTextureFilterTest.ShadowUniforms.class)
public class GPUImageTwoPassTextureFilterTest {

    @Implements(GLES20.class)
    public static class ShadowUniforms extends ShadowGLES20 {
        /**
         * A key's index in names is the location handed out for it; values maps each key to the
         * last float set at that location.
         */
        static final List<String> names = new ArrayList<>();
        static final Map<String, Float> values = new HashMap<>();

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            // Including the program in the key keeps the two passes' same-named uniforms apart,
            // e.g. texelWidthOffset gets a different location for each program.
            String key = program + ":" + name;
            // Repeated lookups of a known key return its first index, so a location stays stable
            // across draws.
            if (!names.contains(key)) names.add(key);
            return names.indexOf(key);
        }

        @Implementation
        protected static void glUniform1f(int location, float value) {
            // Only locations returned by the shadow's glGetUniformLocation can be mapped back to a
            // key here.
            values.put(names.get(location), value);
        }
    }

    private static float uniform(GPUImageFilter pass, String name) {
        // If the uniform was never set, the lookup gives null and unboxing it to float throws.
        return ShadowUniforms.values.get(pass.getProgram() + ":" + name);
    }

    @Test
    public void texelOffsetsFollowTheOutputSize() {
        GPUImageFilterTools.SimpleBeautyFilter filter = new GPUImageFilterTools.SimpleBeautyFilter();
        filter.init();
        // The width is 720 and the height is 1280; these drive the offsets checked below.
        filter.onOutputSizeChanged(720, 1280);
        FloatBuffer quad = FloatBuffer.wrap(new float[8]);
        // Uniforms are checked only after a draw, with texture 1 and a zero-filled quad used for
        // both the vertex and texture coordinate buffers.
        filter.onDraw(1, quad, quad);
        GPUImageFilter first = filter.mFilters.get(0);
        GPUImageFilter second = filter.mFilters.get(1);
        // Distinct programs are needed, or both passes would share keys and overwrite each other's
        // values.
        assertNotEquals(first.getProgram(), second.getProgram());
        assertEquals(0f, uniform(first, "texelWidthOffset"), 0f);
        // The first pass steps 2 over the height, 2/1280 = 0.0015625, and the second steps 2 over
        // the width, 2/720.
        assertEquals(2f / 1280, uniform(first, "texelHeightOffset"), 1e-7f);
        assertEquals(2f / 720, uniform(second, "texelWidthOffset"), 1e-7f);
        assertEquals(0f, uniform(second, "texelHeightOffset"), 0f);
        assertEquals(1f, uniform(second, "distanceNormalizationFactor"), 0f);
        assertEquals(0.9f, uniform(first, "gamaVal"), 0f);
        // After resizing to 480x640, the next draw must refresh the offsets, giving 2/640
        // vertically and 2/480 horizontally.
        filter.onOutputSizeChanged(480, 640);
        filter.onDraw(1, quad, quad);
        assertEquals(2f / 640, uniform(first, "texelHeightOffset"), 1e-7f);
        assertEquals(2f / 480, uniform(second, "texelWidthOffset"), 1e-7f);
    }
}
