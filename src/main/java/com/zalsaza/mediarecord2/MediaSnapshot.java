/*
 * Captures still images from a video by building ffmpeg command lines and running them through
 * media_process. Single capture retries at earlier times until the output file exists. Multiple
 * capture either runs one fps-filtered command, or in the 2 variant loops single captures and
 * posts a progress bundle per frame. The underscore workers send their own error messages, and the
 * public wrappers add the success message; the Asyn methods run the workers on a
 * MediaHandlerThread. Every entry point is synchronized on the instance, so a background run waits
 * while a foreground call holds the lock.
 */
package com.zalsaza.mediarecord2;

import android.os.Bundle;
import android.os.Handler;

import com.zalsaza.common.FileUtils;
import com.zalsaza.common.MediaError;
import com.zalsaza.common.MediaHandlerThread;
import com.zalsaza.mrlog.MRLog;

import java.util.Locale;

public class MediaSnapshot extends MediaBase
{
	/**
	 * 多帧
	 */
	private int mTotalFrame = 0;
	/**
	 * Set by both workers and read by MediahandleMessage to rebuild frame names, so it holds the
	 * path of the most recent capture.
	 */
	private String mOutputPath = "";
	/**
	 * Stays -1 until setSnapshotImageSize is called; only when both sides are positive do the
	 * commands add a -s option.
	 */
	private int   mImageWidth = -1;  
	private int   mImageHeight = -1;  
	private String mFileType = "jpg";

	public MediaSnapshot(Handler handler) {
		super(handler);
	}

