/*
 * Runs MediaCodecTranscode against shadow codecs and checks the outcome through EventRecorder. The
 * decoder and encoder copy each buffer through, and the encoder keeps its configured format so the
 * tests can read the chosen size and rate. Each videoTranscode call reports asynchronously. Tests
 * therefore wait with awaitResult or sleep and idle before checking progress (type 5000), success
 * (0) or error events. Two volatile flags let a test slow the decoder down or make it throw.
 */
package com.zalsaza.mediacodec;

import static com.zalsaza.mediarecord2.MediaTestSupport.*;
import static org.junit.Assert.*;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.zalsaza.mediarecord2.MediaBase.EventName;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * MediaCodecTranscode with Robolectric's MediaExtractor, MediaCodec and MediaMuxer as the device's
 * codecs: the input file (made with ffmpeg, so that the probe reads it) is registered as a 2 s,
 * 25 fps video track of 50 samples and an audio track.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCodecTranscodeTest {
    /**
     * Bytes per video sample and the codec buffer size: 50 samples make a 50000-byte video track.
     */
    private static final int FRAME = 1000;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final EventRecorder events = new EventRecorder();
    private File clip;
    private MediaFormat encoded;
    /**
     * Volatile because the test thread sets these while the codec callbacks may read them on
     * another thread.
     */
    private volatile long decodeMillis;
    private volatile boolean decoderFails;

    @Before
    public void setUp() throws Exception {
        clip = clip(tmp.getRoot(), "clip.mp4", "160x120", 2, true);
        // Every descriptor maps to the one registered source, so the extractor finds the tracks
        // below for any opened file, including the rotated copy.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            public String toString(FileDescriptor fd, long offset) {
                return "clip";
            }
        });
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 120);
        video.setLong(MediaFormat.KEY_DURATION, 2000000);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // A 2 s track at 25 fps, i.e. 50 samples of FRAME bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"), video, new byte[50 * FRAME]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), new byte[3000]);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME, FRAME,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (decoderFails) throw new IllegalStateException("decoder broke");
                        try {
                            Thread.sleep(decodeMillis);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        out.put(in);
                    }
                }));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME, FRAME,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Captured so the tests can check the width, height and frame rate the
                        // transcoder asked for.
                        encoded = format;
                    }
                }));
    }

    private MediaCodecTranscode transcoder(String output) {
        MediaCodecTranscode transcode = new MediaCodecTranscode(events);
        transcode.setPath(clip.getPath(), new File(tmp.getRoot(), output).getPath());
        return transcode;
    }

    @Test
    public void transcodesTheClip() throws Exception {
        MediaCodecTranscode transcode = transcoder("out.mp4");
        // Odd sizes are rounded up to even ones: 161x121 is expected to encode as 162x122.
        transcode.setVideoSize(161, 121);
        transcode.setVideoFrameRate(20);
        transcode.setMediaTime(0, 2);
        transcode.setCRFandMaxrate(23, 1000000);
        transcode.setVideoComment("comment");
        transcode.videoTranscode();
        assertEquals(0, events.awaitResult(EventName.TRANSCODE_VIDEO).getInt("event_type"));
        assertEquals(162, encoded.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(122, encoded.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(20, encoded.getInteger(MediaFormat.KEY_FRAME_RATE));
        List<Bundle> progress = events.ofType(5000);
        // 2 s at 20 fps gives 40 frames, reported over 10 progress events, the last at 1.0.
        assertEquals(10, progress.size());
        Bundle last = progress.get(progress.size() - 1);
        assertEquals(1.0f, last.getFloat("progress"), 0f);
        assertEquals(40, last.getInt("frame_num"));
        // Expected size is all video bytes plus the audio track: 50 times 1000 plus 3000 is 53000.
        assertEquals(50 * FRAME + 3000, new File(tmp.getRoot(), "out.mp4").length());
        ParcelFileDescriptor source = ReflectionHelpers.getField(transcode, "mSourceDescriptor");
        assertFalse("the source is closed", source.getFileDescriptor().valid());
        transcode.release();
    }

    @Test
    public void sizeAndSpanDefaults() throws Exception {
        // The rotate tag makes the default output size swap to 120x160 when no size is set.
        clip = ffmpeg(new File(tmp.getRoot(), "turned.mp4"), "-i", clip.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=90");
        MediaCodecTranscode transcode = transcoder("turned-out.mp4");
        // The span is cut to the clip's end: from 1.5 s of a 2 s clip, 0.5 s at 25 fps is 12.5,
        // expected as 13 frames.
        transcode.setMediaTime(1.5, 5);
        transcode.videoTranscode();
        assertEquals(0, events.awaitResult(EventName.TRANSCODE_VIDEO).getInt("event_type"));
        assertEquals(120, encoded.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(160, encoded.getInteger(MediaFormat.KEY_HEIGHT));
        List<Bundle> progress = events.ofType(5000);
        assertEquals("0.5 s at 25 fps", 13, progress.get(progress.size() - 1).getInt("frame_num"));

        events.reset();
        transcode.setMediaTime(5, 1);
        transcode.videoTranscode();
        assertEquals(0, events.awaitResult(EventName.TRANSCODE_VIDEO).getInt("event_type"));
        progress = events.ofType(5000);
        // A start at 5 s lies past the end, so the run starts at 0 and covers 1 s: 25 frames.
        assertEquals("a start past the end starts at 0", 25, progress.get(progress.size() - 1).getInt("frame_num"));
        transcode.release();
    }

    @Test
    public void errorPaths() throws Exception {
        MediaCodecTranscode missing = new MediaCodecTranscode(events);
        missing.setPath(new File(tmp.getRoot(), "none.mp4").getPath(), new File(tmp.getRoot(), "x.mp4").getPath());
        missing.videoTranscode();
        assertTrue(events.awaitResult(EventName.TRANSCODE_VIDEO).getString("error").startsWith("file not found:mMediaPath:"));
        events.reset();
        missing.setPath(clip.getPath(), new File(tmp.getRoot(), "found.mp4").getPath());
        // The same object works after a failed run once it has a valid path.
        missing.videoTranscode();
        assertEquals(0, events.awaitResult(EventName.TRANSCODE_VIDEO).getInt("event_type"));

        events.reset();
        // A plain file named plain makes plain/out.mp4 an output path whose parent is not a
        // directory.
        tmp.newFile("plain");
        transcoder("plain/out.mp4").videoTranscode();
        assertTrue(events.awaitResult(EventName.TRANSCODE_VIDEO).getString("error").startsWith("file is illegal:outputPath:"));

        events.reset();
        MediaCodecTranscode rejected = transcoder("again.mp4");
        rejected.setVideoFrameRate(0);
        rejected.videoTranscode();
        assertTrue(events.awaitResult(EventName.TRANSCODE_VIDEO).getString("error").startsWith("file is illegal:mMediaPath:"));
        events.reset();
        // A second run on the same object, with no settings changed, is expected to succeed.
        rejected.videoTranscode();
        assertEquals(0, events.awaitResult(EventName.TRANSCODE_VIDEO).getInt("event_type"));

        events.reset();
        decoderFails = true;
        transcoder("broken.mp4").videoTranscode();
        // A codec exception comes back as native execute fail followed by the exception's string.
        assertEquals("native execute fail:java.lang.IllegalStateException: decoder broke",
                events.awaitResult(EventName.TRANSCODE_VIDEO).getString("error"));
    }

    @Test
    public void cancelStopsTheRun() throws Exception {
        // 40 ms per frame makes 50 frames take about 2 s, so a cancel after 300 ms lands mid-run.
        decodeMillis = 40;
        MediaCodecTranscode transcode = transcoder("cancelled.mp4");
        transcode.videoTranscode();
        Thread.sleep(300);
        transcode.cancel();
        Thread.sleep(500);
        // After the cancel, the extra sleep and idle() let queued events arrive before the check
        // for missing success and error events.
        idle();
        assertTrue(events.ofType(0).isEmpty());
        assertTrue(events.ofType(-1).isEmpty());
        List<Bundle> progress = events.ofType(5000);
        assertTrue(progress.get(progress.size() - 1).getFloat("progress") < 1.0f);
    }
}
