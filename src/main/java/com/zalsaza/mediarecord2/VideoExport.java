/*
 * Re-encodes a source video into an output file by building an ffmpeg command line, optionally
 * shaped by a VideoFilter (GIF stickers, background music, scaling), and reports progress and
 * results through MediaBase handler messages. Callers set the paths with setPath and the encoding
 * options with the setters. They then call filterVideoExport to run on the calling thread, or
 * filterVideoExportAsyn to run on a MediaHandlerThread. _filterVideoExport2 splits large GIF
 * sticker sets into batches and runs _filterVideoExport once per batch, rewriting mVideoPath and
 * mOutputPath to chain intermediate files, so these fields are shared state that must not change
 * during an export. MediahandleMessage turns native frame numbers into a progress fraction spread
 * across batches.
 */
package com.zalsaza.mediarecord2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zalsaza.common.FileUtils;
import com.zalsaza.common.MediaError;
import com.zalsaza.common.MediaHandlerThread;
import com.zalsaza.mrlog.MRLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class VideoExport extends MediaBase{
	/**
	 * Expected output frame count, used as the progress denominator; while it is 0, progress stays
	 * 0.
	 */
	private int mTotalFrame = 0;
	private VideoFilter mVideoFilter = null;
    private String mVideoPath = "";
    private String mOutputPath = "";
    /**
     * Bits per second passed to -b:v; in software bitrate mode it is also used as -minrate and
     * -maxrate.
     */
    private int     mBitRate = 240000; 			//暂时默认码率
    public static final int MODE_CRF = 0;
    public static final int MODE_BITRATE = 1;
    private int     mFrameRate = -1;      // 导出视频的帧率，-1时不重新指定
    /**
     * Used only in MODE_CRF; since mMode starts as MODE_BITRATE, this has no effect until
     * setMode(MODE_CRF) is called.
     */
    private int mCRF = 27;
    private int mMode = MODE_BITRATE;
    private Context mContext;
    private String BACKGROUND_MUSIC_PATH = null;
    private String FILTER_COMMON_PATH = null;
    private String mComment = null;

    /**
     * Number of GIF batches in the current export and the index of the batch now running; when
     * there is more than one batch, progress is spread across them.
     */
    private int mGifWaterMarkLoopIndex = 1;
    private int mGifWaterMarkLoopCurrentIndex = 0;
    /**
     * Lowered for the length of a batched export so that batch sizes are even, then restored.
     */
    private int mGifMaxCount = 70;  //当超过这个值时，分批跑ffmpeg生成视频
    
    public VideoExport(Handler handler, Context context)
    {
        super(handler);
        mContext = context;
		// Both temp folders sit under the disk cache: the first holds looped background music and
		// the second holds intermediate batch videos, and each is deleted and recreated before
		// use.
		BACKGROUND_MUSIC_PATH = FileUtils.getDiskCacheDir(mContext) + File.separator + "backgroundMusic" + File.separator;
		FILTER_COMMON_PATH  = FileUtils.getDiskCacheDir(mContext) + File.separator + "filterCommon" + File.separator;
    }
    
    @Override
    public void release() {
        super.release();
    }
    
    public void setmVideoFilter(VideoFilter videoFilter) {
    	this.mVideoFilter = videoFilter;
    }

    public void setPath(String videoPath, String outputPath) {
    	this.mVideoPath = videoPath;
    	this.mOutputPath = outputPath;
		// The frame count is read only when the path passes the check; otherwise mTotalFrame keeps
		// its earlier value, which is 0 on a fresh instance.
		if(FileUtils.checkPath(videoPath)) {
		   mTotalFrame = getVideoFrames(videoPath);
		}
		MRLog.debug(this, "VideoFilter mTotalFrame:" + mTotalFrame);
    }
    
    //设置导出视频的码率
    public int getmBitRate() {
		return mBitRate;
	}

	public void setmBitRate(int mBitRate) {
		// Non-positive values are ignored and the previous rate is kept.
		if (mBitRate > 0) {
			this.mBitRate = mBitRate;
		}
	}

	
	
	/**
	 * @return the mFrameRate
	 */
	public int getFrameRate() {
		return mFrameRate;
	}

	/**
	 * @param frameRate the mFrameRate to set
	 */
	public void setFrameRate(int frameRate) {
		// Only positive rates are stored, so once a rate is set it cannot return to -1, and every
		// later export adds -r.
		if (frameRate > 0) {
			mFrameRate = frameRate;
		}
	}
	
	/**
	 * 添加视频描述。
	 * @param comment
	 */
	public void setVideoComment(String comment) {
		mComment = comment;
	}

	public void filterVideoExportAsyn() {
    	filterVideoExportAsyn(false);
	}

	/**
	 * The worker thread is created lazily and reused on later calls; the callback posts only
	 * success, because failures are reported inside _filterVideoExport.
	 */
	public void filterVideoExportAsyn(final boolean useHWEnc) {
		if (mediaHandlerThread == null) {
			mediaHandlerThread = new MediaHandlerThread("videoFilter");
		}
		
		mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable(){

			@Override
			public boolean run() {
	            // -20 is the most urgent Linux nice value, applied here to the worker thread that
	            // runs the encode.
	            android.os.Process.setThreadPriority(-20);
	            return _filterVideoExport2(useHWEnc);
			}

			@Override
			public void callbackResult(boolean result) {
				if (result) {
					sendMyHandlerSucccessMessage(EventName.VIDEO_EXPORT);
				}
			}
		
		});
		
		mediaHandlerThread.start();
    }

	/**
	 * Runs the whole export on the calling thread; any exception is printed and not rethrown.
	 */
	public boolean filterVideoExport()
    {
		boolean result = false;
		android.os.Process.setThreadPriority(-20);
		try {
	    	result = _filterVideoExport2(false);
	    	if (result) {
				sendMyHandlerSucccessMessage(EventName.VIDEO_EXPORT);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return result;
    }
    
    //gif贴纸数目过多时分批次生成视频
    private boolean _filterVideoExport2(boolean useHWEnc){
    	boolean result = false;
    	if (mVideoFilter != null) {
    		// The batch counters are reset on every call so that progress scaling from an earlier
    		// batched run does not carry over.
    		mGifWaterMarkLoopIndex = 1;
    		mGifWaterMarkLoopCurrentIndex = 0;
        	if (mVideoFilter.getGifEntryListSize() > mGifMaxCount) {  //需要分批次生成视频进行叠加合屏操作
        		int entryListSize = mVideoFilter.getGifEntryListSize();
        		int gifMaxCount = mGifMaxCount;
        		// Example: 150 stickers with a limit of 70 give 3 batches and a per-batch size of
        		// 150/3 = 50, so the batches cover 0-50, 50-100 and 100-150.
        		int loopTimes = entryListSize % mGifMaxCount == 0 ? entryListSize / mGifMaxCount : entryListSize / mGifMaxCount + 1;
        		mGifMaxCount  = entryListSize / loopTimes;  //调整mGifMaxCount使每批次处理的gif差值不大于1
            	String outputPath = mOutputPath;
            	String videoPath0 = mVideoPath;
        		FileUtils.deleteDir(FILTER_COMMON_PATH);
        		FileUtils.createDir(FILTER_COMMON_PATH);
        		// The last batch takes what is left. Example: 160 stickers in batches of 53 run 4
        		// times, the last over 159-160.
        		mGifWaterMarkLoopIndex = entryListSize % mGifMaxCount == 0 ? entryListSize / mGifMaxCount : entryListSize / mGifMaxCount + 1;
            	// Batches form a chain: batch 0 reads the source and writes filterExport1.mp4,
            	// each middle batch reads filterExport{i} and writes filterExport{i+1}, and the
            	// last batch reads its predecessor's file and writes the caller's output. Because
            	// the sticker count exceeds the limit, there are at least two batches.
            	for (int i = 0; i < mGifWaterMarkLoopIndex; i++) {
            		mGifWaterMarkLoopCurrentIndex = i;
            		String videoPath = FILTER_COMMON_PATH + "filterExport" + i + ".mp4";
            		String filterOutputPath = FILTER_COMMON_PATH + "filterExport" + (i + 1) + ".mp4";
            		if (i == 0) {
            			mOutputPath = filterOutputPath;
            		} else if (i < mGifWaterMarkLoopIndex - 1) {
            			mVideoPath = videoPath;
            			mOutputPath = filterOutputPath;
            		} else {
            			mVideoPath = videoPath;
            			mOutputPath = outputPath;
            		}
            		Log.i("filterVideoExport", "mVideoPath:" + mVideoPath + "mOutputPath:" + mOutputPath);
        			mVideoFilter.mGifWaterMarkLoopStartIndex = mGifMaxCount * i;
        			// Full batches end at the next multiple of the batch size; only a batch past
        			// the last full one takes the remainder.
        			if (i < entryListSize / mGifMaxCount) {
        				mVideoFilter.mGifWaterMarkLoopEndIndex = mGifMaxCount * (i + 1);
        			} else {
        				mVideoFilter.mGifWaterMarkLoopEndIndex = mGifMaxCount * i + entryListSize % mGifMaxCount;
        			}
            		Log.i("filterVideoExport","StartIndex:" + mVideoFilter.mGifWaterMarkLoopStartIndex + " EndIndex:" + mVideoFilter.mGifWaterMarkLoopEndIndex);
            		// Each batch overwrites result, so the method returns the outcome of the final
            		// batch.
            		result = _filterVideoExport(useHWEnc);
            	}
            	// The next export reads the source again, with the limit it was given.
            	mVideoPath = videoPath0;
            	mGifMaxCount = gifMaxCount;
        	} else {  //gif贴纸数目不大于 ffmpeg 单次处理叠加视频的能力时，直接交给ffmpeg处理
        		mVideoFilter.mGifWaterMarkLoopStartIndex = 0;
        		mVideoFilter.mGifWaterMarkLoopEndIndex = mVideoFilter.getGifEntryListSize();
        		result = _filterVideoExport(useHWEnc);
        	}
		} else {  //不存在水印贴纸(水印或者贴纸可能为空)时，直接交给ffmpeg处理
			result = _filterVideoExport(useHWEnc);
		}
		return result;

    }
     
    private boolean _filterVideoExport(boolean useHWEnc){
    	// Hardware encoding is turned off on platforms older than Jelly Bean MR2.
    	if (!SysUtil.isJellyBeanMR2OrLater()) {
    		useHWEnc = false;
        }
    	boolean result = false;
    	//生成输出文件
    	FileUtils.createFile(mOutputPath);
		if(checkParams(FileUtils.checkPath(mVideoPath),MediaError.ERROR_FILE_NOTFOUND, EventName.VIDEO_EXPORT,"videoPath:"+mVideoPath)
			&& checkParams(FileUtils.checkFile(mOutputPath),MediaError.ERROR_FILE_ILLEGAL, EventName.VIDEO_EXPORT,"outputPath:"+mOutputPath)) {
			
			MediaInfo info = getMediaInfo(mVideoPath);
			
			// When MediaInfo is null, the format check is skipped, duration stays 0 and no scaling
			// is applied.
			if(info != null && !checkParams(FileUtils.isVideoTypeSupport(info.format_name),MediaError.ERROR_FORMATS_NO_SUPPORT, EventName.VIDEO_EXPORT,"videoPath:"+mVideoPath)) {
				FileUtils.deleteDir(mOutputPath);
				return false;
			}
			
			double duration = 0;
			double videoDuration = 0;
			String command = "";
			if (info!=null) {
				duration = videoDuration = info.video_duration;
			}
			
			// With a target rate, the frame count is recomputed for progress; for example, 30 fps
			// over 10.2 s gives ceil(306.0) = 306.
			if(mFrameRate > 0 && duration>0) {
				mTotalFrame = (int) Math.ceil(mFrameRate * duration);
			}
			
	        int transScaleW = -1;
	        int transScaleH = -1;

			// A source whose longer side exceeds 1280 is scaled so that side becomes 1280 with the
			// aspect ratio kept, and the other side is rounded up to even; for example, 1920x1082
			// gives 1082*1280/1920 = 721, raised to 722.
			if (info!=null && (info.width > 1280 || info.height > 1280)) {
				if(info.width > info.height) {
					transScaleW = 1280;
					transScaleH = info.height * 1280 / info.width;
					//视频高不一定是偶数值，AVC编码输入分辨率值必须是偶数值
			        transScaleH = (transScaleH%2 == 1)?(transScaleH+1):transScaleH;
				} else {
					transScaleH = 1280;
					transScaleW = info.width * 1280 / info.height;
					transScaleW = (transScaleW%2 == 1)?(transScaleW+1):transScaleW;
				}
				// For a rotation of 90 or 270 degrees, the computed width and height are swapped.
				if(info.v_rotate == 90 || info.v_rotate == 270) {
					int exchangeValue = transScaleW;
					transScaleW = transScaleH;
					transScaleH = exchangeValue;
				}
			}
			
			boolean isHasAudio = true;
			// A source with no audio codec gets a filter command built without its audio part and
			// is marked as silent; a null MediaInfo goes to the branch that treats the source as
			// having audio.
			if (info != null && info.audio_codec_name == null) {
				if(mVideoFilter != null) {
					if(transScaleW != -1 && transScaleH != -1) {
						mVideoFilter.setScaleSize(transScaleW, transScaleH);
					}
					command = mVideoFilter.getmCmdOutput_Middle(false,true);
				}
				isHasAudio = false;
			} else {
				if(mVideoFilter != null) {
					if(transScaleW != -1 && transScaleH != -1) {
						mVideoFilter.setScaleSize(transScaleW, transScaleH);
					}
					command = mVideoFilter.getmCmdOutput_Middle(true,true);
				}
			}

			// 存在gif贴纸且有配乐时，对视频时长减去一帧的时间
			if (mVideoFilter != null && mVideoFilter.hasGifWaterMark()
					&& !TextUtils.isEmpty(mVideoFilter.getmBackgroundMusicFilePath()) && videoDuration >= 0.1) {
				videoDuration -= 0.1;// 一帧约1/24秒，取0.1秒较保险
			}

			String head = "";
			// The hardware head places decoder and pixel-format options before -i; the filter's
			// own input options are appended after it.
			if (useHWEnc) {
				head = String.format("ffmpeg %s %s -y -i \"%s\" ", HWUtils.getDefaultDecoder(), HWUtils.getDecoderDefaultPixfmt(), mVideoPath);
			} else {
				head = "ffmpeg -y -i \"" + mVideoPath + "\" ";
			}
			if(mVideoFilter != null) {
				head += mVideoFilter.getmCmdOutput_Head();
			}

			String optionFrameRate = "";
			if (-1 != mFrameRate) {  //表示当前视频是以(高)帧率(低)帧率采集，需要转制成低(高)帧率。
				optionFrameRate += (" -r " + mFrameRate);
			}
			if (mVideoFilter!= null && mVideoFilter.isOnlySetVideoVolume()) {
				optionFrameRate += " -an ";
			}
			String metaComment = "";
			if (!TextUtils.isEmpty(mComment)) {
				// Double quotes are stripped so the comment text cannot close the quoted metadata
				// argument early.
				metaComment += ("-metadata \"comment=" + mComment.replace("\"", "") + "\" ");
			}
			String option = "";
			// CRF mode always encodes with libx264, even when hardware encoding was requested; in
			// every mode, -t limits the output to videoDuration seconds.
			if(mMode == MODE_CRF) {
				option = String.format(Locale.US," -movflags faststart -pix_fmt yuv420p%s -vcodec libx264 -preset fast -crf %d -c:a aac -strict -2 -ar 44100"+ " -t %f %s\"%s\"",
						optionFrameRate, mCRF,videoDuration, metaComment, mOutputPath);
			} else {
				if (!useHWEnc) {
					option = String.format(Locale.US,
							" -movflags faststart -pix_fmt yuv420p%s -b:v %d -vcodec libx264 -c:a aac -strict -2 -ar 44100"
									+ " -profile:v high -threads 6 -coder 0 -minrate %d -maxrate %d -me_method hex -bf 0 -g 40"
									+ " -keyint_min 21 -qmin 10 -qmax 30 -subq 5 -weightp 2 -preset ultrafast -x264opts mbtree=1:chroma_me=0"
									+ " -t %f %s\"%s\"",
							optionFrameRate, mBitRate, mBitRate, mBitRate, videoDuration, metaComment, mOutputPath);
				} else {
					option = String.format(Locale.US, " -movflags faststart -pix_fmt %s%s -vcodec %s  -preset fast -b:v %d -c:a aac -strict -2 -ar 44100"+ " -t %f %s\"%s\"",
							HWUtils.getEncoderDefaultPixfmt(), optionFrameRate, HWUtils.getDefaultEncoder(),
							HWUtils.getEncoderBitrate(mBitRate, mVideoFilter != null ? !mVideoFilter.isFilterIsNull(): false), videoDuration, metaComment, mOutputPath);
				}
			}
					        
	        // The filter path is taken whenever a filter exists and either it produced a graph or
	        // the source has no audio.
	        if(mVideoFilter != null && (!TextUtils.isEmpty(command) || (isHasAudio == false && TextUtils.isEmpty(command)))) {
				if (!TextUtils.isEmpty(mVideoFilter.getmBackgroundMusicFilePath())) {
					String musicFilePath = mVideoFilter.getmBackgroundMusicFilePath();
					// For a silent source, audio comes from input 1's stream; otherwise the filter
					// graph's [a] output is mapped.
					if (info != null && info.audio_codec_name == null) {
						option = " -map 1:a -map 0:v " + option;
					} else {
						option = " -map \"[a]\" -map 0:v " + option;
					}
					//如果音乐比视频短，则音乐循环，在此需要把音乐循环变成多个相同的音乐连接成一个，不需要ffmpeg去做音乐的循环.
					if (mVideoFilter.isBackgroundMusicLoop() && !TextUtils.isEmpty(mVideoFilter.getmBackgroundMusicFilePath())) {
						double musicDuration = getAudioDuration(mVideoFilter.getmBackgroundMusicFilePath());
						// Music shorter than the video is joined end to end to cover it; for
						// example, a 25 s video with 10 s music joins ceil(2.5) = 3 copies into a
						// temp WAV.
						if (duration > musicDuration) {
							ArrayList<String> musicPathArray = new ArrayList<String>();
							FileUtils.deleteDir(BACKGROUND_MUSIC_PATH);
							FileUtils.createDir(BACKGROUND_MUSIC_PATH);
							String musicPath = "tempBackgroundMusic" + ".wav";
							for (int i = 0; i < Math.ceil(duration / musicDuration); i++) {
								musicPathArray.add(mVideoFilter.getmBackgroundMusicFilePath());
							}
							VideoUtils mVideoUtils = new VideoUtils(null, mContext);
							FileUtils.createFile(BACKGROUND_MUSIC_PATH + musicPath);
							mVideoUtils.concatAudios(musicPathArray, BACKGROUND_MUSIC_PATH + musicPath);
							// The filter takes the joined temp file as its music path for this command.
							mVideoFilter.setmBackgroundMusicFilePath(BACKGROUND_MUSIC_PATH + musicPath);
						}
					}
					// This head replaces the one built earlier, dropping any hardware decoder
					// options and the filter's input head; getFilterHeadCmd is called while the
					// filter still points at the temp music.
					head = "ffmpeg -y -i \"" + mVideoPath + "\" "
							+ mVideoFilter.getFilterHeadCmd();
					// The temp folder goes at the end of the run; the filter keeps its own music.
					mVideoFilter.setmBackgroundMusicFilePath(musicFilePath);
				}
	        	if (!TextUtils.isEmpty(command)) {
					head = head + " -filter_complex ";
				}
	        	if (TextUtils.isEmpty(command)) {
					command = head + option;
				} else {
					// The filter graph is wrapped in double quotes after -filter_complex; when
					// there is no graph, only the inputs and output options remain.
					command = head + "\"" + command + "\"" + option;
				}
	        } else if (mVideoFilter == null && transScaleW != -1 && transScaleH != -1) {
	        	// Even without a filter, an oversized source still gets a scale filter.
	        	command = head + " -filter_complex " + " \" scale=" + transScaleW + ":" + transScaleH + " \""
	        			+ option;
	        } else {
	        	command = head + option;
	        }

	        long FilterStartTime = System.currentTimeMillis();
	        MRLog.debug(this, "filterVideoExport:" + command);
	        // The native call returns its exit status as text: 0 means success, and text that
	        // cannot be parsed leaves result false.
	        String value = media_process(libffmpeg_cmd_filter, command);
	        try {
	        	int retValue = Integer.parseInt(value);
	        	if(retValue == 0){
	        		result = true;
	        	} else {
	        		result = false;
	        	}
	        } catch (NumberFormatException e) {
				e.printStackTrace();
			} finally{
				// A failed hardware run is retried once in software. Returning from finally makes
				// the software attempt's result the final one, and no error is sent for the
				// hardware failure.
				if (!result && useHWEnc) {
					return _filterVideoExport(false);
				} else if(!result) {
					sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE, EventName.VIDEO_EXPORT);
				}
			}

	        MRLog.debug(this, "FilterTime:"+(System.currentTimeMillis() - FilterStartTime));

	        //处理ffmpeg生成的临时文件
	        FileUtils.deleteDir(BACKGROUND_MUSIC_PATH);
		} else {
        	// When the path checks fail, the output file created above is removed.
        	FileUtils.deleteDir(mOutputPath);
        }
        return result;		
	}
    
    @Override
	protected void MediahandleMessage(Bundle bundle) {
		int eventType = bundle.getInt("event_type");
		switch (eventType) {
		case libffmpeg_event_filter_progress: {
			int num = bundle.getInt("frame_num", -1);
			float preogress = 0;
			// Example: in batch 1 of 3, at frame 150 of 300, progress is (1 + 0.5) / 3 = 0.5.
			if(mTotalFrame != 0) {
				preogress = (float)num/mTotalFrame;
			}
			
			if (mGifWaterMarkLoopIndex > 1) {
				preogress = (mGifWaterMarkLoopCurrentIndex + preogress ) / mGifWaterMarkLoopIndex;
			}
			MRLog.debug(this, "VideoFilter num:"+ num + " mTotalFrame:" + mTotalFrame + " progress:" +preogress);
			bundle.putFloat("progress", preogress);
			sendUserMessage(bundle);
			break;
		}
		}
	}
    
    /**
     * 设置CRF值，在CRF模式下通过CRF值来设置视频质量，crf为0时无损，数值越大画面质量越差，取值范围为0-51
     * @param crf
     */
    public void setCRF(int crf)
    {
    	// Values outside 0-51 are ignored and the previous CRF is kept.
    	if (crf>=0 && crf <=51) 
    		mCRF = crf;
    }
    
    public void setMode(int mode) 
    {
    	// Any value other than the two mode constants is ignored.
    	if (mode == MODE_CRF || mode == MODE_BITRATE) {
			mMode = mode;
		}
    }

    public void setGifMaxCount(int mGifMaxCount) {
    	// Limits of 32 or less are ignored; a new limit applies from the next export.
    	if (mGifMaxCount > 32) {
			this.mGifMaxCount = mGifMaxCount;
		}
	}
}
