/*
 * Builds ffmpeg command lines and runs them through the inherited media_process to join video
 * clips or audio files with the concat demuxer, encode a sequence of images into an H.264 video,
 * or mix several audio tracks with a gain per track. The list-based entry points first filter
 * their inputs. They then write either a concat list file under FileUtils.getDiskCacheDir or
 * numbered BMP copies into a cache folder, and hand that path to a command-building step; a result
 * string that parses to 0 means success. Outcomes reach the event handler as success or error
 * messages, either directly or through a MediaHandlerThread in the Asyn variants. The fields
 * mTotalFrame, bsf, firstVideoRatate and mComment carry state from the filtering step into the
 * command and into progress reporting, so overlapping jobs on one instance would share them.
 */
package com.zalsaza.mediarecord2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.zalsaza.common.FileUtils;
import com.zalsaza.common.MediaError;
import com.zalsaza.common.MediaHandlerThread;
import com.zalsaza.mrlog.MRLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class VideoUtils extends MediaBase {
    /**
     * Estimated frame count of the current job and the denominator for progress in
     * MediahandleMessage. It is reset and summed by the video list concat and by _concatImages;
     * the audio paths and concatImages2 leave the previous value in place.
     */
    private int mTotalFrame = 0;
    /**
     * Every video list concat writes its list to this same path, then reads it back through the
     * list-file concat.
     */
    private String CONCAT_VIDEO_PATH = null;

    /**
     * Audio counterpart of CONCAT_VIDEO_PATH, written by the audio list concat and read back by
     * path.
     */
    private String CONCAT_AUDIO_PATH = null;

    /**
     * Ends with a separator, so the numbered BMP names and the %05d pattern can be appended
     * directly.
     */
    private String CONCAT_IMAGE_PATH = null;// 合成图片文件路径
    /**
     * Inserted verbatim into the concat command; when empty it adds only an extra space.
     */
    private String bsf = ""; // ts转码才添加
    /**
     * Only 90 or 270 change the concat command. The value persists between calls and is reassigned
     * only when the first array entry passes every filter and its media info can be read.
     */
    private double firstVideoRatate = 180; // 第一个视频rotate，默认为180

    /**
     * When non-empty, every command built afterwards gets a -metadata comment with double quotes
     * stripped, so the quoted argument cannot be closed early.
     */
    private String mComment = null;

    /**
     * Only the three paths are computed here; the list files and the image folder are created when
     * a job needs them.
     */
    public VideoUtils(Handler eventHandler, Context context) {
        super(eventHandler);
        CONCAT_VIDEO_PATH = FileUtils.getDiskCacheDir(context) + File.separator + "concatlist.txt";// 利用缓存路径
        CONCAT_AUDIO_PATH = FileUtils.getDiskCacheDir(context) + File.separator + "concataudiolist.txt";// 利用缓存路径
        CONCAT_IMAGE_PATH = FileUtils.getDiskCacheDir(context) + File.separator + "concatImages" + File.separator; // 利用缓存路径
    }

    /**
     * 合并视频<br/>
     */
    public void concatVideos(ArrayList<String> videosPathArray, String outputFile) {
        _concatVideos(videosPathArray, outputFile, false);
    }

    /**
     * The filtering, media probing and list writing still run on the calling thread; only the
     * ffmpeg run moves to the background thread.
     */
    public void concatVideosAsyn(ArrayList<String> videosPathArray, String outputFile) {
        _concatVideos(videosPathArray, outputFile, true);
    }

    private void _concatVideos(ArrayList<String> videosPathArray, String outputFile, boolean isAsyn) {
        // Reset first, so that a call failing its checks does not leave the previous job's total
        // for progress.
        mTotalFrame = 0;
        // The output extension is checked here before any probing, and checked again in the
        // list-file step.
        if (videosPathArray == null || videosPathArray.size() == 0
                || !FileUtils.isConcatVideoSupport(outputFile)) {
            sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS,
                    MediaBase.EventName.CONCAT_VIDEO);
            return;
        }
        StringBuilder strConcatVideo = new StringBuilder();
        String line = System.getProperty("line.separator");
        for (int i = 0; i < videosPathArray.size(); i++) {
            // Entries that are empty, fail checkPath or have an unsupported extension are skipped
            // silently; the job fails only if none survive.
            if (TextUtils.isEmpty(videosPathArray.get(i))
                || !FileUtils.checkPath(videosPathArray.get(i))
                || !FileUtils.isConcatVideoSupport(videosPathArray.get(i)))
                continue;

            // A path such as /sd/it's.mp4 is written as file '/sd/it'\''s.mp4': the quote is
            // closed, an escaped quote is added, and the quote is reopened.
            String videoPath = videosPathArray.get(i);
            // Clips must also be mp4 or ts and must probe with a video codec name; a file without
            // one is dropped.
            if (!FileUtils.isMp4OrTs(videoPath) || !checkIsVideo(videoPath)) {
                continue;
            }

            // One "file" directive per clip for the concat demuxer, the path quoted; the extra line
            // breaks only add blank lines between entries.
            strConcatVideo.append("file '" + videoPath.replace("'", "'\\''") + "'");
            strConcatVideo.append(line);
            strConcatVideo.append("\r\n");
            strConcatVideo.append("\n");
	        // getVideoFrames returns a double but mTotalFrame is an int, so each += truncates the
	        // running sum; for example 0 + 120.6 stores 120.
	        double videoFrames = getVideoFrames(videosPathArray.get(i));
            mTotalFrame += videoFrames;
            MRLog.debug(this, i + "--videoFrames:" + videoFrames + " mTotalFrame:" + mTotalFrame + " videosPathArray:"
                    + videosPathArray.get(i));
            // Index 0 reaches this point only if the first array entry passed every filter;
            // otherwise firstVideoRatate keeps whatever value it already had.
            if (i==0){
            	//获取第一个视频的旋转角度
	            MediaInfo mediainfo = getMediaInfo(videosPathArray.get(0));
	            if(mediainfo !=null) {
	                firstVideoRatate = mediainfo.v_rotate;
                }

            }
        }
        // Nothing survived filtering, so no list file is written and the failure is reported as
        // file not found.
        if (TextUtils.isEmpty(strConcatVideo.toString())) {
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, MediaBase.EventName.CONCAT_VIDEO);
            return;
        }
        // ts格式需要加bsf
        bsf = "";
        // The choice looks only at the first path in the array, whether or not it was kept. It
        // holds for this concat only: _concatVideos clears it once its command is written.
        if (videosPathArray.get(0).endsWith(".ts") || videosPathArray.get(0).endsWith(".TS")) {
            bsf = "-bsf:a aac_adtstoasc";
        }

        // The list file is created before it is written, then handed by path to the list-file
        // concat, which checks that it exists.
        FileUtils.createFile(CONCAT_VIDEO_PATH);
        FileUtils.writeFileSdcard(CONCAT_VIDEO_PATH, strConcatVideo.toString());

        if (isAsyn) {
            concatVideosAsyn(CONCAT_VIDEO_PATH, outputFile);
        } else
            concatVideos(CONCAT_VIDEO_PATH, outputFile);
    }

    /**
     * 检查是不是视频
     */
    private boolean checkIsVideo(String path) {
        // Counts as video when probing succeeds and reports a video codec name; no other stream is
        // examined.
        MediaInfo mediaInfo = getMediaInfo(path);
        return mediaInfo != null && mediaInfo.v_codec_name != null;
    }

    /**
     * <br/>
     * 功能描述：根据视频列表合并视频<br/>
     */
    public void concatVideos(String videoListTxtFile, String outputFile) {
        // Runs on the calling thread and turns the boolean into one event. An exception is only
        // printed, so no event is sent for it.
        try {
            boolean isSuccess = _concatVideos(videoListTxtFile, outputFile);
            if (isSuccess)
                sendMyHandlerSucccessMessage(MediaBase.EventName.CONCAT_VIDEO);
            else
                sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, MediaBase.EventName.CONCAT_VIDEO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The thread object is created on first use and kept in the inherited field. Each call
     * installs a new runnable on it and starts it, and callbackResult maps the boolean to the same
     * events as the synchronous form.
     */
    public void concatVideosAsyn(final String videoListTxtFile, final String outputFile) {
        if (mediaHandlerThread == null)
            mediaHandlerThread = new MediaHandlerThread("concatVideos");
        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {
            @Override
            public boolean run() {
                return _concatVideos(videoListTxtFile, outputFile);
            }

            @Override
            public void callbackResult(boolean isSuccess) {
                if (isSuccess)
                    sendMyHandlerSucccessMessage(MediaBase.EventName.CONCAT_VIDEO);
                else
                    sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, MediaBase.EventName.CONCAT_VIDEO);
            }
        });
        mediaHandlerThread.start();
    }

    public boolean _concatVideos(String videoListTxtFile, String outputFile) {
        // Created first so that checkFile can pass for a new output path; the -y flag in the
        // command then lets ffmpeg overwrite it.
        FileUtils.createFile(outputFile);
        boolean isSuccess = false;
        if (!FileUtils.checkFile(videoListTxtFile) || !FileUtils.checkFile(outputFile)
                || !FileUtils.isConcatVideoSupport(outputFile)) {
            // This error is sent here, and the callers then also send ERROR_UNKNOWN for the false
            // result, so one bad input produces two error events.
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND,
                    MediaBase.EventName.CONCAT_VIDEO);
            return false;
        }
        String comment = "";
        if (!TextUtils.isEmpty(mComment)) {
            comment = "-metadata \"comment=" + mComment.replace("\"", "") + "\" ";
        }
        String cmd;
        // With the first clip at 90, the arguments after -c copy become the bsf text, then
        // -metadata:s:v:0 rotate=90.0 (the double prints with .0), then the comment and the quoted
        // output. Other angles, including the default 180, add no rotate metadata.
        if (firstVideoRatate == 90 || firstVideoRatate == 270) {// 如果第一个视频旋转了，强制使用第一个视频的旋转信息来处理

            cmd = String.format("ffmpeg -y -f concat -i %s -c copy %s %s", videoListTxtFile, bsf, "-metadata:s:v:0 rotate=" + firstVideoRatate + " " + comment + " \"" + outputFile + "\"");
        } else {
            cmd = String.format("ffmpeg -y -f concat -i %s -c copy %s %s%s", videoListTxtFile, bsf, comment, " \"" + outputFile + "\"");
        }

        bsf = "";
        MRLog.debug(this, "concatVideos:" + cmd);
        // media_process returns its result as text. Only a string that parses to 0 counts as
        // success; a non-numeric string is caught and leaves isSuccess false.
        String result = media_process(libffmpeg_cmd_video_concat, cmd);
        try {
            isSuccess = Integer.parseInt(result) == 0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /*
     * 合并音频<br/>
     */
    public void concatAudios(ArrayList<String> audioPathArray, String outputFile) {
        _concatAudios(audioPathArray, outputFile);
    }

    /**
     * Works like the video list concat, with the same quoting and line breaks. Inputs need no
     * particular extension but must probe with an audio codec name; no frame total is kept, and
     * this path always runs synchronously.
     */
    private void _concatAudios(ArrayList<String> audioPathArray, String outputFile) {
        // The output goes through the same extension check as a video concat output.
        if (audioPathArray == null || audioPathArray.size() == 0
                || !FileUtils.isConcatVideoSupport(outputFile)) {
            sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS,
                    MediaBase.EventName.CONCAT_AUDIO);
            return;
        }
        StringBuilder strConcatAudio = new StringBuilder();
        String line = System.getProperty("line.separator");
        for (int i = 0; i < audioPathArray.size(); i++) {
            if (TextUtils.isEmpty(audioPathArray.get(i)) || !FileUtils.checkPath(audioPathArray.get(i)))
                continue;

            String audioPath = audioPathArray.get(i);
            if (checkIsAudio(audioPath)){
                strConcatAudio.append("file '" + audioPath.replace("'", "'\\''") + "'");
                strConcatAudio.append(line);
                strConcatAudio.append("\r\n");
                strConcatAudio.append("\n");
            }
        }
        if (TextUtils.isEmpty(strConcatAudio.toString())) {
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, MediaBase.EventName.CONCAT_AUDIO);
            return;
        }
        FileUtils.createFile(CONCAT_AUDIO_PATH);
        FileUtils.writeFileSdcard(CONCAT_AUDIO_PATH, strConcatAudio.toString());
        concatAudios(CONCAT_AUDIO_PATH, outputFile);
    }

    public void concatAudios(String audioListTxtFile, String outputFile) {
        try {
            boolean isSuccess = _concatAudios(audioListTxtFile, outputFile);
            if (isSuccess)
                sendMyHandlerSucccessMessage(MediaBase.EventName.CONCAT_AUDIO);
            else
                sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, MediaBase.EventName.CONCAT_AUDIO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the video form, the output extension is not rechecked here and no rotate metadata is
     * added. The shared bsf field is inserted as it stands.
     */
    public boolean _concatAudios(String audioListTxtFile, String outputFile) {
        FileUtils.createFile(outputFile);
        boolean isSuccess = false;
        if (!FileUtils.checkFile(audioListTxtFile) || !FileUtils.checkFile(outputFile)) {
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND,
                    MediaBase.EventName.CONCAT_AUDIO);
            return false;
        }
        String comment = "";
        if(!TextUtils.isEmpty(mComment)) {
            comment = "-metadata \"comment="+mComment.replace("\"", "")+"\" ";
        }
        String cmd = String.format("ffmpeg -y -f concat -i %s -c copy %s %s%s",audioListTxtFile,bsf,comment," \"" + outputFile + "\"");
        MRLog.debug(this, "concatAudios:" + cmd);
        String result = media_process(libffmpeg_cmd_video_concat, cmd);
        try {
            isSuccess = Integer.parseInt(result) == 0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * 检查是否是音频
     * 
     */
    private boolean checkIsAudio(String path) {
        // Counts as audio when probing succeeds and reports an audio codec name.
        MediaInfo mediaInfo = getMediaInfo(path);
        return mediaInfo != null && mediaInfo.audio_codec_name != null;
    }

    /**
     * 合成图片视频
     */
    public boolean concatImages(ArrayList<String> imagesPathArray, double timeInterval, int width, int height,
            double videoFrameRate, double videoBitRate, String outputFile) {
        // Returns the result as well as sending it. _concatImages may already have sent an error
        // for bad input, so a failure can produce two error events.
        boolean isSuccess = false;
        try {
            isSuccess = _concatImages(imagesPathArray, timeInterval, width, height, videoFrameRate, videoBitRate,
                    outputFile);
            if (isSuccess)
                sendMyHandlerSucccessMessage(MediaBase.EventName.CONCAT_IMG);
            else
                sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, MediaBase.EventName.CONCAT_IMG);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public void concatImagesAsyn(final ArrayList<String> imagesPathArray, final double timeInterval,
            final int width, final int height, final double videoFrameRate, final double videoBitRate,
            final String outputFile) {
        // If the field already holds a thread from an earlier job on this instance, that same
        // object gets the new runnable.
        if (mediaHandlerThread == null)
            mediaHandlerThread = new MediaHandlerThread("concatImages");
        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {
            @Override
            public boolean run() {
                return _concatImages(imagesPathArray, timeInterval, width, height, videoFrameRate, videoBitRate,
                        outputFile);
            }

            @Override
            public void callbackResult(boolean isSuccess) {
                if (isSuccess)
                    sendMyHandlerSucccessMessage(MediaBase.EventName.CONCAT_IMG);
                else
                    sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, MediaBase.EventName.CONCAT_IMG);
            }
        });
        mediaHandlerThread.start();
    }

    /**
     * imagesConcatPath 需要合成的图片目录 <br/>
     * timeInterval 每张图片的时间戳，也就是时间间隔，x帧时间戳，value = x *（1 / FPS）s <br/>
     * width 目标视频宽 <br/>
     * height 目标视频高 <br/>
     * videoFrameRate 目标视频帧率 <br/>
     * videoBitRate 目标视频比特率 <br/>
     * imgExtensions 图片的扩展名称，不带点号，如：bmp <br/>
     * outputFile 目标输出文件绝对路径 <br/>
     */
    public boolean concatImages2(String imagesConcatPath, double timeInterval, int width, int height,
            double videoFrameRate, double videoBitRate, String imgExtensions, String outputFile) {
        // Encodes images already sitting in imagesConcatPath as 00001.ext, 00002.ext and so on.
        // Unlike _concatImages, it neither converts images nor rounds width and height up to even
        // values, and it sends its own events.
        boolean isSuccess = false;

        FileUtils.createFile(outputFile);

        if (TextUtils.isEmpty(imagesConcatPath) || timeInterval <= 0 || videoFrameRate <= 0 || videoBitRate <= 0
                || width <= 0 || height <= 0 || !FileUtils.checkFile(outputFile)
                || !FileUtils.isConcatVideoSupport(outputFile) || TextUtils.isEmpty(imgExtensions)
                || !FileUtils.isSnapshotSupport(imgExtensions)) {
            // The output file created just above is removed, so a rejected call leaves no empty
            // file behind.
            FileUtils.deleteDir(outputFile);
            sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS,
                    MediaBase.EventName.CONCAT_IMG);
            return isSuccess;
        }

        // 图片目录路径末尾补上分隔符
        if (!imagesConcatPath.endsWith(File.separator)) {
            imagesConcatPath = imagesConcatPath + File.separator;
        }

        String comment = "";
        if (!TextUtils.isEmpty(mComment)) {
            comment = "-metadata \"comment=" + mComment.replace("\"", "") + "\" ";
        }

        long imageConcatStartTime = System.currentTimeMillis();
        // The input rate is one image per timeInterval seconds, so 2 gives -framerate 0.500000; -r
        // then resamples to videoFrameRate, so at 25 each image fills 50 frames. Locale.US keeps
        // every %f with a dot, and -g 1 makes every frame a keyframe.
        String cmd = String.format(Locale.US, "ffmpeg -threads 4 -y -f image2 -framerate %f -i  %s%s.%s -c:v libx264 -preset ultrafast -crf 23 -g 1 -r %f -pix_fmt yuv420p -b:v %f -s %dx%d %s%s",
                1 / timeInterval, imagesConcatPath, "%05d", imgExtensions, videoFrameRate, videoBitRate, width, height, comment, "\""
                        + outputFile + "\"");
        MRLog.debug(this, "concatImages:" + cmd);
        String result = media_process(libffmpeg_cmd_video_concat, cmd);
        try {
            isSuccess = Integer.parseInt(result) == 0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // 耗时统计
        MRLog.debug(this, "concatTime image ConcatTotalTime:" + (System.currentTimeMillis() - imageConcatStartTime));

        if (isSuccess)
            sendMyHandlerSucccessMessage(MediaBase.EventName.CONCAT_IMG);
        else
            sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, MediaBase.EventName.CONCAT_IMG);
        return isSuccess;
    }

    private boolean _concatImages(ArrayList<String> imagesPathArray, double timeInterval, int width, int height,
            double videoFrameRate, double videoBitRate, String outputFile) {

        // Created only so checkFile passes during validation. It is deleted again right after,
        // whether or not the parameters are valid.
        FileUtils.createFile(outputFile);

        if (imagesPathArray == null || imagesPathArray.size() == 0 || timeInterval <= 0 || videoFrameRate <= 0
                || videoBitRate <= 0 || width <= 0 || height <= 0 || !FileUtils.checkFile(outputFile)
                || !FileUtils.isConcatVideoSupport(outputFile)) {
            FileUtils.deleteDir(outputFile);
            sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS,
                    MediaBase.EventName.CONCAT_IMG);
            return false;
        }
        FileUtils.deleteDir(outputFile);

        boolean isImagesExist = false;
        int imageNum = 0;
        // Rebuilt while images are converted, so progress can be computed during the encode.
        mTotalFrame = 0;
        FileUtils.createDir(CONCAT_IMAGE_PATH);
        long imageTranscodeTotalTime = 0L; // 耗时统计
        for (int i = 0; i < imagesPathArray.size(); i++) {
            String imagePath = imagesPathArray.get(i);
            // Each entry must be non-empty, pass checkPath, and have an extension
            // isFilterImgSupport accepts.
            if (TextUtils.isEmpty(imagePath) || !FileUtils.checkPath(imagePath)
                    || !FileUtils.isFilterImgSupport(imagesPathArray.get(i)))
                continue;
            long imageTranscodeStartTime = System.currentTimeMillis();
            // 按顺序编号转为BMP图片，供ffmpeg以%05d序列读取
            String concatImageName = CONCAT_IMAGE_PATH + String.format("%05d", ++imageNum) + "." + "bmp";
            // Each accepted source, whatever its format, is re-encoded by ffmpeg into a BMP at the
            // numbered name, so the final command needs only one extension.
            media_process(libffmpeg_cmd_none, "ffmpeg -y -i \"" + imagePath + "\" \"" + concatImageName + "\"");

            imageTranscodeTotalTime += System.currentTimeMillis() - imageTranscodeStartTime;
            // Each image adds videoFrameRate * timeInterval, truncated on every add: at 25 fps and
            // 0.5 s each add is 12.5, so the total goes 12, 24, 36.
            mTotalFrame += videoFrameRate * timeInterval; // 按帧率估算总帧数
            MRLog.debug(this, "concatTime imageTranscodeTotalTime:" + imageTranscodeTotalTime);

            isImagesExist = true;
            MRLog.debug(this, "concatImages concatImageName:" + concatImageName);
        }
        if (!isImagesExist) {
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, MediaBase.EventName.CONCAT_IMG);
            return false;
        }

        // 解决h264格式只支持宽和高能被2整除的图片尺寸
        if (width % 2 == 1)
            width = width + 1;
        if (height % 2 == 1)
            height = height + 1;

        String comment = "";
        if (!TextUtils.isEmpty(mComment)) {
            comment = "-metadata \"comment=" + mComment.replace("\"", "") + "\" ";
        }

        long imageConcatStartTime = System.currentTimeMillis();
        // Same encoding as concatImages2, reading the numbered BMP conversions from the shared image
        // folder.
        String cmd = String.format(Locale.US, "ffmpeg -y -f image2 -framerate %f -i  %s%s.%s -c:v libx264 -preset ultrafast -crf 23 -g 1 -r %f -pix_fmt yuv420p -b:v %f -s %dx%d %s%s",
                1 / timeInterval, CONCAT_IMAGE_PATH, "%05d", "bmp", videoFrameRate, videoBitRate, width, height,
                comment, "\"" + outputFile + "\"");
        MRLog.debug(this, "concatImages:" + cmd);
        // The result is parsed the same way as the concat commands: only "0" counts as success.
        String result = media_process(libffmpeg_cmd_video_concat, cmd);
        boolean isSuccess = false;
        try {
            isSuccess = Integer.parseInt(result) == 0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Temp images are removed whether or not encoding worked, so one call's numbered images do
        // not mix with the next call's.
        FileUtils.deleteDir(CONCAT_IMAGE_PATH);// 合并图片后删除临时图片

        // 耗时统计
        MRLog.debug(this, "concatTime image ConcatTotalTime:" + (System.currentTimeMillis() - imageConcatStartTime)
                + " TranscodeTotalTime:" + imageTranscodeTotalTime);

        return isSuccess;
    }

    public boolean mergeAudio(ArrayList<String> audioPathArray, ArrayList<Float> volumeArray, String outputFile) {
        boolean isSuccess = false;
        try {
            isSuccess = _mergeAudios(audioPathArray, volumeArray, outputFile);
            if (isSuccess)
                sendMyHandlerSucccessMessage(MediaBase.EventName.MERGE_AUDIO);
            else
                sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, MediaBase.EventName.MERGE_AUDIO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public void mergeAudioAsyn(final ArrayList<String> audioPathArray, final ArrayList<Float> volumeArray, final String outputFile) {
        if (mediaHandlerThread == null)
            mediaHandlerThread = new MediaHandlerThread("mergeAudio");
        mediaHandlerThread.setmMainHandler(null, new MediaHandlerThread.IMediaRunnable() {
            @Override
            public boolean run() {
                return _mergeAudios(audioPathArray, volumeArray,outputFile);
            }

            @Override
            public void callbackResult(boolean isSuccess) {
                if (isSuccess)
                    sendMyHandlerSucccessMessage(MediaBase.EventName.MERGE_AUDIO);
                else
                    sendMyHandlerErrorMessage(MediaError.ERROR_UNKNOWN, MediaBase.EventName.MERGE_AUDIO);
            }
        });
        mediaHandlerThread.start();
    }

    /**
     * 按音量混合多路音频
     */
    private boolean _mergeAudios(ArrayList<String> audioPathArray, ArrayList<Float> volumeArray, String outputFile) {
        // Failures found here are reported under CONCAT_AUDIO, while the public callers report
        // their own result under MERGE_AUDIO.
        if (audioPathArray == null || audioPathArray.size() == 0
                || !FileUtils.isConcatVideoSupport(outputFile)) {
            sendMyHandlerErrorMessage(MediaError.ERROR_PARAMETERS,
                    MediaBase.EventName.CONCAT_AUDIO);
            return false;
        }
        // The four builders hold the -i inputs, one pan filter per kept input, the list of their
        // labels for amix, and the channel-sum expression for the final pan.
        StringBuilder mergeAudios_cmd_Input = new StringBuilder();
        StringBuilder mergeAudios_cmd_Body = new StringBuilder();
        StringBuilder mergeAudios_cmd_A = new StringBuilder();
        StringBuilder mergeAudios_cmd_C = new StringBuilder();
        int audioCount = 0;
        for (int i = 0; i < audioPathArray.size(); i++) {
            if (TextUtils.isEmpty(audioPathArray.get(i)) || !FileUtils.checkPath(audioPathArray.get(i)))
                continue;

            String audioPath = audioPathArray.get(i);
            if (checkIsAudio(audioPath)) {
                int n = audioCount++; // ffmpeg numbers only the kept inputs
                mergeAudios_cmd_Input.append(" -i \"" + audioPath + "\"");
                // With paths [missing, a.m4a, b.m4a] and volumes [0.5, 0.8, 1.0], a.m4a becomes
                // input 0 with gain 0.8 and b.m4a input 1 with gain 1.0. A null or short volume
                // list gives gain 1.
                if(volumeArray!=null && i<volumeArray.size()){
                    // Labels and channel numbers count the kept inputs n; the volume is list entry i's.
                    mergeAudios_cmd_Body.append("[" + n + ":a]pan=stereo|c0=" + String.valueOf(volumeArray.get(i)) + "*c0|c1="+String.valueOf(volumeArray.get(i))+"*c1 [a" + n + "];");
                }else {
                    mergeAudios_cmd_Body.append("[" + n + ":a]pan=stereo|c0=1*c0|c1=1*c1 [a" + n + "];");
                }
                mergeAudios_cmd_A.append("[a" + n + "]");
                // Each kept input adds two channel numbers joined by plus signs, so two inputs
                // give c0+c1+c2+c3.
                if(n==0) {
                    mergeAudios_cmd_C.append("c" + n*2 + "+c" + (n*2+1));
                }else{
                    mergeAudios_cmd_C.append("+c" + n*2 + "+c" + (n*2+1));
                }
            }


        }
        if (TextUtils.isEmpty(mergeAudios_cmd_Input.toString())) {
            sendMyHandlerErrorMessage(MediaError.ERROR_FILE_NOTFOUND, MediaBase.EventName.CONCAT_AUDIO);
            return false;
        }
        // For two inputs the graph is
        // [0:a]pan…[a0];[1:a]pan…[a1];[a0][a1]amix=inputs=2:duration=longest,pan=mono|c0=c0+c1+c2+c3[aout].
        // [aout] is mapped as the only output, and duration=longest makes the mix last as long as
        // its longest input.
        String cmd = "ffmpeg -y " + mergeAudios_cmd_Input + " -filter_complex \"" + mergeAudios_cmd_Body + mergeAudios_cmd_A + "amix=inputs=" + audioCount + ":duration=longest," + "pan=mono|c0=" + mergeAudios_cmd_C + "[aout]\" -map \"[aout]\" " + outputFile;

        MRLog.debug(this, "mergeAudios:" + cmd);
        String result = media_process(libffmpeg_cmd_video_concat, cmd);
        boolean isSuccess = false;
        try {
            isSuccess = Integer.parseInt(result) == 0;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Kept for every later command on this instance; passing null or an empty string stops the
     * comment from being added.
     */
    public void setVideoComment(String comment) {
        mComment = comment;
    }

    @Override
    protected void MediahandleMessage(Bundle b) {
        int event_type = b.getInt("event_type");
        MRLog.debug(this, "video concat event_type:" + event_type);
        switch (event_type) {
        // Only concat progress events are handled; every other event type is logged and dropped.
        case libffmpeg_event_video_concat_progress:
            int frame_num = b.getInt("frame_num", -1);
            float progress = 0;
            // Progress is frame_num over mTotalFrame, so 150 of 600 gives 0.25. A zero total
            // reports 0, and a missing frame_num gives -1 divided by the total.
            if (mTotalFrame != 0)
                progress = ((float) frame_num / mTotalFrame);
            MRLog.debug(this, "concat num:" + frame_num + " mTotalFrame:" + mTotalFrame + " progress:" + progress);
            // The incoming bundle is reused: the progress float is added to it and the whole
            // bundle goes to the user handler.
            b.putFloat("progress", progress);
            sendUserMessage(b);
            break;
        default:
            break;
        }
    }

}
