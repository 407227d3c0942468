/*
 * Runs camera preview and video-and-audio recording for a GL surface view. The constructor picks
 * either a GLEffect pipeline (rendering on, API 12 or later and GL ES 3) or a GPUImage renderer,
 * opens the camera and starts a raw audio thread. Preview frames from the active pipeline and
 * audio buffers from AudioRecordRaw go into reused packets, stamped in milliseconds since
 * record_start_time. They are pushed into a MediaRecord only while isRecording is set and isPaused
 * is clear. startRecord builds a fresh recorder through prepareRecorder; stopRecord either stops
 * and releases it at once or stops it asynchronously and lets MyHandler's events release it
 * through mrListener. Touches on the view drive tap-to-focus and double-tap zoom, and size or
 * camera changes reopen the camera through setUpCamera.
 */
package com.zalsaza.mediarecord2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;

import com.evterex.gleffect.GLEffect;
import com.evterex.gleffect.effect.Effect;
import com.zalsaza.mediarecord.AudioRecordRaw;
import com.zalsaza.mediarecord.MediaRecordOnInfoError;
import com.zalsaza.mediarecord.VideoRecordOnDraw;
import com.zalsaza.mediarecord.VideoRecordOnTouch;
import com.zalsaza.mrlog.MRLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OnPreviewFrameListener;
import jp.co.cyberagent.android.gpuimage.sample.utils.CameraHelper;

public class VideoRecord3  implements IVideoRecord{
	private Context mContext = null;
	private VideoGLSurfaceView mView = null;
	private GLEffect glEffect = null;
	private GPUImage mGPUImage = null;
	/**
	 * Starts as the back-facing id. Every setUpCamera call, the orientation lookup and the focus
	 * matrix read it, so it must be updated before the camera is reopened.
	 */
	private int mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	private Camera mCameraInstance;
	/**
	 * Applied in setUpCamera only when the open camera supports it; changeFocusMode and the saved
	 * "foucs_mode" key are the only other writers.
	 */
	private String mFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;

	/**
	 * Both matrices are rebuilt on every focus touch from the current view size and display
	 * orientation; preview_to_camera_matrix is the inverse of the other one.
	 */
	private Matrix camera_to_preview_matrix = new Matrix();
	private Matrix preview_to_camera_matrix = new Matrix();
	/**
	 * Half the side of the focus square in camera units, so each focus area is 100 by 100 out of
	 * the 2000-unit range.
	 */
	private int focus_size = 50;

	/**
	 * mTouchFocus gates touchFocus and mEnableZoom gates touchZoom. mZoomStatus is true after a
	 * double tap zoomed to the maximum and flips on each double tap that throws no exception.
	 */
	private boolean  mTouchFocus = true;
	private boolean  mEnableZoom = true;
	private boolean  mZoomStatus = false;

	private VideoRecordOnTouch onVideoRecordTouchListener = null;
	private VideoRecordOnDraw onVideoRecordDrawListener = null;
	private VideoRecordOnData onVideoRecordOnDataListener = null;

	/**
	 * Created fresh by prepareRecorder for each startRecord; null before the first recording and
	 * after any releaseRecorder.
	 */
	private MediaRecord mMediaRecorder = null;
	/**
	 * isRecording is set only after the recorder starts successfully, and it is the flag every
	 * frame and audio callback checks before pushing data.
	 */
	private boolean isRecording = false;
	private boolean isPaused = false;
	/**
	 * Base time for every packet pts. minimum_record_time is the number of ms after the start
	 * during which a stop request is ignored.
	 */
	private long record_start_time;
	private long minimum_record_time = 200;

	/**
	 * When null, prepareRecorder fills in a generated path and keeps it, so later recordings use
	 * the same path until setRecordOutputFile changes it.
	 */
	private String mOutputFile = null;
	private boolean mEnableAudio = true;
    /**
     * One packet of each kind is reused for every call; its fields are overwritten just before
     * each record call.
     */
    private AudioPacket mAudioPacket = new AudioPacket();
    private VideoPacket mVideoPacket = new VideoPacket();

    /**
     * Output size in pixels. setUpCamera passes it to the preview size search, swapping the two
     * values when the display orientation is 90 or 270.
     */
    private int mOutputWidth = 480;
    private int mOutputHeight = 640;
    private int mVideoBitrate = 600000; // 600kbps
    private int mVideoFrameRate = 30; // fps
    /**
     * Snapped to 0, 90, 180 or 270 by the orientation listener and read only when prepareRecorder
     * builds the recorder parameters.
     */
    private int mSurfaceRotation = 0;
    private OrientationEventListener mOrientationListener;

    /**
     * Encoder audio settings; the source channel count and sample rate come from the live
     * AudioRecordRaw instead.
     */
    private int mAudioBitrate = 64000; // 64kbps
    private int mAudioChannels = 1;
    private int mAudioSampleRate = 44100;
    private AudioRecordRaw mAudio = null;
	private AudioRecordRaw.AudioRecordRawOnData mAudioDataListener = null;
	private MediaRecordOnInfoError onInfoErrorListener = null;

	/**
	 * Receives the codes produced by MyHandler. On 2 (stopped) and 3 (stop error), the recorder is
	 * released before the outside listener is told, so mMediaRecorder is already null when the
	 * listener runs, unless a new recording has started; that one keeps its recorder.
	 */
	private MediaRecordOnInfoError mrListener = new MediaRecordOnInfoError() {
        @Override
        public void onInfoError(int what, String msg) {
        	switch (what) {
        	case 2: //MR_MSG_STOPPED
        		if (!isRecording) releaseRecorder();
        		MRLog.debug(this, "MR_MSG_STOPPED send");
        		break;
        	case 3: //MR_MSG_STOP_ERROR
        		if (!isRecording) releaseRecorder();
        		MRLog.debug(this, "MR_MSG_STOP_ERROR send");
        		break;
        	default:
        		break;
        	}

        	if (onInfoErrorListener != null) {
        		onInfoErrorListener.onInfoError(what, msg);
        	}
        }
    };

