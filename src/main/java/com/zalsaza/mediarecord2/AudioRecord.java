/*
 * Records microphone audio to an MP3 or AAC file through the native MediaRecord encoder. Call
 * setAudioFormat, setOutputFile and the listeners first, since startRecord builds a fresh raw
 * capture and encoder from them on every start. Each captured buffer goes from the capture
 * callback into one reused AudioPacket, stamped with milliseconds since start, then into
 * record_audio_data, and only on success to the raw-data listener. Stop and error events from the
 * encoder come back through MyHandler, which releases both objects, clears isRecording and
 * forwards codes 2, 3 or 6 to mrListener and the user's listener.
 */
package com.zalsaza.mediarecord2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalsaza.common.FileUtils;
import com.zalsaza.mediarecord.AudioRecordRaw;
import com.zalsaza.mediarecord.MediaRecordOnInfoError;
import com.zalsaza.mrlog.MRLog;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * @ClassName: AudioRecord
 * @Description: 音频采集类
 */

public class AudioRecord {
    private static final String TAG = "AudioRecord";
    /**
     * START and END bound the valid formats, so setAudioFormat accepts exactly MP3 and AAC: 65536
     * or 65537 pass, while 65535 or 65538 are rejected.
     */
    public static final int AUDIO_FORMAT_START = 65535;
    public static final int AUDIO_FORMAT_MP3 = 65536;
    public static final int AUDIO_FORMAT_AAC = 65537;
    public static final int AUDIO_FORMAT_END = 65538;

    public static final int AUDIO_SAMPLE_RATE_8000 = 8000;
    public static final int AUDIO_SAMPLE_RATE_16000 = 16000;
    public static final int AUDIO_SAMPLE_RATE_22050 = 22050;
    public static final int AUDIO_SAMPLE_RATE_44100 = 44100;

    private MediaRecord mMediaRecorder;
    private AudioRecordRaw mAudio;

    private boolean isRecording;
    private boolean mIsPaused = false;
    private AudioPacket mAudioPacket = new AudioPacket();

    private long record_start_time;

    private String mOutputFile = null;

    private int mAudioFormat = AUDIO_FORMAT_MP3;
    private int mChannels = 1;
    private int mSampleRate = AUDIO_SAMPLE_RATE_44100;
    private int mAudioBitrate = 64000;

    private AudioRecordRaw.AudioRecordRawOnData mAudioDataListener = null;
    private MediaRecordOnInfoError mInfoErrorListener = null;

    public void setOutputFile(String filename){
        mOutputFile = filename;
    }

    public String getOutputFile(){
        return mOutputFile;
    }

    public int getAudioFormatType() {
        return mAudioFormat;
    }

    /**
     * Returns 0 on success; on -1 every previous setting is kept, including channels, rate and
     * bitrate. Only the format is range-checked, and new values take effect at the next
     * startRecord.
     */
    public int setAudioFormat(int format, int sampleRate, int channels, int bitrate){
        int result = 0;

        if (format > AUDIO_FORMAT_START && format < AUDIO_FORMAT_END) {
            mAudioFormat = format;
            mChannels = channels;
            mSampleRate = sampleRate;
            mAudioBitrate = bitrate;
        } else {
            MRLog.error(this, "invalid audio format");
            result = -1;
        }

        return result;
    }

    public void setAudioRawDataListener(AudioRecordRaw.AudioRecordRawOnData listener) {
        mAudioDataListener = listener;
    }

    public void setInfoErrorListener(MediaRecordOnInfoError listener) {
        mInfoErrorListener = listener;
    }

    /**
     * Calling this while recording returns true without doing anything. isRecording becomes true
     * only after the encoder has started, so capture buffers that arrive earlier are dropped by
     * the data callback.
     */
    public boolean startRecord() {
        boolean result;

        if (isRecording) {
            result = true;
            MRLog.debug(this,"AudioRecord has been started");
        } else {
            MRLog.debug(this,"call");
            if (prepareRecorder()) {
                mMediaRecorder.start();
                record_start_time = System.currentTimeMillis();
                isRecording = true;
                result = true;
            } else {
                MRLog.error(this, "startRecord fail");
                result = false;
            }
        }

        return result;
    }

    /**
     * This does not clear isRecording. That happens only when the handler receives event 3001 or
     * 3000, or when mrListener gets code 2. getRecordState stays true until then.
     */
    public boolean stopRecord() {
        boolean result = true;

        if (!isRecording) {
            MRLog.debug(this,"AudioRecord has been stopped");
        } else {
            MRLog.debug(this, "stopRecord call");
            if (mMediaRecorder.stop(0) < 0) {
                MRLog.error(this, "MediaRecorder stop error");
                result = false;
            }
        }

        return result;
    }

    /**
     * Only sets a flag that the capture callback reads. Timestamps keep counting wall time, so a 2
     * s pause leaves a 2000 ms jump in pts between the buffers on either side of it.
     */
    public void pauseRecord(boolean pause) {
        MRLog.debug(this, "pauseRecord: " + pause);
        mIsPaused = pause;
    }

    public boolean getRecordState() {
        return isRecording;
    }

