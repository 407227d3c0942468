/*
 * Runs on its own thread: run() creates the AudioRecord, reads into one reused byte array until it
 * holds exactly one frame, hands that frame on and repeats until the thread is interrupted or a
 * read fails. Settings and listeners must be set before start(), since run() reads the frame size
 * once when it begins.
 */
package com.zalsaza.mediarecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Captures the microphone as 16-bit PCM, mono at 44100 Hz, and hands each full frame of
 * setFrameSamples samples to the AudioRecordRawOnData listener. interrupt() stops the capture and
 * frees the AudioRecord. Errors reach the MediaRecordOnInfoError listener: -2 the AudioRecord
 * cannot be made, -3 it does not start, -4 a read fails.
 */
public class AudioRecordRaw extends Thread {

    /**
     * Every frame comes in the same array, which the next read overwrites, so a listener that
     * keeps the data must copy it before returning.
     */
    public interface AudioRecordRawOnData {
        void onAudioData(byte[] data, int size);
    }

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;

    private int mFrameSamples = 1024;
    private AudioRecordRawOnData mDataListener;
    private MediaRecordOnInfoError mInfoErrorListener;

    public AudioRecordRaw() {
        super("AudioRecordRaw");
    }

    /**
     * Must be set before start(), because run() sizes its buffer from it only once.
     */
    public void setFrameSamples(int frameSamples) {
        mFrameSamples = frameSamples;
    }

    public int getChannels() {
        return CHANNELS;
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    public void setAudioDataListener(AudioRecordRawOnData listener) {
        mDataListener = listener;
    }

    public void setAudioInfoErrorListerner(MediaRecordOnInfoError listener) {
        mInfoErrorListener = listener;
    }

    private void report(int what, String info) {
        // Without an error listener, failures end the thread silently.
        if (mInfoErrorListener != null) {
            mInfoErrorListener.onInfoError(what, info);
        }
    }

    @Override
    public void run() {
        // A frame's bytes are samples × channels × 2 for 16-bit samples, so 1024 × 1 × 2 = 2048.
        byte[] frame = new byte[mFrameSamples * CHANNELS * 2];
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record;
        try {
            // The buffer holds at least two frames, or the platform minimum if that is larger.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 2 * frame.length));
        } catch (RuntimeException e) {
            report(-2, "AudioRecord create fail: " + e);
            return;
        }
        try {
            // A record that did not initialize is still released by the finally block.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                report(-2, "AudioRecord not initialized");
                return;
            }
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                report(-3, "AudioRecord start fail");
                return;
            }
            int filled = 0;
            // Interruption is checked only between reads, so a read in progress finishes first.
            while (!isInterrupted()) {
                // A read can return fewer bytes than asked for, so filled adds up across reads
                // until one frame is complete.
                int n = record.read(frame, filled, frame.length - filled);
                if (n < 0) {
                    report(-4, "AudioRecord read fail: " + n);
                    break;
                }
                filled += n;
                if (filled == frame.length) {
                    if (mDataListener != null) {
                        mDataListener.onAudioData(frame, filled);
                    }
                    filled = 0;
                }
            }
            record.stop();
        } catch (RuntimeException e) {
            // A runtime error during recording is reported as -3, the same code as a failed start.
            report(-3, "AudioRecord fail: " + e);
        } finally {
            // Reached on every path after the record was created, each early return included.
            record.release();
        }
    }
}
