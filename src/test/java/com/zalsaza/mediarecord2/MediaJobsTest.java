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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Probe, snapshots, concatenation, images to video and mixing, through Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final EventRecorder events = new EventRecorder();
    private File dir;
    private File clip;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        clip = clip(dir, "clip.mp4", "160x120", 2, true);
    }

    static MediaInfo probe(File file) {
        MediaProbe probe = new MediaProbe(null);
        MediaInfo info = probe.getMediaInfo(file.getPath());
        probe.release();
        return info;
    }

    @Test
    public void probeReadsTheClip() {
        MediaInfo info = probe(clip);
        assertEquals("h264", info.v_codec_name);
        assertEquals("aac", info.audio_codec_name);
        assertEquals(160, info.width);
        assertEquals(120, info.height);
        assertEquals(25.0, info.frame_rate, 0.01);
        assertEquals(50, info.total_frame);
        assertEquals(2.0, info.video_duration, 0.05);
        assertEquals(2.0, info.audio_duration, 0.05);
        assertEquals(2.0, info.duration, 0.05);
        assertEquals("mov,mp4,m4a,3gp,3g2,mj2", info.format_name);
        assertNull(probe(new File(dir, "missing.mp4")));
    }

    @Test
    public void singleSnapshots() throws Exception {
        MediaSnapshot snapshot = new MediaSnapshot(events);
        File first = new File(dir, "first.jpg");
        assertTrue(snapshot.captureSnapshot(clip.getPath(), first.getPath(), 1.0));
        assertEquals(160, probe(first).width);

        snapshot.setSnapshotImageSize(80, 60);
        File small = new File(dir, "small.jpg");
        events.reset();
        snapshot.captureSnapshotAsyn(clip.getPath(), small.getPath(), 0.5);
        assertEquals(0, events.awaitResult(EventName.SNAPSHOT_SINGLE).getInt("event_type"));
        assertEquals(80, probe(small).width);

        events.reset();
        assertFalse(snapshot.captureSnapshot(new File(dir, "none.mp4").getPath(), first.getPath(), 1.0));
        Bundle error = events.awaitResult(EventName.SNAPSHOT_SINGLE);
        assertTrue(error.getString("error"), error.getString("error").startsWith("file not found:videoPath:"));
        snapshot.release();
    }

    @Test
    public void snapshotSeries() throws Exception {
        MediaSnapshot snapshot = new MediaSnapshot(events);
        File series = tmp.newFolder("series");
        assertTrue(snapshot.captureMultipleSnapshot(clip.getPath(), series.getPath(), "jpg", 0, 5, 1.0));
        assertTrue(new File(series, "00001.jpg").exists());
        assertTrue(new File(series, "00005.jpg").exists());
        List<Bundle> progress = events.ofType(MediaNative.libffmpeg_event_snapshot_multiple_progress);
        assertFalse(progress.isEmpty());
        Bundle last = progress.get(progress.size() - 1);
        String expected = String.format("%s/%05d.jpg", series.getPath(), last.getInt("frame_num"));
        assertEquals(expected, last.getString("snapshot"));
        assertTrue(new File(expected).exists());

        File async = tmp.newFolder("async");
        events.reset();
        snapshot.captureMultipleSnapshotAsyn2(clip.getPath(), async.getPath(), "png", 0.5, 2, 1.0);
        assertEquals(0, events.awaitResult(EventName.SNAPSHOT_MULTIPLE).getInt("event_type"));
        assertTrue(new File(async, "00002.png").exists());

        String prefix = new File(dir, "one-").getPath();
        assertTrue(snapshot.captureMultipleSnapshot2(clip.getPath(), prefix, "jpg", 0, 2, 1.0));
        assertTrue(new File(prefix + "00001.jpg").exists());
        assertTrue(new File(prefix + "00002.jpg").exists());
        snapshot.release();
    }

    @Test
    public void concatVideos() throws Exception {
        File second = clip(dir, "second.mp4", "160x120", 1, true);
        VideoUtils utils = new VideoUtils(events, context);
        File out = new File(dir, "joined.mp4");
        utils.concatVideos(new ArrayList<>(Arrays.asList(clip.getPath(), second.getPath())), out.getPath());
        assertEquals(0, events.awaitResult(EventName.CONCAT_VIDEO).getInt("event_type"));
        assertEquals(75, probe(out).total_frame);
        assertFalse(events.ofType(MediaNative.libffmpeg_event_video_concat_progress).isEmpty());

        File list = new File(dir, "list.txt");
        Files.write(list.toPath(), ("file " + second.getPath() + "\nfile " + second.getPath() + "\n").getBytes());
        File fromList = new File(dir, "fromList.mp4");
        events.reset();
        utils.concatVideos(list.getPath(), fromList.getPath());
        assertEquals(0, events.awaitResult(EventName.CONCAT_VIDEO).getInt("event_type"));
        assertEquals(2.0, probe(fromList).video_duration, 0.1);

        File async = new File(dir, "async.mp4");
        events.reset();
        utils.concatVideosAsyn(new ArrayList<>(Arrays.asList(second.getPath(), clip.getPath())), async.getPath());
        assertEquals(0, events.awaitResult(EventName.CONCAT_VIDEO).getInt("event_type"));
        assertEquals(3.0, probe(async).video_duration, 0.1);

        events.reset();
        utils.concatVideos(new ArrayList<String>(), out.getPath());
        assertTrue(events.awaitResult(EventName.CONCAT_VIDEO).getString("error").startsWith("parameters error"));
        events.reset();
        utils.concatVideos(new ArrayList<>(Arrays.asList(new File(dir, "gone.mp4").getPath())), out.getPath());
        assertTrue(events.awaitResult(EventName.CONCAT_VIDEO).getString("error").startsWith("file not found"));
        utils.release();
    }

    @Test
    public void concatAndMixAudios() throws Exception {
        File a = tone(dir, "a.wav", 1);
        File b = tone(dir, "b.wav", 1.5);
        VideoUtils utils = new VideoUtils(events, context);
        File joined = new File(dir, "joined.wav");
        utils.concatAudios(new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())), joined.getPath());
        assertEquals(0, events.awaitResult(EventName.CONCAT_AUDIO).getInt("event_type"));
        assertEquals(2.5, probe(joined).audio_duration, 0.05);

        File mixed = new File(dir, "mixed.wav");
        assertTrue(utils.mergeAudio(new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())),
                new ArrayList<>(Arrays.asList(0.5f, 1.0f)), mixed.getPath()));
        assertEquals(1.5, probe(mixed).audio_duration, 0.05);

        File mixedAsync = new File(dir, "mixedAsync.wav");
        events.reset();
        utils.mergeAudioAsyn(new ArrayList<>(Arrays.asList(a.getPath(), clip.getPath())), null, mixedAsync.getPath());
        assertEquals(0, events.awaitResult(EventName.MERGE_AUDIO).getInt("event_type"));
        assertEquals(2.0, probe(mixedAsync).audio_duration, 0.05);

        events.reset();
        assertFalse(utils.mergeAudio(new ArrayList<>(Arrays.asList(new File(dir, "gone.wav").getPath())), null, mixed.getPath()));
        assertTrue(events.awaitResult(EventName.CONCAT_AUDIO).getString("error").startsWith("file not found"));
        utils.release();
    }

    @Test
    public void imagesToVideo() throws Exception {
        File red = image(dir, "red.png", "160x120");
        File blue = ffmpeg(new File(dir, "blue.jpg"), "-f", "lavfi", "-i", "color=c=blue:size=100x80", "-frames:v", "1");
        ArrayList<String> images = new ArrayList<>(Arrays.asList(red.getPath(), blue.getPath()));
        VideoUtils utils = new VideoUtils(events, context);
        File out = new File(dir, "images.mp4");
        assertTrue(utils.concatImages(images, 0.5, 161, 121, 25, 500000, out.getPath()));
        MediaInfo info = probe(out);
        assertEquals(25, info.total_frame, 1);
        assertEquals(162, info.width);

        File async = new File(dir, "imagesAsync.mp4");
        events.reset();
        utils.concatImagesAsyn(images, 1.0, 160, 120, 10, 500000, async.getPath());
        assertEquals(0, events.awaitResult(EventName.CONCAT_IMG).getInt("event_type"));
        assertEquals(20, probe(async).total_frame, 1);

        File folder = tmp.newFolder("numbered");
        Files.copy(red.toPath(), new File(folder, "00001.png").toPath());
        Files.copy(red.toPath(), new File(folder, "00002.png").toPath());
        File fromFolder = new File(dir, "fromFolder.mp4");
        assertTrue(utils.concatImages2(folder.getPath(), 0.5, 160, 120, 25, 500000, "png", fromFolder.getPath()));
        assertEquals(25, probe(fromFolder).total_frame, 1);

        events.reset();
        assertFalse(utils.concatImages(new ArrayList<>(Arrays.asList(new File(dir, "gone.png").getPath())), 0.5, 160, 120, 25, 500000, out.getPath()));
        assertTrue(events.awaitResult(EventName.CONCAT_IMG).getString("error").startsWith("file not found"));
        utils.release();
    }
}
