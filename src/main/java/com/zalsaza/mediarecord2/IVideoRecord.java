/*
 * Defines the common contract for camera video recorders, with getVideoRecordVersion returning
 * VIDEO_RECORD_VER_10 or VIDEO_RECORD_VER_20 to tell implementations apart. It also holds shared
 * constants: focus and zoom event codes, focus modes, camera identifiers and frame-rate limits.
 * Several setup and control calls declare VideoRecordException.
 */
package com.zalsaza.mediarecord2;

import android.hardware.Camera;

import com.zalsaza.mediarecord.AudioRecordRaw;
import com.zalsaza.mediarecord.MediaRecordOnInfoError;
import com.zalsaza.mediarecord.VideoRecordOnDraw;
import com.zalsaza.mediarecord.VideoRecordOnTouch;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * @ClassName: IVideoRecord
 * @Description: 视频录制接口
 */

public interface IVideoRecord {
	//不同版本的视频录制，实现代码并不相同，提供此接口为了加以区分
	int VIDEO_RECORD_VER_10 = 1;//普通视频录制ver1.0
	int VIDEO_RECORD_VER_20 = 2;//改进为滤镜视频录制优化的ver2.0

	void setOnVideoRecordTouchListener(VideoRecordOnTouch videoRecordOnTouchListener);

	void setFilter(GPUImageFilter mFilter);

	void setRecordingPaused(boolean bPaused);

	void setRecordOutputFile(String outputFile);

	void setRecordAudio(boolean enable, int channels, int sampleRate, int audioBitRate);

	void enableAudioWhileRecording(boolean enable);

	void setAudioRawDataListener(AudioRecordRaw.AudioRecordRawOnData audioRawDataListener);

	void setRecordVideo(int mpeg4Version, int vbv_size, int keyFrameInterval, int fps) throws VideoRecordException;

	void enableVideoWhileRecording(boolean enable) throws VideoRecordException;

	void enableTouchFocus(boolean enable);

	void setPreviewSize(int width, int height) throws VideoRecordException;

	/**
	 * Focus and zoom message codes. The five values are distinct, so they can share one message
	 * switch.
	 */
	int FOCUS_EVENT = 0x90;
	int ZOOM_EVENT = 0x91;
	int FOCUS_EVENT_DONE = 0x89;
	int ZOOM_IN = 0xa0;
	int ZOOM_OUT = 0xa1;

	void enableZoom(boolean enable);

	@Deprecated
	void useMiddlePart();

	@Deprecated
    void setVideoRecordOnDrawListener(VideoRecordOnDraw videoRecordOnDrawListener);

	void setVideoRecordOnDataListener(VideoRecordOnData videorecordOnDataListener);

	String getRecordOutputFile();

	void onResume() throws VideoRecordException;

	void switchCamera(int cameraID) throws VideoRecordException;

	int getCurCamera();

	void enableTorch(boolean enable);//是否开启闪光灯

	void setCameraParameters(Camera.Parameters cameraParams);

	Camera.Parameters getCameraParameters();

	void startRecord() throws VideoRecordException;

	/**
	 * Two stop variants exist. Both return a boolean and may throw VideoRecordException.
	 */
	boolean stopRecord(boolean bSyncStop, boolean bGIfPath) throws VideoRecordException;

	boolean stopRecord() throws VideoRecordException;

	void releaseAll();

	void setOnInfoErrorListener(MediaRecordOnInfoError listerner);

	int getVideoRecordVersion();

	int getPreviewWidth();

	int getPreviewHeight();

	boolean getRecordState();

	boolean getPausedStatus();

	@Deprecated
    boolean isUseMiddlePart();

	double GetOutputVideoAspectRatio();

	void setMinRecordTime(long ms);

	long getMinRecordTime();

	/**
	 * Numeric focus-mode codes, while changeFocusMode itself takes a String.
	 */
	int FOCUS_MODE_AUTO = 0;
	int FOCUS_MODE_CONTINUOUS_VIDEO = 1;

	void changeFocusMode(String focusMode);

	/**
	 * Camera identifiers: back is 0 and front is 1.
	 */
	int FRONT_CAMERA = 1;
	int BACK_CAMERA = 0;

	/**
	 * Frame-rate limits of 1 and 30 frames per second.
	 */
	int MIN_FRAME_RATE = 1;
	int MAX_FRAME_RATE = 30;
}