    /**
     * Camera errors arrive here. Only error 100 releases and reopens the camera, and a failed
     * reopen is only logged.
     */
    private Camera.ErrorCallback camera_cb = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera c) {
        	MRLog.error(this, "error: " + error);

        	if (error == 100) { // camera server died: reopen the camera
        		releaseCamera();
        		try {
        			setUpCamera(mCurrentCameraId);
        		} catch (Exception e) {
        			MRLog.error(this, "camera restart fail");
        		}
        		MRLog.debug(this, "camera restart");
        	}

        	// The outer listener receives code 100 for every camera error, not only the one that
        	// triggers the reopen.
        	if (onInfoErrorListener != null) {
        		onInfoErrorListener.onInfoError(100, null);
        	}
        }
    };

    /**
     * Longest gap, in ms, between the first tap's up event and the second tap's down event for a
     * double tap.
     */
    private final int DOUBLE_TAP_TIMEOUT = 200; // msec

    /**
     * Private copies from MotionEvent.obtain, because the framework reuses the event object it
     * passes in; each copy is recycled before it is replaced.
     */
    private MotionEvent mPreviousUpEvent;
    private MotionEvent mCurrentDownEvent;

    /**
     * Used as the preview size request only when mAutoPreviewSize is false, which setPreviewSize
     * sets.
     */
    private int mExpectedPreviewHeight = 1280;
    private int mExpectedPreviewWidth = 720;
    private boolean mEnableAutoPreviewSize;
    private boolean mAutoPreviewSize = true;
    /**
     * Optional key-value pairs restored from the bundle and written into the output file's
     * metadata by prepareRecorder.
     */
    private HashMap<String, String> mMetadataMap = null;
    long last = System.currentTimeMillis();
    boolean flag = true;

	/**
	 * Builds the render pipeline, restores saved settings, installs the orientation and touch
	 * listeners, then opens the camera and starts audio; camera setup failures surface as
	 * VideoRecordException.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public VideoRecord3(Context context, VideoGLSurfaceView view,
						Bundle savedInstanceState) throws VideoRecordException {

		mContext = context;
		mView = view;
		// Java runs field initializers before the constructor body, so mIsRender is already true
		// here even though it is declared further down; mIsSupportEffect must be computed before
		// the pipeline choice.
		mIsSupportEffect = isSupportEffect();
		if (mIsRender && mIsSupportEffect) {
			glEffect = new GLEffect(mView);
		} else {
			mGPUImage = new GPUImage(mContext);
			mGPUImage.setGLSurfaceView(mView);
		}
		mCameraHelper = new CameraHelper(mContext);

		// Absent keys keep the field defaults, except cameraId and foucs_mode, which default to 0.
		if (null != savedInstanceState) {
			MRLog.debug(this, "have savedInstanceState");
			mCurrentCameraId = savedInstanceState.getInt("cameraId", 0);
			MRLog.debug(this, "found cameraId: " + mCurrentCameraId);

            // Any saved id other than the front or back constant falls back to the back camera.
            if (mCurrentCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT
                    && mCurrentCameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
                MRLog.warn(this, "cameraId not valid for " + Camera.getNumberOfCameras()
                        + " cameras!");
                MRLog.warn(this, "use CameraInfo.CAMERA_FACING_BACK instead");
                mCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }

			mVideoBitrate = savedInstanceState.getInt("video_bitrate",
					mVideoBitrate);
			mVideoFrameRate = savedInstanceState.getInt("frame_rate",
					mVideoFrameRate);
			mOutputHeight = savedInstanceState.getInt("video_height",
					mOutputHeight);
			mOutputWidth = savedInstanceState.getInt("video_width",
					mOutputWidth);
			mExpectedPreviewWidth = savedInstanceState.getInt("video_preview_width", mExpectedPreviewWidth);
			mExpectedPreviewHeight = savedInstanceState.getInt("video_preview_height", mExpectedPreviewHeight);
			int foucsMode = savedInstanceState.getInt("foucs_mode", 0);
			// A saved value of 1 selects continuous-video focus; every other value, including the
			// missing-key default 0, selects auto.
			mFocusMode = (foucsMode == 1) ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO: Camera.Parameters.FOCUS_MODE_AUTO;
			mAutoPreviewSize = savedInstanceState.getBoolean("auto_preview_size", mAutoPreviewSize);

			// Unchecked cast of the serialized map; it stays null when the key is absent, and
			// prepareRecorder then writes no metadata.
			mMetadataMap = (HashMap<String, String>) savedInstanceState.getSerializable("metadata_hashmap");
		}

		// Each range is snapped to the nearest quarter turn, for example 100 degrees gives 90 and
		// 320 gives 0. An unknown orientation (-1) matches no branch, so the last value stays.
		mOrientationListener = new OrientationEventListener(mContext) {
			public void onOrientationChanged(int rotation) {
				if (rotation >= 0 && rotation < 45 || rotation >= 315) {
					mSurfaceRotation = 0;
				} else if (rotation >= 45 && rotation < 135) {
					mSurfaceRotation = 90;
				} else if (rotation >= 135 && rotation < 225) {
					mSurfaceRotation = 180;
				} else if (rotation >= 225 && rotation < 315) {
					mSurfaceRotation = 270;
				}
			}
		};
		mOrientationListener.enable();

		// A down event is tested against the previous tap for a double tap, and each up event
		// triggers focus, so the two taps of a double tap also refocus. Returning true consumes
		// every event.
		view.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mPreviousUpEvent != null && mCurrentDownEvent != null &&
							isConsideredDoubleTap(mCurrentDownEvent, mPreviousUpEvent, event)) {
						touchZoom(event.getX(), event.getY());
					}
					if (mCurrentDownEvent != null) {
						mCurrentDownEvent.recycle();
					}
					mCurrentDownEvent = MotionEvent.obtain(event);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mPreviousUpEvent != null) {
	                    mPreviousUpEvent.recycle();
	                }
			        mPreviousUpEvent = MotionEvent.obtain(event);
			        touchFocus(event);
				}
				return true;
			}
		});

        // isInitCamera is false at this point, so construction always opens the camera and starts
        // audio.
        if (!isInitCamera) {
            initCamera();
            isInitCamera = true;
        }
	}

    /**
     * Reopens the camera and audio only when releaseCamera has cleared isInitCamera, as releaseAll
     * does; otherwise it only re-enables orientation tracking.
     */
    @Override
    public void onResume() throws VideoRecordException  {
            mOrientationListener.enable();
            if (!isInitCamera) {
                initCamera();
                isInitCamera = true;
            }
    }

	/**
	 * Audio starts only after the camera opens; a setup failure is rethrown as
	 * VideoRecordException before init_audio runs.
	 */
	private void initCamera() throws VideoRecordException{
		try {
			setUpCamera(mCurrentCameraId);
		} catch (Exception e) {
			throw new VideoRecordException(e.getMessage());
		}

		init_audio();
	}
	
    /**
     * GLEffect mode needs both API level 12 or higher and a GL ES 3 result from getGLVersion.
     */
    public boolean isSupportEffect() {
		return  (Build.VERSION.SDK_INT >= 12 && isGLES30());
	}

    /**
     * Frames from the GLEffect pipeline are always requested. They are recorded only while a
     * recorder exists, isRecording is set and recording is not paused, and pts is in ms since
     * record_start_time. The single mVideoPacket is reused for every frame.
     */
    private GLEffect.OnDataReceiveListener mOnDataReceiveListener = new GLEffect.OnDataReceiveListener() {
        @Override
        public boolean onIfNeedData() {
            return true;
        }

        @Override
        public void onDataRead(byte[] frameData, int width, int height) {
            if (mMediaRecorder != null && isRecording && !isPaused) {
                mVideoPacket.data = frameData;
                mVideoPacket.size = frameData.length;
                mVideoPacket.pts = System.currentTimeMillis()
                        - record_start_time;

                mMediaRecorder.record_video_data2(mVideoPacket);
                MRLog.debug("setUpCamera", "frameData: " + frameData.length);
            }

            // The data listener receives every frame, whether or not a recording is running.
            if (onVideoRecordOnDataListener != null) {
                onVideoRecordOnDataListener.onVideoData(frameData);
            }

        }
    };
    /**
     * Used only in GPUImage mode. prepareRecorder attaches it and stopRecord detaches it, and it
     * applies the same recording gate as the GLEffect path.
     */
    private OnPreviewFrameListener mOnPreviewFrameListener = new OnPreviewFrameListener() {

        @Override
        public void onPreviewFrame(byte[] data, int width, int height) {
            if (mMediaRecorder != null && isRecording && !isPaused) {
                mVideoPacket.data = data;
                mVideoPacket.size = data.length;
                mVideoPacket.pts = System.currentTimeMillis()
                        - record_start_time;

                mMediaRecorder.record_video_data2(mVideoPacket);
            }

            if (onVideoRecordOnDataListener != null) {
                onVideoRecordOnDataListener.onVideoData(data);
            }

        }
    };

    /**
     * Returns false when no camera is open, which also keeps changeFocusMode from touching a null
     * camera.
     */
    private boolean isCameraFocusModeSupported(String mode) {
		boolean ret = false;
		if (mCameraInstance != null) {
			Camera.Parameters param = mCameraInstance.getParameters();
			List<String> focus = param.getSupportedFocusModes();
			ret = focus.contains(mode);
		}
    	return ret;
    }

	/**
	 * The old camera is released and the GPUImage image cleared before the new id is opened. The
	 * id is stored first, so getCurCamera reports it even when opening fails.
	 */
	@Override
    public void switchCamera(int camera_id) throws VideoRecordException {
		releaseCamera();

		if (mGPUImage != null)
			mGPUImage.deleteImage();
		mCurrentCameraId = camera_id;
		try {
			setUpCamera(mCurrentCameraId);
		} catch (Exception e) {
			MRLog.error(this, e);
			throw new VideoRecordException(e.getMessage());
		}
	}

	/**
	 * prepareRecorder throws if the view has no size yet. record_start_time is taken after a
	 * successful start and isRecording is set last, so no packet reaches the recorder before it
	 * runs and the first pts is near zero.
	 */
	@Override
    public void startRecord() throws VideoRecordException {
		if (isRecording) {
			MRLog.warn(this, "record has been started!");
		} else {
			MRLog.debug(this, "start call");
			isPaused = false;
			prepareRecorder();
			int ret = mMediaRecorder.start();
			if (ret < 0) {
				releaseRecorder();
				throw new VideoRecordException("Mediarecord start fail");
			}
			record_start_time = System.currentTimeMillis();
			isRecording = true;
		}
	}

	@Override
    public boolean stopRecord() throws VideoRecordException{
		return stopRecord(false, false);
	}

	/**
	 * Returns true when the stop call reports a value of 0 or more. It returns false when nothing
	 * is recording or when the stop comes too early: with the default 200 ms, a stop at 150 ms is
	 * ignored and recording continues.
	 */
	@Override
    public boolean stopRecord(boolean sync, boolean force) throws VideoRecordException {
		boolean ret = false;

		if (!isRecording) {
			MRLog.debug(this, "record has been stopped!");
		} else {
			MRLog.debug(this, "stop call, sync:" + sync + " force:" + force);
			if (mMediaRecorder != null && isRecording == true) {
				long cur_time = System.currentTimeMillis();
				if ((cur_time - record_start_time) < minimum_record_time) {
					MRLog.warn(this, "presses to stop too quickly, ignore!");
				} else {
					// The GPUImage frame listener is removed and isRecording cleared before the
					// stop call, so frame and audio callbacks stop pushing packets first.
					if (mGPUImage != null)
						mGPUImage.setOnPreviewFrameListener(null);
					isRecording = false;
					// A sync stop releases the recorder here. An async stop leaves it alive until
					// the handler reports event 3001 or 3000, when mrListener releases it, or until
					// the next start releases it.
					if (sync) {
						// A sync stop releases the recorder whatever the result and throws only
						// after the release when the result is negative.
						int rlt = mMediaRecorder.stop2(force ? 1 : 0);
						releaseRecorder();
						isRecording = false;
	
						if (rlt >= 0)
							ret = true;
						else {
							MRLog.error(this, "MediaRecorder sync stop error");
							throw new VideoRecordException("MediaRecorder sync stop error");
						}
					} else {
						int r = mMediaRecorder.stop(force ? 1 : 0);
						if (r >= 0) ret = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Reports only the isRecording flag; a paused recording still reads true.
	 */
	@Override
    public boolean getRecordState(){
		return isRecording;
	}

	/**
	 * Returns null when no camera is open.
	 */
	@Override
    public Camera.Parameters getCameraParameters(){
		return mCameraInstance != null ? mCameraInstance.getParameters() : null;
	}

	/**
	 * Every parameter change in this class goes through here, so a rejected set is only logged and
	 * never reaches the caller.
	 */
	@Override
    public void setCameraParameters(Camera.Parameters parameters) {
		if (mCameraInstance == null) {
			MRLog.debug(this, "camera not opened!");
		} else {
			try {
				mCameraInstance.setParameters(parameters);
			} catch (RuntimeException e) {
				MRLog.error(this, "failed to set parameters: " + e.getMessage());
			}
		}
	}

	public static boolean isCameraSupported(int cameraId) {
		return CameraHelper.isCameraSupported(cameraId);
	}

	@Override
    public int getCurCamera() {
		return mCurrentCameraId;
	}

	/**
	 * Torch mode is used for on and off mode for off, and both go through setCameraParameters;
	 * nothing happens without an open camera.
	 */
	@Override
    public void enableTorch(boolean enable) {
		if (mCameraInstance != null) {
			MRLog.debug(this, "enable: " + enable);
			Camera.Parameters param = mCameraInstance.getParameters();
			param.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH
					: Camera.Parameters.FLASH_MODE_OFF);
			setCameraParameters(param);
		}
	}

	@Override
    public void enableTouchFocus(boolean enable){
		mTouchFocus = enable;
	}

	@Override
    public void enableZoom(boolean enable){
		mEnableZoom = enable;
	}

	/**
	 * These are the view's pixel sizes, the same values prepareRecorder uses as the source frame
	 * size, not the camera preview size.
	 */
	@Override
    public int getPreviewWidth(){
		return mView.getWidth();
	}
	
	@Override
    public int getPreviewHeight(){
		return mView.getHeight();
	}

	@Override
    public void setRecordOutputFile(String file_name) {
		mOutputFile = file_name;
	}

	@Override
    public String getRecordOutputFile(){
		return mOutputFile;
	}

	@Override
    public void setOnInfoErrorListener(MediaRecordOnInfoError info_error) {
		onInfoErrorListener = info_error;
	}

	@Override
    public void setOnVideoRecordTouchListener(VideoRecordOnTouch touch){
		onVideoRecordTouchListener = touch;
	}
	
	@Override
	public void setAudioRawDataListener(AudioRecordRaw.AudioRecordRawOnData listener) {
		mAudioDataListener = listener;
	}
	
	@Override
    public void setVideoRecordOnDrawListener(VideoRecordOnDraw draw){
		onVideoRecordDrawListener = draw;
		if (mView != null) {
            mView.setVideoRecordOnDraw(draw);
		}
	}

    @Override
    public void setVideoRecordOnDataListener(VideoRecordOnData data){
        onVideoRecordOnDataListener = data;
    }

    public void invalidate() {
        if (mView != null) {
            mView.invalidate();
        }
    }
	
	/**
	 * The camera is reopened only when the output size changes, because setUpCamera picks the
	 * preview size from it. Frame rate is clamped to 1 to 30, so 60 becomes 30 and 0 becomes 1.
	 * The values apply from the next prepareRecorder.
	 */
	@Override
    public void setRecordVideo(int video_bitrate, int output_width, int output_height, int frame_rate) throws VideoRecordException {
		if (mOutputWidth != output_width || mOutputHeight != output_height) {
			mOutputWidth = output_width;
			mOutputHeight = output_height;

			releaseCamera();
			try {
				setUpCamera(mCurrentCameraId);
			} catch (Exception e) {
				throw new VideoRecordException(e.getMessage());
			}
		}

		mVideoBitrate = video_bitrate;

		if (frame_rate > 30)
			mVideoFrameRate = 30; // max fps now is 30
		else if (frame_rate <= 0)
			mVideoFrameRate = 1;
		else
			mVideoFrameRate = frame_rate;
	}

	/**
	 * Bitrate, channels and rate apply from the next recording, while the enable flag is read by
	 * every audio callback and takes effect at once.
	 */
	@Override
    public void setRecordAudio(boolean enable, int audio_bitrate, int channels, int sample_rate) {
		mEnableAudio = enable;
		mAudioBitrate = audio_bitrate;
		mAudioSampleRate = sample_rate;
		mAudioChannels = channels;
	}

	/**
	 * Has effect only in GPUImage mode; a null filter installs a plain GPUImageFilter.
	 */
	@Override
    public void setFilter(GPUImageFilter filter) {
		if (mGPUImage != null ) {
			if (null == filter) {
				mGPUImage.setFilter(new GPUImageFilter());
			} else {
				mGPUImage.setFilter(filter);
			}
        }
	}

	/**
	 * mIsRender defaults to true; mIsSupportEffect is computed once in the constructor.
	 */
	private boolean mIsRender = true;
	private boolean mIsSupportEffect = false;
	/**
	 * Only GLEffect mode uses effects; a null effect, or GPUImage mode, leaves the current effect
	 * in place.
	 */
	public void setEffect(Effect element) {
		if(null != element && mIsRender && mIsSupportEffect) {
			glEffect.setEffect(element);
		}
	}

	/**
	 * 预览渲染
	 */
	public void setRenderEffect(boolean isRender) {
		// setUpCamera, setEffect and releaseAll read the flag again, but the pipeline object is
		// created only in the constructor.
		this.mIsRender = isRender;
	}
    
    public boolean isGLES30() {
        return getGLVersion() >= 3;
    }
    
    /**
     * Returns 3 when the GL_VERSION string contains "3". With no GL context the string is empty,
     * and the device's reqGlEsVersion decides instead.
     */
    public int getGLVersion() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        String strVersion = GLES20.glGetString(GLES20.GL_VERSION);
        if (TextUtils.isEmpty(strVersion)) {
            // reqGlEsVersion holds the major version in its upper 16 bits, so 0x30000 means GL ES
            // 3.0.
            return info.reqGlEsVersion >= 0x30000 ? 3 : 2;
        } else if (strVersion.contains("3")) {
            return 3;
        }
        return 2;
    }

	/**
	 * Clears isRecording first so callbacks stop pushing, then releases the recorder, camera and
	 * audio. It drops pending handler messages so no late stop event reaches mrListener, stops
	 * orientation tracking and pauses GLEffect. onResume can reopen afterwards because
	 * releaseCamera cleared isInitCamera.
	 */
	@Override
	public void releaseAll() {
		MRLog.debug(this, "releaseAll call");
		isRecording = false;
		releaseRecorder();
		releaseCamera();
		uninit_audio();

		myHandler.removeCallbacksAndMessages(null);
		mOrientationListener.disable();
		if (mIsRender && glEffect != null) {
			glEffect.onPause();
		}
	}

	/**
	 * Opens the camera through setUpCamera when true and releases it when false; the recorder and
	 * recording flags are left alone.
	 */
	@Override
    public void enableVideoWhileRecording(boolean enable) throws VideoRecordException {
		MRLog.debug(this, "video, enable: " + enable);
		if (enable) {
			try {
				setUpCamera(mCurrentCameraId);
			} catch (Exception e) {
				throw new VideoRecordException(
						"enable video fail: " + e.getMessage());
			}
		} else {
			releaseCamera();
		}
	}

	/**
	 * Enabling starts a new audio thread before setting the flag. Disabling clears the flag first,
	 * so audio callbacks stop recording before the thread is interrupted.
	 */
	@Override
	public void enableAudioWhileRecording(boolean enable) {
		MRLog.debug(this, "audio, enable: " + enable);

		if (enable) {
			init_audio();
			mEnableAudio = true;
		} else {
			mEnableAudio = false;
			uninit_audio();
		}
	}

	/**
	 * Paused frames and audio are dropped, but record_start_time is unchanged, so packets after
	 * resuming carry the paused time in their pts.
	 */
	@Override
	public void setRecordingPaused(boolean paused) {
		MRLog.debug(this, "video record paused");
		isPaused = paused;
	}

	@Override
    public boolean getPausedStatus() {
		return isPaused;
	}

	/**
	 * Kept for the interface: always reports false, and useMiddlePart does nothing.
	 */
	@Override
	@Deprecated
	public boolean isUseMiddlePart() { return false; }

	@Override
	@Deprecated
	public void useMiddlePart() { }

	private CameraHelper mCameraHelper;
	/**
	 * Set after initCamera runs; releaseCamera clears it so onResume knows to reopen.
	 */
	private boolean isInitCamera = false;
	/**
	 * Opens the camera with retries, installs the error callback, applies the saved focus mode,
	 * chooses and sets the preview size with NV21 format, then gives the camera to the active
	 * pipeline. Callers always pass mCurrentCameraId, which the orientation and info lookups read
	 * directly.
	 */
	private void setUpCamera(int id) throws Exception {
		long start_tm = System.currentTimeMillis();
		mCameraInstance = getCameraInstance(id);
		mCameraInstance.setErrorCallback(camera_cb);

		Camera.Parameters parameters = mCameraInstance.getParameters();
		String focus_mode = mFocusMode;
		// mCameraInstance was assigned just above, so the support check queries the newly opened
		// camera.
		if (focus_mode != null && isCameraFocusModeSupported(focus_mode)) {
			parameters.setFocusMode(focus_mode);
		}
		MRLog.debug(this, "focus mode: " + focus_mode + " set");

		// mContext is cast to Activity here, so constructing this class with any other Context
		// makes setup throw ClassCastException.
		int orientation = mCameraHelper.getCameraDisplayOrientation((Activity) mContext,
				mCurrentCameraId);

		MRLog.debug(this, "orientation: " + orientation);
		
		List<Camera.Size> preview_sizes =  parameters.getSupportedPreviewSizes();
		Camera.Size best_preview_size;
		// At 90 or 270 the output sizes are passed height first: the default 480x640 output gives
		// a request of 640, 480. In manual mode the expected sizes are also passed height first,
		// giving 1280, 720 by default.
		if (mAutoPreviewSize == true) {
			if (orientation == 90 || orientation == 270) {
				best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, mOutputHeight, mOutputWidth);
			} else {
				best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, mOutputWidth, mOutputHeight);
			}
		} else {
			best_preview_size = CameraHelper.getOptimalPreviewSize(preview_sizes, mExpectedPreviewHeight, mExpectedPreviewWidth);
		}
		MRLog.debug(this, "output:" + mOutputWidth + "*" + mOutputHeight + " best preview size:" + best_preview_size.width + "*" + best_preview_size.height);

		parameters.setPreviewSize(best_preview_size.width, best_preview_size.height);
		parameters.setPreviewFormat(ImageFormat.NV21);
		mCameraInstance.setParameters(parameters);

		CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
		mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
		// True only for the front-facing camera; only the GPUImage path receives it.
		boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

		// In GLEffect mode the data listener is attached before the camera is handed over, so
		// frames from the new surface texture reach the recorder path.
		if (mIsRender && mIsSupportEffect) {
			glEffect.setOnDataReceiveListener(mOnDataReceiveListener);
			glEffect.setUpSurfaceTexture((Activity) mContext, mCameraInstance,
					mCurrentCameraId);
		} else {
			if (mGPUImage != null) {
				mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
			}
		}
	}
	
	/**
	 * Each exception from openCamera counts as one failure and the next attempt follows
	 * immediately. The third failure throws, so there are at most three attempts, while a null
	 * return throws without retrying.
	 */
	private Camera getCameraInstance(int id) throws Exception {
        int cnt = 0;
        while (true) {

            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                MRLog.debug(this, "openCamera fail, cnt: " + cnt);
                cnt++;
                if (cnt > 2)
                    throw new Exception("openCamera fail: " + e.getMessage());
                continue;
            }

            if (c == null) {
                throw new Exception("openCamera fail: return null");
            } else {
                return c;
            }
        }
    }
	
	/**
	 * Clears the preview callback before release and clears isInitCamera; it does nothing when no
	 * camera is open.
	 */
	private void releaseCamera() {
        if (mCameraInstance != null) {
            mCameraInstance.setPreviewCallback(null);
            mCameraInstance.release();
            mCameraInstance = null;
            isInitCamera = false;
        }
    }


	/**
	 * The view size becomes the source frame size and the output size the encoded size. A
	 * zero-sized view throws before the old recorder is touched. The GPUImage frame listener is
	 * attached last, after the parameters are set.
	 */
	private void prepareRecorder() throws VideoRecordException {
		// get size from view
		int src_width = mView.getWidth();
		int src_height = mView.getHeight();

		if (src_width == 0 || src_height == 0) {
			throw new VideoRecordException("source wxh is zero");
		}

		MRLog.debug(this, "src wxh: " + src_width + "x" + src_height);
		// A recorder still stopping is released first; its release waits for the stop.
		releaseRecorder();
		mMediaRecorder = new MediaRecord(myHandler);
		MediaNative.Parameters params = mMediaRecorder.getParameters();

		if (mOutputFile == null) {
			mOutputFile = CameraHelper
					.getOutputMediaFile(2) // video
					.toString();
		}
		params.filename = mOutputFile;
		// The rotation angle is fixed at 0, and the device orientation reaches the recorder only
		// through surface_rotation.
		params.video_rotate_angle = 0;
		params.video_frame_rate = mVideoFrameRate;
		params.video_bitrate = mVideoBitrate;
		params.src_video_height = src_height;
		params.src_video_width = src_width;
		params.video_height = mOutputHeight;
		params.video_width = mOutputWidth;
		params.audio_format = AudioRecord.AUDIO_FORMAT_AAC;
		params.audio_bitrate = mAudioBitrate;
		params.audio_channels = mAudioChannels;
		params.audio_sample_rate = mAudioSampleRate;
		// The source audio settings come from the running AudioRecordRaw; with audio off they keep
		// whatever getParameters returned.
		if (mAudio != null) {
			params.src_audio_channels = mAudio.getChannels();
			params.src_audio_sample_rate = mAudio.getSampleRate();
		}
		params.surface_rotation = mSurfaceRotation;

		// metadata
		if (mMetadataMap != null && mMetadataMap.size() > 0) {
			String[] metadata_keys = new String[mMetadataMap.size()];
			String[] metadata_values = new String[mMetadataMap.size()];
			int i = 0;
			for (Map.Entry<String, String> entry : mMetadataMap.entrySet()) {
				metadata_keys[i] = entry.getKey();
				metadata_values[i] = entry.getValue();
				MRLog.debug(this, "metadata_keys:" + metadata_keys[i] + " metadata_values:" + metadata_values[i]);
				i++;
			}
			params.metadata_keys = metadata_keys;
			params.metadata_values = metadata_values;
		}
		
		mMediaRecorder.setParameters(params);
		if (mGPUImage != null) {
			mGPUImage.setOnPreviewFrameListener(mOnPreviewFrameListener);
		}
	}
	
	private void releaseRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}
	
	/**
	 * Holds the recorder weakly so queued messages don't keep it alive. It maps native events to
	 * codes 3 (error), 2 (stopped) and 6 (statistics) through mrListener and ignores all others.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<VideoRecord3> mr;

		public MyHandler(VideoRecord3 mediarecorder) {
			mr = new WeakReference<VideoRecord3>(mediarecorder);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// A message without an event_type key reads as 0.
			int event_type = b.getInt("event_type");
			VideoRecord3 mrn = mr.get();

			if (mrn == null) return;
			switch (event_type) {
			case MediaNative.libffmpeg_event_media_record_error: // reported as stop error
			{
				int ret = b.getInt("ret_code");
				mrn.mrListener.onInfoError(3, "ret: " + ret);
			}
				break;

			case MediaNative.libffmpeg_event_media_record_stopped: // reported as stopped
				mrn.mrListener.onInfoError(2, "");
				break;

			case MediaNative.libffmpeg_event_media_record_statistics:
				mrn.mrListener.onInfoError(6, b.getString("statistics_content"));
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Created during construction with Handler's no-argument constructor, so it is bound to the
	 * Looper of the thread that constructs this object.
	 */
	private final MyHandler myHandler = new MyHandler(this);

	/**
	 * Creates and starts a fresh raw audio source. Error codes -2 to -4 reach the outer listener
	 * as code 5, and each buffer is offered to the raw data listener before the recording gate is
	 * checked.
	 */
	private void init_audio() {
		mAudio = new AudioRecordRaw();
		mAudio.setAudioInfoErrorListerner(new MediaRecordOnInfoError() {
			@Override
			public void onInfoError(int what, String msg) {
				switch (what) {
				case -4:
				case -3:
				case -2:
					if (onInfoErrorListener != null)
						onInfoErrorListener.onInfoError(5, msg);
					break;
				default:
					break;
				}
			}
		});
		mAudio.setAudioDataListener(new AudioRecordRaw.AudioRecordRawOnData() {
			@Override
			public void onAudioData(byte[] data, int size) {
				
				if (mAudioDataListener != null) {
					mAudioDataListener.onAudioData(data, size);
				}
				
				// A local copy of the recorder, so a release on another thread between the null
				// check and the record call cannot turn into a NullPointerException.
				MediaRecord recorder = mMediaRecorder;
				if (!mEnableAudio || isRecording == false || isPaused == true || recorder == null)
					return;

				mAudioPacket.data = data;
				mAudioPacket.size = size;
				mAudioPacket.pts = System.currentTimeMillis()
						- record_start_time;
				int ret;
				ret = recorder.record_audio_data(mAudioPacket);
				if (ret < 0) {
					MRLog.error(this, "record_audio_data fail");
				}
			}
		});
		// Set before start so the first buffer already uses 1024 samples per frame.
		mAudio.setFrameSamples(1024);
		mAudio.start();
		MRLog.debug(this, "audio thread start");
	}

	/**
	 * Interrupts the audio source and drops the reference; audio buffers that arrive later see
	 * mAudio unused and mEnableAudio controls recording.
	 */
	private void uninit_audio() {
		if (mAudio != null) {
			mAudio.interrupt();
			mAudio = null;
		}
	}
	
	/**
	 * The distance test uses squared pixels, so no square root is needed. For example, an up at
	 * (300,400) and a down at (360,470) give 3600 + 4900 = 8500, under 10000, so that counts as a
	 * double tap. The coordinates are truncated to int before subtracting.
	 */
	private boolean isConsideredDoubleTap(MotionEvent firstDown,
			MotionEvent firstUp, MotionEvent secondDown) {
		// a second tap counts only if it comes soon and close to the first one
		if (secondDown.getEventTime() - firstUp.getEventTime() > DOUBLE_TAP_TIMEOUT) {
			return false;
		}

		int deltaX = (int) firstUp.getX() - (int) secondDown.getX();
		int deltaY = (int) firstUp.getY() - (int) secondDown.getY();
		return (deltaX * deltaX + deltaY * deltaY < 100 * 100);
	}
	
    /**
     * Maps the camera driver's focus coordinates, which run from -1000 to 1000 on both axes, onto
     * view pixels: mirror for the front camera, rotate by the camera display orientation, scale 2000
     * units to the view size, then move the origin to the view centre. For example, in a 1080x1920
     * view at display orientation 0 with the back camera, (0,0) lands at (540,960) and (1000,1000)
     * at (1080,1920).
     */
    private void calculateCameraToPreviewMatrix() {
        camera_to_preview_matrix.reset();
        Camera.CameraInfo camera_info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCurrentCameraId, camera_info);

        boolean is_front_facing = camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // camera coordinates run from -1000 to 1000 on both axes
        camera_to_preview_matrix.setScale(is_front_facing ? -1 : 1, 1);
        camera_to_preview_matrix.postRotate(mCameraHelper.getCameraDisplayOrientation((Activity) mContext, mCurrentCameraId));
        camera_to_preview_matrix.postScale(mView.getWidth() / 2000f,
                mView.getHeight() / 2000f);

        camera_to_preview_matrix.postTranslate(mView.getWidth() / 2f,
                mView.getHeight() / 2f);
    }

    /**
     * Inverting fails when the view has zero width or height, because the scale step then
     * collapses an axis.
     */
    private void calculatePreviewToCameraMatrix() {
        calculateCameraToPreviewMatrix();
        if (!camera_to_preview_matrix.invert(preview_to_camera_matrix)) {
            MRLog.error(this,
                    "calculatePreviewToCameraMatrix failed to invert matrix!?");
        }
    }

    /**
     * Maps a view point into camera space and builds a 100-unit square around it, shifted inward
     * to stay within -1000 to 1000 without shrinking. For example, a mapped x of 980 gives 930 to
     * 1030, which becomes 900 to 1000.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private ArrayList<Camera.Area> getAreas(float x, float y) {
        float[] coords = { x, y };
        calculatePreviewToCameraMatrix();
        preview_to_camera_matrix.mapPoints(coords);
        float focus_x = coords[0];
        float focus_y = coords[1];

        MRLog.debug(this, "screen x, y: " + x + ", " + y);
        MRLog.debug(this, "focus x, y: " + focus_x + ", " + focus_y);

        Rect rect = new Rect();
        rect.left = (int) focus_x - focus_size;
        rect.right = (int) focus_x + focus_size;
        rect.top = (int) focus_y - focus_size;
        rect.bottom = (int) focus_y + focus_size;
        if (rect.left < -1000) {
            rect.left = -1000;
            rect.right = rect.left + 2 * focus_size;
        } else if (rect.right > 1000) {
            rect.right = 1000;
            rect.left = rect.right - 2 * focus_size;
        }
        if (rect.top < -1000) {
            rect.top = -1000;
            rect.bottom = rect.top + 2 * focus_size;
        } else if (rect.bottom > 1000) {
            rect.bottom = 1000;
            rect.top = rect.bottom - 2 * focus_size;
        }

        ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
        // A weight of 1000 is the largest the camera area API accepts, and it is the only area in
        // the list.
        areas.add(new Camera.Area(rect, 1000));
        return areas;
    }

    /**
     * Cancels any running autofocus, then sets focus and metering areas when the mode allows focus
     * areas, or metering areas alone otherwise. It tells the touch listener and runs tryAutoFocus.
     * A RuntimeException while setting parameters ends the method before the listener is called.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void touchFocus(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (mCameraInstance != null && mTouchFocus == true) {
        	
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            	MRLog.debug(this, "touch focus is not support");
            	return;
            }
        	
            Boolean need_setback_focus_mode = false;
            Camera.Parameters parameters;
            String focus_mode;
            try {
                mCameraInstance.cancelAutoFocus();
                parameters = mCameraInstance.getParameters();
                focus_mode = parameters.getFocusMode();

                if (parameters.getMaxNumFocusAreas() != 0 && focus_mode != null
                        && (focus_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                        || focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                        || focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                        || focus_mode.equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
                	MRLog.debug(this, "set focus area");
                    ArrayList<Camera.Area> areas = getAreas(x, y);
                    parameters.setFocusAreas(areas);

                    if (parameters.getMaxNumMeteringAreas() == 0) {
                    	MRLog.warn(this, "metering areas not supported");
                    } else {
                    	MRLog.debug(this, "set metering area");
                        parameters.setMeteringAreas(areas);
                    }

                    // On these device models, continuous-video mode is switched to macro so that
                    // tryAutoFocus, which acts only in auto or macro mode, runs a focus pass; the
                    // original mode is put back afterwards.
                    if (focus_mode
                            .equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                            && (Build.MODEL.contains("MI 4W")
                            || Build.MODEL.contains("SCH-I959")
                            || Build.MODEL.contains("SM-G9006V")
                            || Build.MODEL.contains("GT-I9300") || Build.MODEL
                            .contains("Nexus 5"))) {
                        parameters
                                .setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                        need_setback_focus_mode = true;
                    }
                    setCameraParameters(parameters);
                } else if (parameters.getMaxNumMeteringAreas() != 0) {
                	MRLog.debug(this, "set metering area");
                    ArrayList<Camera.Area> areas = getAreas(x, y);
                    parameters.setMeteringAreas(areas);

                    setCameraParameters(parameters);
                }
            } catch (RuntimeException e) {
                // just in case something has gone wrong
            	MRLog.error(this, "failed to focus");
                return;
            }

            if (onVideoRecordTouchListener != null) {
                onVideoRecordTouchListener.onMyTouch(FOCUS_EVENT,
                        (int)x, (int)y, 0);
            }
            tryAutoFocus();
            
            // Restores the saved mode on the same parameters object, which still carries the new
            // areas.
            if (need_setback_focus_mode) {
            	mCameraInstance.cancelAutoFocus();
            	parameters.setFocusMode(focus_mode); 
            	setCameraParameters(parameters);
            }
        } else {
            MRLog.debug(this, "touch focus is not ready");
        }
    }

    /**
     * Toggles between the maximum zoom and 0. mZoomStatus flips and the listener is told whenever
     * no exception is thrown, including on cameras without zoom support.
     */
    private void touchZoom(float x, float y) {
        if (mCameraInstance != null && mEnableZoom == true) {
            try {
                Camera.Parameters parameters = mCameraInstance.getParameters();
                if (parameters.isZoomSupported()) {
                    MRLog.debug(this, "set zoom");
                    if (mZoomStatus == false)
                        parameters.setZoom(parameters.getMaxZoom());
                    else
                        parameters.setZoom(0);
                    setCameraParameters(parameters);
                }
            } catch (RuntimeException e) {
                // just in case something has gone wrong
                MRLog.error(this, "failed to set zoom");
                return;
            }
            mZoomStatus = !mZoomStatus;
            if (onVideoRecordTouchListener != null) {
                onVideoRecordTouchListener.onMyTouch(ZOOM_EVENT, (int)x, (int)y,
                        mZoomStatus ? ZOOM_IN : ZOOM_OUT);
            }
        } else {
            MRLog.debug(this, "zoom is not ready");
        }

    }

    /**
     * Does nothing unless the camera is in auto or macro mode, and expects an open camera because
     * it reads parameters without a null check. The callback reports FOCUS_EVENT_DONE with 1 for
     * success and 0 for failure.
     */
    private void tryAutoFocus() {
        Camera.Parameters parameters = mCameraInstance.getParameters();
        String focus_mode = parameters.getFocusMode();
        MRLog.debug(this, "focus mode: " + focus_mode);
        if (focus_mode != null
                && (focus_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focus_mode
                        .equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
            Camera.AutoFocusCallback cb = new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    MRLog.debug(this, "autofocus complete: " + success);
                    if (onVideoRecordTouchListener != null) {
                        onVideoRecordTouchListener
                                .onMyTouch(
                                		FOCUS_EVENT_DONE, 0, 0,
                                        success ? 1 : 0);
                    }
                }
            };
            try {
                mCameraInstance.autoFocus(cb);
                MRLog.debug(this, "autofocus started");
            } catch (RuntimeException e) {
                // just in case something has gone wrong: report a failed focus
                cb.onAutoFocus(false, mCameraInstance);
                MRLog.error(this, "runtime exception from autoFocus");
            }
        }
    }

    @Override
    public int getVideoRecordVersion() {
    	return VIDEO_RECORD_VER_20;
    }
    
    @Override
    public void setMinRecordTime(long ms) {
    	// The check is (now - start) < minimum, so 0 lets every stop through.
    	minimum_record_time = ms;
    }
    
    @Override
    public long getMinRecordTime() {
    	return minimum_record_time;
    }
	
	/**
	 * The cast avoids integer division: the default 480x640 gives 0.75.
	 */
	@Override
	public double GetOutputVideoAspectRatio() {
		return (double) mOutputWidth / mOutputHeight;
	}

    /**
     * Switches to manual preview sizing and reopens the camera, so the next preview size search
     * uses these values, passed height first.
     */
    @Override
    public void setPreviewSize(int width, int height) throws VideoRecordException {
    	mAutoPreviewSize = false;
    	mExpectedPreviewWidth = width;
    	mExpectedPreviewHeight = height;
		releaseCamera();
		if (mGPUImage != null)
			mGPUImage.deleteImage();
		try {
			setUpCamera(mCurrentCameraId);
		} catch (Exception e) {
			throw new VideoRecordException(e.getMessage());
		}
    }
    
    /**
     * An unsupported mode, or no open camera, leaves everything unchanged; otherwise the mode is
     * stored for later setUpCamera calls and applied after cancelling any running autofocus.
     */
    @Override
	public void changeFocusMode(String focusMode) {
		if (isCameraFocusModeSupported(focusMode))
		{
			mFocusMode = focusMode;
			Camera.Parameters param = mCameraInstance.getParameters();
			mCameraInstance.cancelAutoFocus();
			param.setFocusMode(mFocusMode);
			setCameraParameters(param);
		}
	}

}