    /**
     * Returns false, before capture starts, when the format is neither MP3 nor AAC. Otherwise it
     * starts capture and configures a new MediaRecord. Each call replaces mAudio and
     * mMediaRecorder.
     */
    private boolean prepareRecorder(){
        boolean result = false;
        mIsPaused = false;

        int frame_smapler;
        mAudio = new AudioRecordRaw();
        mAudio.setAudioInfoErrorListerner(new MediaRecordOnInfoError() {
            @Override
            public void onInfoError(int what, String info) {
                MRLog.debug(this, what + (info == null ? "" : info));
            }
        });

        mAudio.setAudioDataListener(new AudioRecordRaw.AudioRecordRawOnData() {
            @Override
            public void onAudioData(byte[] buf, int size) {
                // Buffers are encoded only while recording and not paused. Paused buffers are
                // neither encoded nor passed to the listener.
                if (isRecording) {
                    if (!mIsPaused) {
                        // The same packet object is refilled on every callback. For example, a
                        // buffer arriving 250 ms after start gets pts 250.
                        mAudioPacket.data = buf;
                        mAudioPacket.size = size;
                        mAudioPacket.pts = System.currentTimeMillis() - record_start_time;

                        if (mMediaRecorder.record_audio_data(mAudioPacket) < 0) {
                            MRLog.error(this, "record_audio_data fail");
                        } else if(mAudioDataListener != null){
                            mAudioDataListener.onAudioData(buf, size);
                        }
                    }
                }
            }
        });

        if (mAudioFormat == AUDIO_FORMAT_MP3) {
            // 1152 samples per frame is the MP3 frame size and 1024 is the AAC frame size. The
            // capture delivers buffers of this many samples.
            frame_smapler = 1152;
        } else if(mAudioFormat == AUDIO_FORMAT_AAC) {
            frame_smapler = 1024;
        } else {
            MRLog.error(this, "invalid audio format");
            return result;
        }

        mAudio.setFrameSamples(frame_smapler);
        mAudio.start();

        mMediaRecorder = new MediaRecord(myHandler);

        MediaNative.Parameters mediaParams = mMediaRecorder.getParameters();
        if (mOutputFile == null) {
            // When no file was set, the default path is stored back into mOutputFile, so
            // getOutputFile returns it and later starts reuse it.
            mOutputFile = FileUtils.getFileDir() + File.separator + ((mAudioFormat == AUDIO_FORMAT_AAC) ? "test.aac" : "test.mp3");
        }
        mediaParams.filename = mOutputFile;

        mediaParams.enable_video = false;
        mediaParams.audio_bitrate = mAudioBitrate;
        mediaParams.audio_format = mAudioFormat;

        if (mediaParams.audio_format == AUDIO_FORMAT_MP3) {
            mediaParams.audio_frame_samples = 1152;
        } else if (mediaParams.audio_format == AUDIO_FORMAT_AAC) {
            mediaParams.audio_frame_samples = 1024;
        }

        // The output rate and channels come from setAudioFormat, and the source ones come from the
        // capture device, so the two pairs can differ.
        mediaParams.audio_sample_rate = mSampleRate;
        mediaParams.audio_channels = mChannels;
        mediaParams.src_audio_channels = mAudio.getChannels();
        mediaParams.src_audio_sample_rate = mAudio.getSampleRate();
        mMediaRecorder.setParameters(mediaParams);

        result = true;

        return result;
    }

    /**
     * Both fields are nulled, so a second call is a no-op and the next start builds new objects.
     */
    private void releaseRecorder() {
        if (mAudio != null) {
            mAudio.interrupt();
            mAudio = null;
        }

        if(mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    private MediaRecordOnInfoError mrListener = new MediaRecordOnInfoError() {
        @Override
        public void onInfoError(int what, String info) {
            switch (what){
                // recording stopped
                case 2:
                    // The handler has already released before calling here, so this second release
                    // finds null fields and does nothing.
                    releaseRecorder();
                    isRecording = false;
                    break;

                default:
                    break;
            }

            // Every code, not only 2, reaches the user's listener.
            if (mInfoErrorListener != null) {
                mInfoErrorListener.onInfoError(what, info);
            }
        }
    };

    /**
     * Handler's no-argument constructor binds to the current thread's Looper, so AudioRecord must
     * be created on a thread that has one.
     */
    private final Handler myHandler = new MyHandler(this);

    private static class MyHandler extends Handler {
        /**
         * A weak reference keeps pending messages from holding the recorder alive. Messages that
         * arrive after it is collected are ignored.
         */
        private final WeakReference<AudioRecord> mr;

        public MyHandler(AudioRecord audioRecord) {
            mr = new WeakReference<AudioRecord>(audioRecord);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int event_type = b.getInt("event_type");
            AudioRecord recorder = mr.get();

            if (recorder == null){
                return;
            }

            switch (event_type) {
                case MediaNative.libffmpeg_event_media_record_error: {
                    recorder.isRecording = false;
                    recorder.releaseRecorder();
                    int  ret = b.getInt("ret_code");
                    // Error events are reported as code 3, with the native return code in the
                    // text.
                    recorder.mrListener.onInfoError(3, "ret: " + ret);
                    break;
                }

                case MediaNative.libffmpeg_event_media_record_stopped:
                	recorder.isRecording = false;
                    recorder.releaseRecorder();
                    recorder.mrListener.onInfoError(2, "");
                    break;

                case MediaNative.libffmpeg_event_media_record_statistics:
                    recorder.mrListener.onInfoError(6, b.getString("statistics_content"));
                    break;
            }

            super.handleMessage(msg);
        }
    }
}
