/*
 * Builds MediaFormatStrategy instances with fixed output settings for MediaTranscoder, and the
 * input format is not consulted.
 */
package com.zalsaza.mediacodec.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class MediaFormatStrategyPresets {

    /**
     * AVC at the given size and frame rate, about 0.2 bits a pixel, a key frame every second.
     */
    public static MediaFormatStrategy createAndroidCustomFormatStrategy(final double frameRate,
            final int width, final int height) {
        return new MediaFormatStrategy() {
            @Override
            public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
                // A fractional rate is rounded, so 29.97 becomes 30.
                int fps = (int) Math.round(frameRate);
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                // For 1280x720 at 30 fps: 0.2 * 921,600 * 30 = 5,529,600 bits per second.
                format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (0.2 * width * height * fps));
                format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                return format;
            }
        };
    }
}
