/*
 * Sets up and starts an asynchronous video transcode through MediaTranscoder and reports its
 * outcome through the MediaBase handler messages. Setters store output size, time range, frame
 * rate and quality, and flag bad values in isParamsError. videoTranscode validates the paths and
 * the source's size and rotation, fills defaults from the media info, opens the source read-only,
 * and hands it to the transcoder with a listener. The listener forwards throttled progress, closes
 * the source descriptor on completion, cancel or failure, and posts success or error.
 */
package com.zalsaza.mediacodec;

import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.zalsaza.common.FileUtils;
import com.zalsaza.common.MediaError;
import com.zalsaza.mediacodec.format.MediaFormatStrategyPresets;
import com.zalsaza.mediarecord2.MediaBase;
import com.zalsaza.mediarecord2.MediaInfo;
import com.zalsaza.mrlog.MRLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Future;

public class MediaCodecTranscode extends MediaBase{

	private Future mFuture;
	private ParcelFileDescriptor mSourceDescriptor;
	/**
	 * Set by any rejected setter or by a bad source; videoTranscode reports it and resets it.
	 */
	private boolean isParamsError = false;
	private int mTotalFrame = 0;

	private String mMediaPath = "";
	private String mOutputPath = "";
	private int mOutputWidth = 0;
	private int mOutputHeight = 0;
	private int mCropWidth = 0;
	private int mCropHeight = 0;
	private int mLeftTopX = 0;
	private int mLeftTopY = 0;
	private double mStartTime = 0;
	private double mTotalTime = 0;
	private double mFrameRate = 0;

	private int mCRF = 18; // constant quality mode  CRF 
	private int mMaxrate = 0;
	private StringBuilder mParamersErrorInfo = new StringBuilder();
	private String mComment = null;

	MediaInfo mMediaInfo = null;

	public MediaCodecTranscode(Handler eventHandler) {
		super(eventHandler);
	}

	@Override
	public void release() {
		super.release();
	}

	public void setPath(String mediaPath,String outputPath)
	{
		mMediaPath = mediaPath;
		mOutputPath = outputPath;
	}

	public void setVideoSize(int width, int height)
	{
		mOutputWidth = width;
		mOutputHeight = height;
	}

	/**
	 * Negative values keep the previous times; a total of zero makes videoTranscode count frames
	 * over the whole source duration.
	 */
	public void setMediaTime(double startTime, double totalTime)
	{
		if (startTime<0 || totalTime<0)
		{
			isParamsError = true;
			mParamersErrorInfo.append("setMediaTime error ");
		}else{
			mStartTime = startTime;
			mTotalTime = totalTime;
		}
	}

	public void setVideoFrameRate(double frameRate)
	{
		if (frameRate <= 0)
		{
			isParamsError = true;
			mParamersErrorInfo.append("setVideoFrameRate error ");
		}else{
			mFrameRate = frameRate;
		}
	}
	
	public void setCRFandMaxrate(int crf, int maxrate)
	{
		// crf must lie in 0..51 and maxrate must be positive; otherwise neither value changes.
		if(crf<0 || crf>51 || maxrate<=0)
		{
			MRLog.error(this, "invalid parameters");
			isParamsError = true;
			mParamersErrorInfo.append("setCRFandMaxrate error ");
		}else{
			mCRF = crf;
			mMaxrate = maxrate;
		}
	}

	public void setVideoComment(String comment)
	{
		mComment = comment;
	}

