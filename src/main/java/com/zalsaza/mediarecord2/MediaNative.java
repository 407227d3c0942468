/*
 * Loads the native media libraries once, when the class is first used, and exposes native entry
 * points for command-line processing and for a recorder context addressed by a long handle. Each
 * instance raises a static reference count. The first instance attaches the shared EventHandler
 * singleton to native code, and the last release detaches it. A Handler passed in is registered
 * with that singleton and removed again in release. The int constants are the event and command
 * codes exchanged with native code.
 */
package com.zalsaza.mediarecord2;

import android.os.Handler;

import com.zalsaza.common.CPUMemUtils;
import com.zalsaza.mrlog.MRLog;

public class MediaNative {

    /**
     * Lock for ref_count: init and uninit hold it so that attach and detach happen only when the
     * count crosses between zero and one.
     */
    private static String sync = "";
	private static int ref_count = 0;

    /**
     * Generic event codes are small values, while each operation's events sit in their own
     * thousand range: snapshot 1000s, concat 2000s, recording 3000s, filter 4000s, transcode
     * 5000s.
     */
    public static final int libffmpeg_event_log = 1;
    public static final int libffmpeg_event_done = 0;
    public static final int libffmpeg_event_error = -1;

    public static final int libffmpeg_event_snapshot_single_progress = 1000;
    public static final int libffmpeg_event_snapshot_multiple_progress = 1001;

    public static final int libffmpeg_event_video_concat_progress = 2000;

    public static final int libffmpeg_event_filter_progress = 4000;

    public static final int libffmpeg_event_transcode_progress = 5000;

    public static final int libffmpeg_event_media_record_error    = 3000;
    public static final int libffmpeg_event_media_record_stopped  = 3001;
    public static final int libffmpeg_event_media_record_statistics  = 3002;

    /**
     * Command codes passed as the cmd argument of media_process; MediaSnapshot uses the single and
     * multiple snapshot codes.
     */
    public static final int libffmpeg_cmd_none               = 0;
    public static final int libffmpeg_cmd_snapshot_single    = 1;
    public static final int libffmpeg_cmd_snapshot_multiple  = 2;
    public static final int libffmpeg_cmd_video_concat       = 3;
    public static final int libffmpeg_cmd_probe              = 4;
    public static final int libffmpeg_cmd_filter             = 5;
    public static final int libffmpeg_cmd_transcode          = 6;
    public static final int libffmpeg_cmd_export             = 7;

    public static final int VIDEO_CROP_TYPE_UP_LEFT = 0;
    public static final int VIDEO_CROP_TYPE_MIDDLE  = 1;

    private Handler mEventHandler = null;
    
    public MediaNative() {
        init();
    }
    
    public MediaNative(Handler handler) {
        init();
        mEventHandler = handler;
        if(mEventHandler != null)
            EventHandler.getInstance().addHandler(mEventHandler);
    }

    public void setHandler(Handler handler) {
        mEventHandler = handler;
        if(mEventHandler != null)
            EventHandler.getInstance().addHandler(mEventHandler);
    }
    
    /**
     * Removes only this instance's handler; the singleton stays attached to native code while
     * other instances are alive.
     */
    public void release() {
        if (mEventHandler != null)
            EventHandler.getInstance().removeHandler(mEventHandler);
        uninit();
    }

    static {
		// Catching UnsatisfiedLinkError lets the class finish loading when a library is missing;
		// any later native call then throws UnsatisfiedLinkError instead.
		try
		{

			System.loadLibrary("mp3lame");
			System.loadLibrary("yuv");

			/**
			  * 0x100 为neon特性位；不支持neon时只打印警告，仍然加载neon lib
			  */
			if ((CPUMemUtils.getCPUInfo().mCPUFeature & CPUMemUtils.CPU_FEATURE_NEON) > 0) {
				System.loadLibrary("ffmpeg-neon");
				System.loadLibrary("ycmedia");
			} else {
				MRLog.warn("MediaNative","non neon cpu!");
				System.loadLibrary("ffmpeg-neon");
				System.loadLibrary("ycmedia");
			}

		} catch (UnsatisfiedLinkError e) {
			MRLog.error("MediaNative","load so fail");
            e.printStackTrace();
		}
    }

    /**
     * Called from both constructors, so native code already holds the singleton before an instance
     * can issue a command.
     */
    protected void init() {
        synchronized(sync)
		{
			if (ref_count == 0)
			{
				attach_event_handler(EventHandler.getInstance());
			}
			ref_count++;
		}
    }

    protected void uninit() {
        synchronized(sync)
		{
			ref_count--;
			if (ref_count <= 0)
			{
				detach_event_handler();
			}
		}
    }

    protected native void attach_event_handler(EventHandler handler);

    protected native void detach_event_handler();

    protected native void cancel_media_process();

    /**
     * Returns the outcome as a string; MediaSnapshot parses it with Integer.parseInt and treats 0
     * as success.
     */
    protected native String media_process(int cmd, String cmdline);

    /**
     * MediaSnapshot passes its output pattern, such as dir/%5d.jpg, with a frame number to rebuild
     * one frame's file name.
     */
    protected native String get_frame_filename(String format, int frame_num);

	protected native long media_recorder_create_ctx();

	protected native void media_recorder_destroy_ctx(long handle);

	protected native int media_recorder_get_params(long handle, Parameters params);

	protected native int media_recorder_set_params(long handle, Parameters params);

	protected native int media_recorder_start(long handle);

	protected native int media_recorder_stop(long handle, int force);

	protected native int media_recorder_receive_audio_data(long handle, byte[] data, int len, long timestamp);

	protected native int media_recorder_receive_video_data(long handle, byte[] data, int len, long timestamp);

    protected native int media_recorder_receive_video_data2(long handle, byte[] data, int len, long timestamp);

	/**
	 * Inner and non-static, so it can only be created through a MediaNative instance, as
	 * MediaRecord.getParameters does; the get and set calls exchange settings through its fields.
	 */
	public class Parameters {
		public boolean enable_audio;
		public boolean enable_video;
		public String  filename;
		public int     video_width;
		public int     video_height;
		public int     video_rotate_angle;
		public int     video_crop_type;
		public int     video_bitrate;
		public int     video_crf;
		public int     video_frame_rate;
		public int     video_gop_size;
		public int     surface_rotation;
		public int     src_video_width;
		public int     src_video_height;

		public int     audio_sample_rate;
		public int     audio_format;
		public int     audio_channels;
		public int     audio_bitrate;
		public int     audio_frame_samples;
		public int     src_audio_sample_rate;
		public int     src_audio_channels;

		public String[] metadata_keys;
		public String[] metadata_values;
	}
}
