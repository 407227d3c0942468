/*
 * Holds probe results. Fields not filled in keep null or 0, and MediaBase's helpers read
 * total_frame, video_duration and audio_duration from it.
 */
package com.zalsaza.mediarecord2;

/**
 * @ClassName: MediaInfo
 * @Description: 媒体信息
 */

public class MediaInfo {
    public String filename = null;
    public String format_name = null;
    public String creation_time = null;

    public int nb_streams = 0;
    public double duration = 0;
    public long size = 0;
    public long bit_rate = 0;
    public String comment = null;

    public String v_codec_name = null;
    public int width = 0;
    public int height = 0;
    public double frame_rate = 0;
    public int total_frame = 0;
    public double v_rotate = 0;
    public double video_duration = 0;

    public String audio_codec_name = null;
    public double audio_duration = 0;
}
