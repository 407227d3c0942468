/*
 * transcodeVideo captures a Handler for the caller's looper and submits a Callable to a single
 * worker thread. The Callable reports completion, cancellation or failure through that handler,
 * then rethrows so that Future.get sees the error too. transcode works in two phases. First it
 * pumps the video track from the extractor through the decoder, a raw buffer copy and the encoder
 * into the muxer, and it starts the muxer once the encoder reports its format. Then it copies the
 * audio samples unchanged. Cancelling the returned Future with interruption stops the pump at its
 * next loop turn.
 */
package com.zalsaza.mediacodec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import com.zalsaza.mediacodec.format.MediaFormatStrategy;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Re-encodes a file's video track with MediaCodec (decoder to encoder, frames handed on as
 * buffers) into the format that the strategy gives, keeps its audio track as it is, and writes both
 * with MediaMuxer. Jobs run one at a time on a worker; the Listener is called on the thread of the
 * Looper that was current when transcodeVideo was called (the main looper otherwise).
 */
public class MediaTranscoder {
    /**
     * Each dequeue waits at most 10 ms, so the pump loop keeps turning and checks for interruption
     * often.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * All callers share this one instance, and so one worker, so their jobs queue behind each
     * other.
     */
    private static final MediaTranscoder sInstance = new MediaTranscoder();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public interface Listener {
        /** progress from 0 to 1 */
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    public static MediaTranscoder getInstance() {
        return sInstance;
    }

    public Future<Void> transcodeVideo(final FileDescriptor inFileDescriptor, final String outPath,
            final MediaFormatStrategy outFormatStrategy, final Listener listener) {
        Looper looper = Looper.myLooper();
        // A thread without a looper falls back to the main thread for its callbacks.
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // The Callable needs its own Future to tell cancellation from failure, but that Future
        // exists only after submit returns, so it is passed in through this reference.
        final AtomicReference<Future<Void>> futureReference = new AtomicReference<Future<Void>>();
        Future<Void> future = mExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Exception caught = null;
                try {
                    transcode(inFileDescriptor, outPath, outFormatStrategy, handler, listener);
                } catch (Exception e) {
                    caught = e;
                }
                final Exception exception = caught;
                handler.post(new Runnable() {
                    public void run() {
                        if (exception == null) {
                            listener.onTranscodeCompleted();
                        } else if (futureReference.get().isCancelled()) {
                            listener.onTranscodeCanceled();
                        } else {
                            listener.onTranscodeFailed(exception);
                        }
                    }
                });
                if (exception != null) {
                    // Rethrowing makes Future.get report the same exception that the listener
                    // received.
                    throw exception;
                }
                return null;
            }
        });
        futureReference.set(future);
        return future;
    }

    private void transcode(FileDescriptor in, String outPath, MediaFormatStrategy strategy,
            Handler handler, final Listener listener) throws IOException, InterruptedException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        try {
            extractor.setDataSource(in);
            int videoTrack = -1;
            int audioTrack = -1;
            // Only the first video track and the first audio track are used; any other tracks are
            // skipped.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (videoTrack < 0 && mime.startsWith("video/")) videoTrack = i;
                if (audioTrack < 0 && mime.startsWith("audio/")) audioTrack = i;
            }
            if (videoTrack < 0) {
                throw new IllegalArgumentException("no video track");
            }
            MediaFormat videoFormat = extractor.getTrackFormat(videoTrack);
            // The strategy's format chooses the encoder. Below, the duration in microseconds times
            // the frame rate over one million estimates the frame count: 10,000,000 µs at 30 fps
            // gives 300. Multiplying first keeps the fraction from being lost, and without both
            // keys the count is 0 and no progress is sent.
            MediaFormat outFormat = strategy.createVideoOutputFormat(videoFormat);
            // frames the input should hold, for the progress
            long expectedFrames = videoFormat.containsKey(MediaFormat.KEY_DURATION)
                    && videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? videoFormat.getLong(MediaFormat.KEY_DURATION) * videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE) / 1000000
                    : 0;

            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            // Neither codec gets a Surface, so frames pass between them as byte buffers that this
            // loop copies.
            decoder.configure(videoFormat, null, null, 0);
            decoder.start();
            encoder = MediaCodec.createEncoderByType(outFormat.getString(MediaFormat.KEY_MIME));
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            // Only the video track is selected, so readSampleData returns video samples until that
            // track ends.
            extractor.selectTrack(videoTrack);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean extractorDone = false;
            boolean decoderDone = false;
            boolean encoderDone = false;
            int muxerVideoTrack = -1;
            int muxerAudioTrack = -1;
            long frames = 0;
            // Each turn feeds the decoder, moves one decoded frame into the encoder and drains one
            // encoder output; the loop ends only when the encoder passes on the end-of-stream
            // flag.
            while (!encoderDone) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                if (!extractorDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        if (size < 0) {
                            // An empty buffer flagged end-of-stream tells the decoder that the
                            // input is over, and the flag later shows up on its output.
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            extractorDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decoderDone) {
                    int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index >= 0) {
                        // Waits without limit for an encoder input buffer and holds the decoder's
                        // output until one is free.
                        int encoderIndex = encoder.dequeueInputBuffer(-1);
                        ByteBuffer decoded = decoder.getOutputBuffer(index);
                        ByteBuffer input = encoder.getInputBuffer(encoderIndex);
                        // At most the room in the encoder's buffer is copied; the limit makes put
                        // copy exactly size bytes from the decoder buffer's current position.
                        int size = Math.min(info.size, input.remaining());
                        decoded.limit(decoded.position() + size);
                        input.put(decoded);
                        // Passing on the decoder's flags carries end-of-stream to the encoder,
                        // which is what eventually sets encoderDone.
                        encoder.queueInputBuffer(encoderIndex, 0, size, info.presentationTimeUs, info.flags);
                        decoder.releaseOutputBuffer(index, false);
                        decoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    }
                }
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The muxer needs all its tracks before start, so the audio track is added here
                // next to the video one, with the extractor's audio format unchanged.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    muxerVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                    if (audioTrack >= 0) {
                        muxerAudioTrack = muxer.addTrack(extractor.getTrackFormat(audioTrack));
                    }
                    muxer.start();
                } else if (index >= 0) {
                    // Codec config data is left out because it already comes with the format given
                    // to addTrack; empty buffers carry only flags.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(muxerVideoTrack, encoder.getOutputBuffer(index), info);
                        frames++;
                        if (expectedFrames > 0) {
                            // Capped at 1.0 because the estimate can be lower than the real frame
                            // count.
                            final double progress = Math.min(1.0, (double) frames / expectedFrames);
                            handler.post(new Runnable() {
                                public void run() {
                                    listener.onTranscodeProgress(progress);
                                }
                            });
                        }
                    }
                    encoder.releaseOutputBuffer(index, false);
                    encoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            // Unselecting video before selecting audio makes the extractor return only audio
            // samples in the second phase.
            extractor.unselectTrack(videoTrack);

            if (audioTrack >= 0) {
                extractor.selectTrack(audioTrack);
                // Each audio sample must fit in 256 KiB, and readSampleData reads one sample at a
                // time.
                ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
                while (true) {
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0) break;
                    // info is reused from the video loop, with offset 0 and each sample's own time
                    // and flags.
                    info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                    muxer.writeSampleData(muxerAudioTrack, buffer, info);
                    extractor.advance();
                    // Resets position and limit so that the next read starts at the beginning of
                    // the buffer.
                    buffer.clear();
                }
            }
            // stop is reached only on success; on any exception the finally block still releases
            // the codecs, the muxer and the extractor.
            muxer.stop();
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
        }
    }
}