	public void videoTranscode()
	{
		boolean bRotate = false; //视频旋转90/270度时，交换宽高。

		FileUtils.createFile(mOutputPath);

		if (!checkParams(FileUtils.checkPath(mMediaPath), MediaError.ERROR_FILE_NOTFOUND, EventName.TRANSCODE_VIDEO,
				"mMediaPath:" + mMediaPath)
				|| !checkParams(FileUtils.checkFile(mOutputPath), MediaError.ERROR_FILE_ILLEGAL, EventName.TRANSCODE_VIDEO,
						"outputPath:" + mOutputPath))
		{
			// The error is reported; the next call starts clean.
			isParamsError = false;
		}else{
			//判断视频文件的合法性(宽高，旋转角度)
			mMediaInfo = getMediaInfo(mMediaPath);
			if (mMediaInfo == null || mMediaInfo.width == 0 || mMediaInfo.height == 0)
			{
				isParamsError = true;
			}else if( (mMediaInfo.v_rotate!=0 && mMediaInfo.v_rotate!=90 && mMediaInfo.v_rotate!=180
					&& mMediaInfo.v_rotate!= 270 && mMediaInfo.v_rotate!=360)
					)
			{
				// Reached for any rotation other than 0, 90, 180, 270 or 360 degrees.
				isParamsError = true;
			}else if(mMediaInfo.v_rotate==90 || mMediaInfo.v_rotate==270){
				bRotate = true; //竖屏视频，交换宽高
			}

			// Also true when a setter rejected a value earlier, so that error is reported here as
			// ERROR_FILE_ILLEGAL and cleared.
			if (isParamsError)
			{	//文件非法，停止转码操作。
				sendMyHandlerErrorMessage(MediaError.ERROR_FILE_ILLEGAL, EventName.TRANSCODE_VIDEO,
						"mMediaPath:" + mMediaPath);
				isParamsError = false;
				return;
			}

			//set default value
			if (mOutputWidth<=0 || mOutputHeight<=0)
			{
				// With no output size set, a 1920x1080 source rotated 90 gives 1080x1920 output.
				if(bRotate)
				{
					mOutputWidth = mMediaInfo.height;
					mOutputHeight = mMediaInfo.width;
				}else{
					mOutputWidth = mMediaInfo.width;
					mOutputHeight = mMediaInfo.height;
				}
			}
			// Odd sizes are rounded up to even, so 641x361 becomes 642x362.
			if (mOutputWidth%2 == 1) ++mOutputWidth;
			if (mOutputHeight%2 == 1) ++mOutputHeight;

			double totalVideoTime = mTotalTime;
			if (totalVideoTime<=0)
				totalVideoTime = mMediaInfo.video_duration ;
			// A start past the end falls back to 0; with duration 10, start 4 and total 8, the
			// check below sees 4+8 > 10 and trims the span to 6.
			if (mStartTime > mMediaInfo.video_duration)
				mStartTime = 0;
			if (mStartTime + mTotalTime > mMediaInfo.video_duration)
				totalVideoTime = mMediaInfo.video_duration - mStartTime;

			if (mFrameRate <=0)
				mFrameRate = mMediaInfo.frame_rate;

			// At 30 fps over 10.05 s this is ceil(301.5) = 302 frames, used only to scale progress
			// into frame_num.
			mTotalFrame = (int) Math.ceil(mFrameRate*totalVideoTime);

			final File file = new File(mMediaPath);
			final ParcelFileDescriptor parcelFileDescriptor;
			try {
				parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (FileNotFoundException e) {
				MRLog.debug(this, "Could not open '" + mMediaPath + "'", e);
				sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, EventName.TRANSCODE_VIDEO,
						"mMediaPath:" + mMediaPath);
				return;
			}
			final FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
			// Closed when the job ends, whichever way.
			mSourceDescriptor = parcelFileDescriptor;

			// The returned Future is kept so cancel can stop the job; the format strategy gets the
			// resolved frame rate and even output size.
			mFuture = MediaTranscoder.getInstance().transcodeVideo(fileDescriptor, mOutputPath, MediaFormatStrategyPresets.createAndroidCustomFormatStrategy(mFrameRate, mOutputWidth, mOutputHeight), listener);

		}
	}

	MediaTranscoder.Listener listener = new MediaTranscoder.Listener() {
		// Last rounded progress value that was sent.
		double pre_progress = 0;
		@Override
		public void onTranscodeProgress(double progress) {
			MRLog.debug(this, "videoTranscode progress:" + progress);
			progress = FileUtils.round(progress, 1); 
			//progress取一位小数，仅在数值变化时上报，避免回调过于频繁
			if(pre_progress!=progress){
				pre_progress = progress;
				Bundle b = new Bundle();
				b.putInt("event_name", EventName.TRANSCODE_VIDEO.ordinal());
				b.putInt("event_type", libffmpeg_event_transcode_progress);
				b.putFloat("progress", (float)progress);
				// At 302 total frames and progress 0.4 this is (int)120.8 = 120.
				b.putInt("frame_num", (int) (mTotalFrame*progress));
				sendUserMessage(b);
			}
		}

		@Override
		public void onTranscodeCompleted() {
			closeSource();
			sendMyHandlerSucccessMessage(EventName.TRANSCODE_VIDEO);
		}

		@Override
		public void onTranscodeCanceled() {
			// A cancel only releases the source; no success or error message is posted.
			closeSource();
		}

		@Override
		public void onTranscodeFailed(Exception exception) {			
			closeSource();
			sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE, EventName.TRANSCODE_VIDEO, 
					exception==null ? null : exception.toString());
		}

	};

	/**
	 * Relies on videoTranscode having opened mSourceDescriptor before the transcoder calls back;
	 * close failures are only printed.
	 */
	private void closeSource()
	{
		try {
			mSourceDescriptor.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing before videoTranscode has started a job; cancel(true) may interrupt a running
	 * one.
	 */
	public void cancel()
	{
		if(mFuture != null)
		{
			mFuture.cancel(true);
		}
	}

	@Override
	protected void MediahandleMessage(Bundle b) {
		int event_type = b.getInt("event_type");
		MRLog.debug(this, "video transcode event_type:"+ event_type);
		switch(event_type)
		{
		case libffmpeg_event_done:

			break;
		case libffmpeg_event_log:

			break;
		}
	}


}
