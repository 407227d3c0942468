/*
 * Base for native media jobs such as snapshots, transcoding, concatenation and audio mixing.
 * Results travel as Bundles carrying "event_type" and "event_name" to a main-looper handler. That
 * handler forwards done and error events unchanged to the user's Handler and passes every other
 * event type to the subclass through MediahandleMessage. It also offers helpers that open a
 * MediaProbe, read one MediaInfo field and release the probe.
 */
package com.zalsaza.mediarecord2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalsaza.common.MediaError;
import com.zalsaza.common.MediaHandlerThread;

/**
 * @ClassName: MediaBase
 * @Description: 音视频录制基类
 */

public abstract class MediaBase extends MediaNative {
    public MediaHandlerThread mediaHandlerThread = null;
    /**
     * Only ordinal() is sent in bundles, so reordering these constants changes the integers that
     * receivers see.
     */
    public enum EventName{
        SNAPSHOT_SINGLE,
        SNAPSHOT_MULTIPLE,
        VIDEO_EXPORT,
        TRANSCODE_VIDEO,
        TRANSCODE_IMG,
        TRANSCODE_AUDIO,
        CONCAT_VIDEO,
        CONCAT_IMG,
        CONCAT_AUDIO,
        ADJUST_VOLUME,
        MERGE_AUDIO
    };

    private Handler mUserHandler = null;

    /**
     * Field initializers run before this body, so myHandler is already built when it is passed to
     * setHandler.
     */
    public MediaBase(Handler userHandler) {
        setHandler(myHandler);
        mUserHandler = userHandler;
    }

    @Override
    public void release() {
        super.release();

        if(mediaHandlerThread != null)
            mediaHandlerThread.release();
    }

    public void cancel(){
        cancel_media_process();
    }


    /**
     * If no user handler was given, the message is dropped without notice.
     */
    protected void sendUserMessage(Bundle b){
        Message msg = Message.obtain();
        msg.setData(b);
        if (mUserHandler != null) {
            mUserHandler.sendMessage(msg);
        }
    }

    /**
     * Posting here rather than to the user directly means routing always happens on the main
     * thread.
     */
    protected void sendMyHandlerMessage(Bundle b){
        Message msg = Message.obtain();
        msg.setData(b);
        if (myHandler != null) {
            myHandler.sendMessage(msg);
        }
    }

    protected void sendMyHandlerSucccessMessage(EventName eventName){
        Bundle b = new Bundle();
        b.putInt("event_name", eventName.ordinal());
        b.putInt("event_type", libffmpeg_event_done);
        sendMyHandlerMessage(b);
    }

    protected void sendMyHandlerErrorMessage(int ret, EventName eventName){
        MediaError error = new MediaError(ret);
        Bundle b = new Bundle();
        b.putInt("event_type", libffmpeg_event_error);
        b.putInt("event_name", eventName.ordinal());
        b.putString("error", error.getDescription());

        sendMyHandlerMessage(b);
    }
    protected void sendMyHandlerErrorMessage(int ret, EventName eventName, String extendInfo) {
        MediaError error = new MediaError(ret, extendInfo);
        Bundle b = new Bundle();
        b.putInt("event_type", libffmpeg_event_error);
        b.putInt("event_name", eventName.ordinal());
        b.putString("error", error.getDescription());

        sendMyHandlerMessage(b);
    }

    /**
     * Returns bValid so a caller can write if (!checkParams(...)) return; and the error message is
     * already posted on false.
     */
    protected boolean checkParams(boolean bValid, int ret, EventName eventName, String extendInfo) {
        if (!bValid) {
            sendMyHandlerErrorMessage(ret, eventName, extendInfo);
        }

        return bValid;
    }

    protected abstract void MediahandleMessage(Bundle b);

    private final Handler myHandler =  new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int event_type = b.getInt("event_type");
            switch (event_type) {
                // error
                case libffmpeg_event_error:
                {
                    sendUserMessage(b);
                    break;
                }

                // success
                case libffmpeg_event_done:
                {
                    sendUserMessage(b);
                    break;
                }

                default:
                {
                    MediahandleMessage(b);
                    super.handleMessage(msg);
                    break;
                }

            }
        }
    };

    /**
     * Each helper opens and releases its own probe, and returns 0 if the file yields no info.
     */
    protected int getVideoFrames(String filePath) {
        MediaProbe probe = new MediaProbe(null);
        MediaInfo info = probe.getMediaInfo(filePath);
        probe.release();

        return info != null ? info.total_frame : 0;
    }

    protected double getVideoDuration(String filePath) {
        MediaProbe probe = new MediaProbe(null);
        MediaInfo info = probe.getMediaInfo(filePath);
        probe.release();

        return info != null ? info.video_duration : 0;
    }

    protected double getAudioDuration(String filePath) {
        MediaProbe probe = new MediaProbe(null);
        MediaInfo info = probe.getMediaInfo(filePath);
        probe.release();

        return info != null ? info.audio_duration : 0;
    }

    protected MediaInfo getMediaInfo(String filePath) {
        MediaProbe probe = new MediaProbe(null);
        MediaInfo info = probe.getMediaInfo(filePath);
        probe.release();

        return info;
    }
}
