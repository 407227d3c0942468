/*
 * Records audio through AudioRecord with a paced synthetic tone as the microphone. It checks the
 * codec and duration of the files it writes, the size of raw-data callbacks and how failures are
 * reported. The listener appends each info code from the recorder. Tests wait for code 2 after a
 * stop that succeeds, or code 3 when the output cannot be written, before probing the file.
 */
package com.zalsaza.mediarecord2;

import static org.junit.Assert.*;

import com.zalsaza.common.FileUtils;
import com.zalsaza.mediarecord.AudioRecordRaw;
import com.zalsaza.mediarecord.MediaRecordOnInfoError;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** AudioRecord with Robolectric's AudioRecord as the microphone. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Copy-on-write because the recorder thread adds codes while the test thread reads them.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final MediaRecordOnInfoError listener = new MediaRecordOnInfoError() {
        public void onInfoError(int what, String info) {
            codes.add(what);
        }
    };

    /**
     * A 440 Hz tone at the pace a microphone gives it (16-bit mono, 44100 Hz): a read returns once
     * the clock has reached its last sample. Each AudioRecord gets its own.
     */
    public static void microphone() {
        // The provider builds a new source per AudioRecord, so each clock starts when its recorder
        // creates it.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            final long started = System.nanoTime();
            long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each sample is two bytes, low byte first; a trailing odd byte is left untouched.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    // Amplitude 8000 keeps the tone well within the 16-bit range.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                // The sleep keeps reads in step with real time: once 44100 samples are written,
                // the read returns no earlier than 1 s after the start, so recorded length follows
                // the clock; a 2048-byte read is 1024 samples, about 23 ms.
                long wait = started + sample * 1000000000L / 44100 - System.nanoTime();
                try {
                    // Sleep takes milliseconds plus the remaining nanoseconds, so the wait is
                    // split into both parts.
                    if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @Before
    public void setUp() {
        microphone();
    }

    @Test
    public void recordsMp3() throws Exception {
        AudioRecord recorder = new AudioRecord();
        recorder.setInfoErrorListener(listener);
        recorder.setOutputFile(new File(tmp.getRoot(), "voice.mp3").getPath());
        // 0 means accepted: MP3 at 22050 Hz, one channel, 64000 bit/s.
        assertEquals(0, recorder.setAudioFormat(AudioRecord.AUDIO_FORMAT_MP3, 22050, 1, 64000));
        long start = System.currentTimeMillis();
        assertTrue(recorder.startRecord());
        assertTrue(recorder.getRecordState());
        Thread.sleep(1000);
        assertTrue(recorder.stopRecord());
        double seconds = (System.currentTimeMillis() - start) / 1000.0;
        MediaTestSupport.awaitItem(codes, 2);
        assertFalse(recorder.getRecordState());
        MediaInfo info = MediaJobsTest.probe(new File(recorder.getOutputFile()));
        assertEquals("mp3", info.audio_codec_name);
        // Duration is measured after stopRecord returns and must match the file within 0.25 s.
        assertEquals(seconds, info.audio_duration, 0.25);
    }

    @Test
    public void recordsAacWithPausesAndRawData() throws Exception {
        final List<Integer> sizes = new CopyOnWriteArrayList<>();
        AudioRecord recorder = new AudioRecord();
        recorder.setInfoErrorListener(listener);
        recorder.setAudioRawDataListener(new AudioRecordRaw.AudioRecordRawOnData() {
            public void onAudioData(byte[] data, int size) {
                sizes.add(size);
            }
        });
        assertEquals(0, recorder.setAudioFormat(AudioRecord.AUDIO_FORMAT_AAC, 44100, 1, 64000));
        // A rejected format returns -1 and leaves the AAC format in place.
        assertEquals(-1, recorder.setAudioFormat(-1, 8000, 2, 1));
        assertEquals(AudioRecord.AUDIO_FORMAT_AAC, recorder.getAudioFormatType());
        long start = System.currentTimeMillis();
        assertTrue(recorder.startRecord());
        Thread.sleep(500);
        recorder.pauseRecord(true);
        // Only unpaused time counts: about 500 ms before the pause plus about 500 ms after
        // resuming.
        long recorded = System.currentTimeMillis() - start;
        // startRecord is expected to return true while the recorder is paused.
        assertTrue(recorder.startRecord());
        Thread.sleep(1000);
        int heard = sizes.size();
        Thread.sleep(200);
        assertEquals("paused frames are dropped", heard, sizes.size());
        recorder.pauseRecord(false);
        long resumed = System.currentTimeMillis();
        Thread.sleep(500);
        assertTrue(recorder.stopRecord());
        recorded += System.currentTimeMillis() - resumed;
        MediaTestSupport.awaitItem(codes, 2);

        File file = new File(recorder.getOutputFile());
        // With no output file set, the recorder writes test.aac in FileUtils.getFileDir().
        assertEquals(new File(FileUtils.getFileDir(), "test.aac"), file);
        MediaInfo info = MediaJobsTest.probe(file);
        assertEquals("aac", info.audio_codec_name);
        assertEquals(recorded / 1000.0, info.audio_duration, 0.25);
        assertFalse(sizes.isEmpty());
        for (int size : sizes) {
            // Every raw-data callback must carry exactly 2048 bytes.
            assertEquals(2048, size);
        }
    }

    @Test
    public void failedStopIsReportedAsCode3() throws Exception {
        AudioRecord recorder = new AudioRecord();
        recorder.setInfoErrorListener(listener);
        // The missing directories make the output unwritable, yet the start still succeeds; the
        // failure shows up after the stop as code 3, with no code 2.
        recorder.setOutputFile(new File(tmp.getRoot(), "no/such/dir/x.mp3").getPath());
        assertTrue(recorder.startRecord());
        Thread.sleep(200);
        assertTrue(recorder.stopRecord());
        MediaTestSupport.awaitItem(codes, 3);
        assertFalse(codes.contains(2));
        assertFalse(recorder.getRecordState());
    }
}
