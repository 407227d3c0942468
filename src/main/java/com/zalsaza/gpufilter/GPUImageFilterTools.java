/*
 * Maps the export engine's filter names to GPUImage filters, supplies a two-pass skin-smoothing
 * filter whose shaders are written out here, and applies one strength value from 0 to 100 to a
 * filter that supports it. Other names get a plain GPUImageFilter, and FilterAdjuster leaves every
 * filter except SimpleBeautyFilter unchanged.
 */
package com.zalsaza.gpufilter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoPassTextureFilter;

/**
 * Makes the GPU filters that the export engine asks for by name.
 */
public class GPUImageFilterTools {
    public static final String FILTER_SIMPLE_BEAUTY = "SimpleBeauty";

    /**
     * "SimpleBeauty" gives the two-pass beauty filter; any other name the plain filter.
     */
    public GPUImageFilter createFilterForName(Context context, String name) {
        // Calling equals on the constant also copes with a null name, which falls through to the
        // plain filter.
        if (FILTER_SIMPLE_BEAUTY.equals(name)) {
            return new SimpleBeautyFilter();
        }
        return new GPUImageFilter();
    }

    /**
     * Skin smoothing: an edge-preserving blur in two passes (distanceNormalizationFactor: the
     * smaller, the stronger), then a gamma below 1 that lightens.
     */
    public static class SimpleBeautyFilter extends GPUImageTwoPassTextureFilter {
        /**
         * Each vertex passes on five sample points in a line, at -2 to 2 steps of
         * (texelWidthOffset, texelHeightOffset) around its own coordinate.
         */
        private static final String VERTEX_SHADER = ""
                + "attribute vec4 position;\n"
                + "attribute vec4 inputTextureCoordinate;\n"
                + "uniform float texelWidthOffset;\n"
                + "uniform float texelHeightOffset;\n"
                + "varying vec2 blurCoordinates[5];\n"
                + "void main() {\n"
                + "    gl_Position = position;\n"
                + "    vec2 step = vec2(texelWidthOffset, texelHeightOffset);\n"
                + "    for (int i = 0; i < 5; i++) {\n"
                + "        blurCoordinates[i] = inputTextureCoordinate.xy + step * float(i - 2);\n"
                + "    }\n"
                + "}";
        /**
         * The centre weight of 0.3 and four neighbours at 0.175 add up to 1.0. Each weight is
         * scaled by 1 - min(colour distance * factor, 1), so with a factor of 8 a neighbour at an
         * RGB distance of 0.125 or more drops out. The centre is at distance 0 and always keeps
         * 0.3, so weightSum is never zero.
         */
        private static final String FRAGMENT_SHADER = ""
                + "precision mediump float;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform float distanceNormalizationFactor;\n"
                + "uniform float gamaVal;\n"
                + "varying vec2 blurCoordinates[5];\n"
                + "void main() {\n"
                + "    vec4 central = texture2D(inputImageTexture, blurCoordinates[2]);\n"
                + "    vec3 sum = vec3(0.0);\n"
                + "    float weightSum = 0.0;\n"
                + "    for (int i = 0; i < 5; i++) {\n"
                + "        vec3 color = texture2D(inputImageTexture, blurCoordinates[i]).rgb;\n"
                + "        float weight = (1.0 - min(distance(central.rgb, color) * distanceNormalizationFactor, 1.0))\n"
                + "                * (i == 2 ? 0.3 : 0.175);\n"
                + "        sum += color * weight;\n"
                + "        weightSum += weight;\n"
                + "    }\n"
                + "    gl_FragColor = vec4(pow(sum / weightSum, vec3(gamaVal)), central.a);\n"
                + "}";

        public SimpleBeautyFilter() {
            // The same shader pair runs in both passes.
            super(VERTEX_SHADER, FRAGMENT_SHADER, VERTEX_SHADER, FRAGMENT_SHADER);
        }

        /**
         * 0 is the lightest touch, 100 the strongest.
         */
        public void setLevel(int percentage) {
            // Both values move linearly: 0 gives (8.0, 1.0), 50 gives (5.0, 0.9) and 100 gives
            // (2.0, 0.8). Input outside 0 to 100 is not clamped and continues the same lines; for
            // example, 120 gives (0.8, 0.76).
            resetTexelFactor(8.0f - 6.0f * percentage / 100f, 1.0f - 0.2f * percentage / 100f);
        }
    }

    /**
     * Changes the strength of a filter that has one; does nothing for the others.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter mFilter;

        public FilterAdjuster(GPUImageFilter filter) {
            mFilter = filter;
        }

        public void adjust(int percentage) {
            // Any other filter, null included, is ignored without an error.
            if (mFilter instanceof SimpleBeautyFilter) {
                ((SimpleBeautyFilter) mFilter).setLevel(percentage);
            }
        }
    }
}