    public void setSnapshotImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}
	
    /**
     * Exceptions are swallowed and give false; on failure the worker has already sent the error
     * message.
     */
    public synchronized boolean captureSnapshot(final String videoPath, final String outputPath, final double snapshotTime) {
		boolean isSuccess = false;
		try{
			isSuccess = _captureSnapshot(videoPath, outputPath, snapshotTime);

			if(isSuccess){
				sendMyHandlerSucccessMessage(EventName.SNAPSHOT_SINGLE) ;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * The callback adds only the success message, because the worker reports failures itself.
	 */
	public synchronized void captureSnapshotAsyn(final String videoPath,final String outputPath, final double snapshotTime) {

		if(mediaHandlerThread == null){
			mediaHandlerThread = new MediaHandlerThread("snapshot");
		}

		mediaHandlerThread.setmMainHandler(null,new MediaHandlerThread.IMediaRunnable() {
			public boolean run() { return _captureSnapshot(videoPath, outputPath, snapshotTime);}
			public void callbackResult(boolean param){
				if(param){
					sendMyHandlerSucccessMessage(EventName.SNAPSHOT_SINGLE) ;
				}
			}
		});
		mediaHandlerThread.start();

	}

	public synchronized boolean _captureSnapshot(String videoPath, String outputPath, double snapshotTime) {
		String format = "image2";

		// Removing any old output first makes the later checkPath(outputPath) true only when this
		// run wrote the file.
		FileUtils.deleteDir(outputPath);

		if(!checkParams(FileUtils.checkPath(videoPath),MediaError.ERROR_FILE_NOTFOUND,EventName.SNAPSHOT_SINGLE,"videoPath:"+videoPath))
		{
			return false;
		}

		MediaInfo info = getMediaInfo(videoPath);
		if(info != null)
		{
			double duration;
			// Uses the shorter of the video and container durations: with 9.8 and 10.0, a request
			// for 12 or for -1 both become 9.8.
			if(info.video_duration < info.duration)
			{
				duration = info.video_duration;
			}
			else 
			{
				duration = info.duration;							
			}
			MRLog.debug(this,"captureSnapshot: info.video_duration"+info.video_duration
					+" info.duration:"+info.duration+" snapshotTime:"+snapshotTime);
			
			if((snapshotTime<0.0) || (snapshotTime>duration))
			{
				snapshotTime = duration;
			}
		}
		
		// After the clamp above, a negative time here means no media info was returned, or the
		// duration itself was negative.
		if(snapshotTime < 0 )
		{
			sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS,EventName.SNAPSHOT_SINGLE,"snapshotTime:"+snapshotTime) ;
			return false;
		}
		else
		{
			snapshotTime = FileUtils.roundDown(snapshotTime, 1);
		}

		mOutputPath = outputPath;
		String cmd = null;
		if(mImageWidth>0&&mImageHeight>0){
			// Locale.US keeps a decimal point in %f, so 9.8 becomes 9.800000 in every locale; the
			// quotes keep paths with spaces as one argument.
			cmd =String.format(Locale.US, "ffmpeg -y -ss %f -i \"%s\" -f %s -vframes 1 -qscale 1 -s %dx%d \"%s\"",
					snapshotTime, videoPath, format,mImageWidth,mImageHeight,outputPath);
		}else{
			cmd = String.format(Locale.US, "ffmpeg -y -ss %f -i \"%s\" -f %s -vframes 1 -qscale 1 \"%s\"",
					snapshotTime, videoPath, format,outputPath);
		}
		boolean isSuccess = false;
		MRLog.debug(this,"captureSnapshot:"+cmd);
		String result = media_process(libffmpeg_cmd_snapshot_single, cmd);

        try{
        	int ret = Integer.parseInt(result);
        	if(ret==0){
        		isSuccess = true;
        	}else{
        		isSuccess = false;
        	}
        	// Success ends up resting on the output file existing; the parsed code matters only
        	// when it fails to parse.
        	isSuccess = FileUtils.checkPath(outputPath);
        	int i=0;
        	// 截图失败时，每次往前退 i*0.1 秒重试，最多10次
        	while(!isSuccess && i++ < 10 )
        	{
        		// With snapshotTime 0.25 the retries use 0.15 and 0.05, then 0 for the other eight
        		// attempts.
        		double retryTime = snapshotTime - i*0.1;
        		if(retryTime<0) retryTime = 0;
        		if(mImageWidth>0&&mImageHeight>0){
        			cmd =String.format(Locale.US, "ffmpeg -y -ss %f -i \"%s\" -f %s -vframes 1 -qscale 1 -s %dx%d \"%s\"",
        					retryTime, videoPath, format,mImageWidth,mImageHeight,outputPath);
        		}else{
        			cmd = String.format(Locale.US, "ffmpeg -y -ss %f -i \"%s\" -f %s -vframes 1 -qscale 1 \"%s\"",
        					retryTime, videoPath, format,outputPath);
        		}
        		MRLog.debug(this,"captureSnapshot:"+cmd);
        		result = media_process(libffmpeg_cmd_snapshot_single, cmd);
        		// A result that doesn't parse stops the retries; the catch below then leaves
        		// isSuccess false.
        		if(Integer.parseInt(result)==0){
            		isSuccess = true;
            	}else{
            		isSuccess = false;
            	}
        		isSuccess = FileUtils.checkPath(outputPath);
        	}
        }catch(NumberFormatException e){
        	e.printStackTrace();
        }finally{
        	// Runs on every exit from the try, so one error message covers both a failed capture
        	// and an unparsable result.
        	if(!isSuccess){
        		sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE,EventName.SNAPSHOT_SINGLE) ;
        	}	
        }
        
		return isSuccess;
	}
	
	
	public synchronized boolean captureMultipleSnapshot(final String videoPath, final String outputPath,final String fileType, 
			final double startTime,final double frameRate, final double totalTime) {
		boolean isSuccess = false ;
		try{
			isSuccess = _captureMultipleSnapshot( videoPath,  outputPath, fileType,  
					 startTime, frameRate, totalTime) ;
			if(isSuccess){
				sendMyHandlerSucccessMessage(EventName.SNAPSHOT_MULTIPLE) ;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isSuccess ;
	}

	public synchronized boolean captureMultipleSnapshot2(String videoPath, String outputPath,
			String fileType, double startTime,double frameRate,  double totalTime) {
		boolean isSuccess = false ;
		try{
			// A null info makes the next line throw; the catch and then the finally turn that into
			// an error message and false.
			MediaProbe probe = new MediaProbe(null);
			MediaInfo info = probe.getMediaInfo(videoPath);
			probe.release();
			
			double duration = info.video_duration;
			if((startTime<0.0) || (startTime>duration))
			{
				MRLog.error(this,"startTime: "+startTime+" duration: "+duration);
				sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS,EventName.SNAPSHOT_MULTIPLE) ;
				return false;
			}

			// The window is the smaller of totalTime and the time left after startTime: a 10 s
			// video, start 2, total 5 gives 5; total 20 gives 8.
			if(totalTime < duration - startTime)
			{
				duration = totalTime;
			}
			else
			{
				duration = duration - startTime;
			}
			double snapshotTime = startTime;
			int    frameNum        = 0;
			float  progress = 0;
			// With start 2, window 5 and frameRate 2, the interval is 0.5 and frames come from 2.0
			// to 6.5, ten captures; after the fourth, progress is (4.0-2)/5 = 0.4.
			float  pts_interval = (float) (1.0 / frameRate);
			while(snapshotTime < startTime + duration)
			{
				MRLog.debug(this,"snapshotTime:"+snapshotTime);
				Bundle b=new Bundle();
				b.putLong("frame_pts", (long) ((snapshotTime) * 1000)); 
				// The five-digit number is appended straight to outputPath, so outputPath must end
				// with a separator to land inside a directory.
				String snapshot = outputPath + String.format("%05d", frameNum+1) + "." + fileType;
				
				isSuccess = _captureSnapshot(videoPath, snapshot, snapshotTime);
				snapshotTime += pts_interval;
				frameNum++;
				progress = (float)((snapshotTime - startTime)/duration);
				b.putInt("event_type", libffmpeg_event_snapshot_multiple_progress);
				b.putFloat("progress", progress>=1.0f?1.0f:progress);
				b.putString("snapshot", snapshot); 
				b.putInt("frame_num", frameNum); 
				// Only successful frames are reported, and the returned isSuccess reflects the
				// last frame alone.
				if(isSuccess)
				{
					sendUserMessage(b);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally
		{
			if(isSuccess){
				sendMyHandlerSucccessMessage(EventName.SNAPSHOT_MULTIPLE) ;
			}else{
				sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE,EventName.SNAPSHOT_MULTIPLE) ;
			}
		}
		
		return isSuccess;
	}

	public synchronized void captureMultipleSnapshotAsyn2(final String videoPath, final String outputPath,
			final String fileType, final double startTime, final double frameRate, final double totalTime) {

		if(mediaHandlerThread == null){
			mediaHandlerThread = new MediaHandlerThread("snapshot");
		}

		mediaHandlerThread.setmMainHandler(null,new MediaHandlerThread.IMediaRunnable() {
			public boolean run() {
				return _captureMultipleSnapshot(videoPath, outputPath, fileType, startTime, frameRate, totalTime);
			}
			public void callbackResult(boolean param){
				if(param){
					sendMyHandlerSucccessMessage(EventName.SNAPSHOT_MULTIPLE) ;
				}
			}
		});
		mediaHandlerThread.start();

	}

	public synchronized boolean _captureMultipleSnapshot(String videoPath, String outputPath, String fileType,
			double startTime, double frameRate, double totalTime) {
		String format = "image2";

		if(!FileUtils.checkPath(videoPath))
		{
			sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND,EventName.SNAPSHOT_MULTIPLE,"videoPath:"+videoPath) ;
			return false;
		}

		// An unsupported type falls back to jpg, which is also what MediahandleMessage later uses
		// to rebuild names.
		if(!FileUtils.isSnapshotSupport(fileType))
		{
			fileType = "jpg";
		}
		mFileType = fileType;

		double duration = getVideoDuration(videoPath);
		// A zero or negative frameRate would make the fps filter meaningless, and a zero duration
		// leaves nothing to capture.
		if((frameRate<=0.0) || (startTime<0.0) || (startTime>duration) || duration==0.0)
		{
			MRLog.error(this,"startTime: "+startTime+" duration: "+duration);
			sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS,EventName.SNAPSHOT_MULTIPLE) ;
			return false;
		}

		if(totalTime < duration - startTime)
		{
			duration = totalTime;
		}
		else
		{
			duration = duration - startTime;
		}
		MRLog.debug(this,"snapshot duration:"+duration+" totalTime:"+totalTime+" startTime:"+startTime
				+" frameRate:"+frameRate);
		// Expected frame count for progress: 5 s at 2 fps gives 10, and 3.3 s at 1 fps rounds up
		// to 4.
		mTotalFrame = (int) Math.ceil(duration * frameRate);

		// The pattern below is appended to this path, so the slash keeps the numbered files inside
		// the directory.
		if(!outputPath.endsWith("/"))
		{
			outputPath = outputPath + "/";
		}
		mOutputPath = outputPath;

		String cmd = null;
		if(mImageWidth>0&&mImageHeight>0){
			cmd = String.format(Locale.US, "ffmpeg -y -ss %f -i \"%s\" -f %s -vf fps=%f -t %f -b:v 10000k -s %dx%d \"%s\"",
					startTime, videoPath, format, frameRate, duration, mImageWidth, mImageHeight,
					outputPath + "%5d." + fileType);
		}else{
			cmd = String.format(Locale.US, "ffmpeg -y -ss %f -i \"%s\" -f %s -vf fps=%f -t %f -b:v 10000k \"%s\"",
					startTime, videoPath, format, frameRate, duration,
					outputPath + "%5d." + fileType);
		}
		MRLog.debug(this,"mTotalFrame:"+mTotalFrame+" captureMultipleSnapshot:"+cmd);
		String result = media_process(libffmpeg_cmd_snapshot_multiple, cmd);

		boolean isSuccess = false;
		try{
			// Unlike single capture, success here depends only on the returned code; no output
			// file is checked.
			if(Integer.parseInt(result)==0){
				isSuccess = true;
			}else{
				isSuccess = false;
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
		}finally{
			if(!isSuccess){
				sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE,EventName.SNAPSHOT_MULTIPLE) ;
			}
		}

		return isSuccess;
	}

	@Override
	protected void MediahandleMessage(Bundle b){
		int event_type = b.getInt("event_type"); 
		
		switch(event_type)
		{
		case libffmpeg_event_snapshot_multiple_progress:
		{
			int frame_num = -1;
			frame_num = b.getInt("frame_num",-1); 
			String snapshot = get_frame_filename(mOutputPath + "%5d." + mFileType , frame_num);
			double frame_pts = b.getLong("frame_pts"); 
			float progress = 0.0f;
			
			if (mTotalFrame != 0)
				progress = (float)frame_num / mTotalFrame;
	
			MRLog.debug(this,"snapshot num:"+frame_num+" pts:"+frame_pts+" progress:"+progress+" snapshot:"+snapshot);
			b.putFloat("progress", progress); 
			b.putString("snapshot", snapshot); 
			sendUserMessage(b);
			break;
		}
		default:
			break;
		}
	}
}
