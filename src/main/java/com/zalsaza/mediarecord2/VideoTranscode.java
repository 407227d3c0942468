/*
 * Builds an ffmpeg command line from the path, volume and time fields and runs it through
 * MediaBase's native transcode entry. The setters only store values, so they must be called before
 * audioExtract or adjustVolume. run checks the input path first, then reports the outcome both as
 * a handler event and as its return value.
 */
package com.zalsaza.mediarecord2;

import android.os.Bundle;
import android.os.Handler;

import com.zalsaza.common.FileUtils;
import com.zalsaza.common.MediaError;
import com.zalsaza.mrlog.MRLog;

import java.util.Locale;

/**
 * Audio jobs on one input: extract its audio track, or write it again at another volume, cut to a
 * time span when setMediaTime was called. Results come as TRANSCODE_AUDIO / ADJUST_VOLUME events.
 */
public class VideoTranscode extends MediaBase {
    private String mInputPath = "";
    private String mOutputPath = "";
    private float mVolume = 1.0f;
    private double mStartTime = 0;
    private double mTotalTime = -1;   // -1: the whole input

    public VideoTranscode(Handler handler) {
        super(handler);
    }

    public void setPath(String inputPath, String outputPath) {
        mInputPath = inputPath;
        mOutputPath = outputPath;
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    public void setMediaTime(double startTime, double totalTime) {
        mStartTime = startTime;
        mTotalTime = totalTime;
    }

    /** 提取音频 */
    public boolean audioExtract() {
        // Only the two paths are used here; the volume and the time span are ignored.
        return run(EventName.TRANSCODE_AUDIO,
                String.format("ffmpeg -y -i \"%s\" -vn \"%s\"", mInputPath, mOutputPath));
    }

    /** 调整音量 */
    public boolean adjustVolume() {
        // A -t option is added only when a span was set. For example, start 2, total 5 and volume
        // 0.5 give ffmpeg -y -ss 2.000000 -i "in" -t 5.000000 -vn -af volume=0.500000 "out".
        // Locale.US keeps a dot as the decimal mark.
        String time = mTotalTime < 0 ? "" : String.format(Locale.US, "-t %f ", mTotalTime);
        return run(EventName.ADJUST_VOLUME, String.format(Locale.US,
                "ffmpeg -y -ss %f -i \"%s\" %s-vn -af volume=%f \"%s\"",
                mStartTime, mInputPath, time, mVolume, mOutputPath));
    }

    private boolean run(EventName eventName, String cmd) {
        if (!checkParams(FileUtils.checkPath(mInputPath), MediaError.ERROR_FILE_NOTFOUND, eventName, "inputPath:" + mInputPath)) {
            return false;
        }
        MRLog.debug(this, eventName + ":" + cmd);
        // Only the answer "0" counts as success; null or any other text sends ERROR_NATIVE.
        boolean isSuccess = "0".equals(media_process(libffmpeg_cmd_transcode, cmd));
        if (isSuccess) {
            sendMyHandlerSucccessMessage(eventName);
        } else {
            sendMyHandlerErrorMessage(MediaError.ERROR_NATIVE, eventName);
        }
        return isSuccess;
    }

    @Override
    protected void MediahandleMessage(Bundle b) {
    }
}
