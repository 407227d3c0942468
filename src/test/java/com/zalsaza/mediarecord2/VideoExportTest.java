/*
 * Exports clips through VideoExport with VideoFilter settings, then checks the probed outputs, the
 * progress events and, for batched runs, the ffmpeg commands VideoExport logs. The export helper
 * sets a filter and paths and runs the job synchronously or asynchronously. It then awaits a
 * successful VIDEO_EXPORT result and releases the exporter before probing. Tests reset the
 * recorder before each further export, since awaitResult takes the first result it holds. setUp
 * gives a 2 s, 160x120 clip with sound and a 32x32 PNG mark.
 */
package com.zalsaza.mediarecord2;

import static com.zalsaza.mediarecord2.MediaTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;

import com.zalsaza.mediarecord2.MediaBase.EventName;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Export with VideoFilter, through Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class VideoExportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final EventRecorder events = new EventRecorder();
    private File dir;
    private File clip;
    private File png;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        clip = clip(dir, "clip.mp4", "160x120", 2, true);
        png = image(dir, "mark.png", "32x32");
    }

    /**
     * The filter may be null, as exportScalesInputsOver1280 passes it; even after a synchronous
     * success the helper still expects the result event.
     */
    private MediaInfo export(VideoFilter filter, File input, String name, boolean async) throws Exception {
        VideoExport export = new VideoExport(events, context);
        export.setmVideoFilter(filter);
        File out = new File(dir, name);
        export.setPath(input.getPath(), out.getPath());
        if (async) {
            export.filterVideoExportAsyn();
        } else {
            assertTrue(export.filterVideoExport());
        }
        assertEquals(0, events.awaitResult(EventName.VIDEO_EXPORT).getInt("event_type"));
        export.release();
        return MediaJobsTest.probe(out);
    }

    @Test
    public void exportAppliesFiltersOverlaysAndSettings() throws Exception {
        VideoFilter filter = new VideoFilter(context);
        filter.setVideoFilter(VideoFilter.VIDEO_FILTER_BLUE);
        filter.setColor(0.1f, 0.2f, 0.3f, 0.1f, 0.5f);
        // addWaterMark, addBarrage and addGifWaterMark hand out indices from one shared count: 0,
        // 1, then 2.
        assertEquals(0, filter.addWaterMark(png.getPath(), 10, 10, 0.5, 1.5));
        assertEquals(1, filter.addBarrage(png.getPath(), 0, 20, 0, 10, 0, 1.5));
        // Three copies of the mark as GIF entries, 0.1 s each, over 1.0 s.
        assertEquals(2, filter.addGifWaterMark(new ArrayList<>(Collections.nCopies(3, png.getPath())), 5, 5, 0, 0.1, 1.0));
        VideoExport settings = null;
        MediaInfo info;
        {
            VideoExport export = new VideoExport(events, context);
            export.setmVideoFilter(filter);
            // Constant-quality mode at CRF 30, and the frame rate drops from the clip's 25 to 15.
            export.setMode(VideoExport.MODE_CRF);
            export.setCRF(30);
            export.setFrameRate(15);
            // The double quotes never reach the output, whose comment probes as say hi.
            export.setVideoComment("say \"hi\"");
            File out = new File(dir, "filtered.mp4");
            export.setPath(clip.getPath(), out.getPath());
            assertTrue(export.filterVideoExport());
            info = MediaJobsTest.probe(out);
            export.release();
        }
        assertEquals(0, events.awaitResult(EventName.VIDEO_EXPORT).getInt("event_type"));
        List<Bundle> progress = events.ofType(MediaNative.libffmpeg_event_filter_progress);
        assertFalse(progress.isEmpty());
        // The last progress event lies within 0.05 of 1.0.
        assertEquals(1.0f, progress.get(progress.size() - 1).getFloat("progress"), 0.05f);
        assertEquals(15.0, info.frame_rate, 0.01);
        assertEquals("say hi", info.comment);
        assertEquals("aac", info.audio_codec_name);
        // No scale was set, so the clip's 160 width stays.
        assertEquals(160, info.width);

        // a silent clip with a colour change alone
        VideoFilter color = new VideoFilter(context);
        color.setColor(0.1f, 0.2f, 0.3f, 0.1f, 0.5f);
        events.reset();
        // A 1 s clip without sound, exported with a colour change alone, keeps its 1 s length.
        assertEquals(1.0, export(color, clip(dir, "silent.mp4", "160x120", 1, false), "color.mp4", false).video_duration, 0.1);

        // the hardware path takes a file name with a percent sign as it is
        events.reset();
        VideoExport hardware = new VideoExport(events, context);
        hardware.setPath(clip(dir, "100%.mp4", "160x120", 1, true).getPath(), new File(dir, "hardware.mp4").getPath());
        // No filter is set, and true selects the hardware path; the percent sign in the input name
        // must not break it.
        hardware.filterVideoExportAsyn(true);
        assertEquals(0, events.awaitResult(EventName.VIDEO_EXPORT).getInt("event_type"));
        hardware.release();
    }

    @Test
    public void exportLoopsOrCutsOneBackgroundMusic() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        File silent = clip(dir, "silent.mp4", "160x120", 2, false);
        // A 1 s tone for a 2 s clip without sound.
        File music = tone(dir, "music.mp3", 1);
        VideoFilter looped = new VideoFilter(context);
        // With looping on, the music fills the clip's 2 s, both asynchronously and when the same
        // filter runs again synchronously.
        looped.setBackgroundMusic(music.getPath(), 0.5f, 1.0f, true);
        assertEquals(2.0, export(looped, silent, "looped.mp4", true).audio_duration, 0.1);
        events.reset();
        assertEquals(2.0, export(looped, silent, "looped-again.mp4", false).audio_duration, 0.1);

        events.reset();
        VideoFilter once = new VideoFilter(context);
        once.setBackgroundMusic(music.getPath(), 0.5f, 1.0f, false);
        // Without looping, the output's audio stays at the music's 1 s.
        assertEquals(1.0, export(once, silent, "once.mp4", false).audio_duration, 0.1);

        events.reset();
        VideoFilter mixed = new VideoFilter(context);
        mixed.setBackgroundMusic(music.getPath(), 0.5f, 1.0f, true);
        // With the clip's own sound as well, the looped music still ends at the clip's 2 s.
        assertEquals(2.0, export(mixed, clip, "mixed.mp4", false).audio_duration, 0.1);
    }

    @Test
    public void exportMixesSeveralBackgroundMusics() throws Exception {
        VideoFilter filter = new VideoFilter(context);
        assertEquals(0, filter.addBackgroundMusic(tone(dir, "a.mp3", 2).getPath(), 0, 1.0f, false));
        // b starts at 1.2 s and lasts 0.5 s, so it ends at 1.7 s.
        assertEquals(1, filter.addBackgroundMusic(tone(dir, "b.wav", 0.5).getPath(), 1.2, 0.5f, false));
        assertEquals(2, filter.addBackgroundMusic(tone(dir, "c.mp3", 0.3).getPath(), 0, 1.0f, false));
        MediaInfo info = export(filter, clip, "multi.mp4", false);
        assertEquals("aac", info.audio_codec_name);
        // With the clip's sound mixed in, the audio runs past 1.5 s.
        assertTrue("audio " + info.audio_duration, info.audio_duration > 1.5);
        // Adding several tracks leaves the loop flag off.
        assertFalse(filter.isBackgroundMusicLoop());

        // built again, for a silent clip: the mix is a's length, as long as the clip
        events.reset();
        File silent = clip(dir, "silent.mp4", "160x120", 2, false);
        // The same filter on a clip without sound: the mix takes a's 2 s, matching the clip.
        assertEquals(2.0, export(filter, silent, "multi-silent.mp4", false).audio_duration, 0.1);
    }

    @Test
    public void exportBlendsMvWithAMakerFilterPassedThrough() throws Exception {
        VideoFilter filter = new VideoFilter(context);
        // A 2 s clip without sound is blended over the input as the MV layer, with a filter on
        // top, and the output keeps the input's 2 s.
        filter.setMV(clip(dir, "mv.mp4", "160x120", 2, false).getPath());
        filter.setVideoFilter(VideoFilter.VIDEO_FILTER_WHITENING);
        MediaInfo info = export(filter, clip, "mv-out.mp4", false);
        assertEquals(2.0, info.video_duration, 0.1);
    }

    @Test
    public void exportScalesInputsOver1280() throws Exception {
        File big = clip(dir, "big.mp4", "1366x768", 0.5, true);
        // No filter at all: 1366x768 is wider than 1280, so it comes out 1280x720 with the ratio
        // kept (768*1280/1366 = 719.6, to 720).
        MediaInfo info = export(null, big, "scaled.mp4", false);
        assertEquals(1280, info.width);
        assertEquals(720, info.height);
    }

    @Test
    public void exportRunsManyGifFramesInBatches() throws Exception {
        VideoFilter filter = new VideoFilter(context);
        // 41 entries of 0.04 s from 0 s over 2 s; with the limit of 33 set below, the logs show
        // runs of 20, 20 and 1 overlays.
        filter.addGifWaterMark(new ArrayList<>(Collections.nCopies(41, png.getPath())), 0, 0, 0, 0.04, 2);
        VideoExport export = new VideoExport(events, context);
        export.setGifMaxCount(33);
        export.setmVideoFilter(filter);
        File out = new File(dir, "batched.mp4");
        export.setPath(clip.getPath(), out.getPath());
        assertTrue(export.filterVideoExport());
        assertEquals(2.0, MediaJobsTest.probe(out).video_duration, 0.1);
        List<Bundle> progress = events.ofType(MediaNative.libffmpeg_event_filter_progress);
        assertEquals(1.0f, progress.get(progress.size() - 1).getFloat("progress"), 0.05f);
        // a second export, with no new setPath, reads the clip again in batches of the same size
        assertTrue(export.filterVideoExport());
        List<String> runs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoExport")) {
            if (item.msg.startsWith("filterVideoExport:")) runs.add(item.msg);
        }
        // Two exports with three runs each.
        assertEquals(runs.toString(), 6, runs.size());
        // each export: runs of 20, 20 and the 1 frame left, the first reading the clip, each next
        // what the one before wrote
        String between = File.separator + "filterCommon" + File.separator + "filterExport1.mp4\"";
        for (int i = 0; i < 6; i += 3) {
            assertTrue(runs.get(i), runs.get(i).startsWith("filterVideoExport:ffmpeg -y -i \"" + clip.getPath() + "\""));
            assertTrue(runs.get(i), runs.get(i).endsWith(between));
            assertTrue(runs.get(i + 1), runs.get(i + 1).contains(between + " "));
            assertTrue(runs.get(i + 2), runs.get(i + 2).endsWith("\"" + out.getPath() + "\""));
            // Splitting a command on overlay= and counting the gaps gives how many overlays it
            // holds.
            assertEquals(20, runs.get(i).split("overlay=").length - 1);
            assertEquals(20, runs.get(i + 1).split("overlay=").length - 1);
            assertEquals(1, runs.get(i + 2).split("overlay=").length - 1);
        }
        export.release();
    }

    @Test
    public void exportReportsBadInputs() throws Exception {
        VideoExport export = new VideoExport(events, context);
        export.setPath(new File(dir, "gone.mp4").getPath(), new File(dir, "out.mp4").getPath());
        // A missing input fails synchronously and posts a file-not-found error.
        assertFalse(export.filterVideoExport());
        assertTrue(events.awaitResult(EventName.VIDEO_EXPORT).getString("error").startsWith("file not found"));

        events.reset();
        // An audio-only file is refused as a video source, and nothing is written.
        export.setPath(tone(dir, "tone.wav", 1).getPath(), new File(dir, "out.mp4").getPath());
        assertFalse(export.filterVideoExport());
        assertTrue(events.awaitResult(EventName.VIDEO_EXPORT).getString("error").startsWith("file formats no support"));
        assertFalse(new File(dir, "out.mp4").exists());
        export.release();
    }

    @Test
    public void ffplayGraphsRunInFfmpeg() throws Exception {
        VideoFilter filter = new VideoFilter(context);
        filter.addWaterMark(png.getPath(), 10, 10, 0.5, 1.5);
        filter.addBarrage(png.getPath(), 0, 20, 0, 10, 0, 1.5);
        filter.setColor(0.1f, 0.2f, 0.3f, 0.1f, 0.5f);
        // The ffplay graph labels its chain [in], [out1] and [out2] and loads each mark with
        // movie=; the colour step comes first although it was set last.
        String graph = filter.getFFPlayFilterCmd();
        assertEquals("[in]colorbalance=rm=0.1:bm=0.3:gm=0.2,eq=brightness=0.1:saturation=0.5[out1];"
                + "movie=" + png.getPath() + " [watermark];[out1][watermark] overlay=10:10:enable=between(t\\,0.5\\,1.5)[out2];"
                + "movie=" + png.getPath() + " [watermark];[out2][watermark] overlay=x='if(gte(t,0.0),((t-0.0)*20)+0,NAN)'"
                + ":y='if(gte(t,0.0),((t-0.0)*10)+0,NAN)':enable=between(t\\,0.0\\,1.5)", graph);
        // Running the graph as ffmpeg's -vf shows that ffmpeg parses it.
        ffmpeg(new File(dir, "played.mp4"), "-i", clip.getPath(), "-vf", graph);
    }
}
