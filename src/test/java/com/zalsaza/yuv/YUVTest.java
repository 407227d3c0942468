/*
 * Checks YUV's I420 to RGBA and ARGB conversions, RGBA to I420, and unfiltered ARGB scaling on 4x2
 * frames, comparing converted channels within a small tolerance.
 */
package com.zalsaza.yuv;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class YUVTest {

    /**
     * Allows a difference of up to 3 per channel, so an expected 130 accepts 127 through 133.
     */
    private static void assertNear(int expected, int actual) {
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 3);
    }

    @Test
    public void conversionsGiveTheRightPixels() {
        // 4x2 I420: Y plane 8 bytes, then U and V 2 bytes each
        byte[] grey = new byte[12];
        // With every plane at 128, chroma is neutral, so each pixel should come out grey at about
        // 130.
        Arrays.fill(grey, (byte) 128);
        int[] rgba = new int[8];
        YUV.YUVtoRBGA(grey, 4, 2, rgba);
        for (int pixel : rgba) {
            assertNear(130, pixel & 0xff);
            // Grey means the red, green and blue bytes are equal, and the top byte must hold full
            // alpha.
            assertEquals(pixel & 0xff, (pixel >> 8) & 0xff);
            assertEquals(pixel & 0xff, (pixel >> 16) & 0xff);
            assertEquals(0xff, pixel >>> 24);
        }

        int[] red = new int[8];
        Arrays.fill(red, 0xff0000ff); // bytes R, G, B, A = 255, 0, 0, 255
        byte[] yuv = new byte[12];
        YUV.RGBAtoI420(red, 4, 2, yuv);
        // For 4x2 the Y plane is bytes 0 to 7, U starts at 8 and V at 10, so one byte is checked
        // from each plane.
        assertNear(82, yuv[0] & 0xff);
        assertNear(90, yuv[8] & 0xff);
        assertNear(240, yuv[10] & 0xff);

        int[] argb = new int[8];
        // Converting back, pixel 5 should again be red near 255 with blue near 0 and opaque alpha.
        YUV.YUVtoARBG(yuv, 4, 2, argb);
        assertNear(255, (argb[5] >> 16) & 0xff);
        assertNear(0, argb[5] & 0xff);
        assertEquals(0xff, argb[5] >>> 24);

        int[] small = {0xff112233, 0xff445566};
        int[] big = new int[8];
        // Scaling 2x1 to 4x2 with no filter should copy each source pixel into a 2x2 block, as the
        // expected array spells out.
        YUV.ARGBScale(small, 2, 1, big, 4, 2, YUV.kFilterNone);
        assertArrayEquals(new int[]{small[0], small[0], small[1], small[1], small[0], small[0], small[1], small[1]}, big);
    }
}
