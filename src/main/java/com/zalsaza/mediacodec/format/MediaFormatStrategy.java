package com.zalsaza.mediacodec.format;

import android.media.MediaFormat;

/**
 * Decides the output video format for an input video format. Audio is kept as it is.
 */
public interface MediaFormatStrategy {
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);
}
