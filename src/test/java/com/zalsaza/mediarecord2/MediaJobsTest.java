/*
 * Runs the library's ffmpeg jobs on clips that MediaTestSupport builds with the ffmpeg command,
 * and checks each result by probing the output with MediaProbe. setUp keeps the temporary folder's
 * root and a 2 s, 160x120, 25 fps clip with sound. EventRecorder collects every message the jobs
 * send. awaitResult returns the first matching result it still holds, so a test calls reset before
 * each further job whose event it awaits. Synchronous calls return their success; every job also
 * ends in a result event, of type 0, or -1 with an error string.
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Probe, snapshots, concatenation, images to video and mixing, through Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Bound to the main looper, so the jobs' messages reach it only when a helper idles that
     * looper.
     */
    private final EventRecorder events = new EventRecorder();
    private File dir;
    private File clip;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        // Two seconds at 25 fps give the 50 frames probeReadsTheClip expects, and the sine input
        // gives the audio track that probes as aac.
        clip = clip(dir, "clip.mp4", "160x120", 2, true);
    }

    /**
     * Opens a fresh MediaProbe for one file and releases it before returning, so a call holds
     * nothing open; the other test classes reuse it, and an unreadable file gives null.
     */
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
        // The name ffmpeg reports for its shared MP4/MOV demuxer.
        assertEquals("mov,mp4,m4a,3gp,3g2,mj2", info.format_name);
        assertNull(probe(new File(dir, "missing.mp4")));
    }

    @Test
    public void singleSnapshots() throws Exception {
        MediaSnapshot snapshot = new MediaSnapshot(events);
        File first = new File(dir, "first.jpg");
        // With no size set, the picture keeps the clip's 160 pixel width.
        assertTrue(snapshot.captureSnapshot(clip.getPath(), first.getPath(), 1.0));
        assertEquals(160, probe(first).width);

        // The size holds for later captures on the same object, so the asynchronous capture below
        // comes out 80 wide.
        snapshot.setSnapshotImageSize(80, 60);
        File small = new File(dir, "small.jpg");
        events.reset();
        snapshot.captureSnapshotAsyn(clip.getPath(), small.getPath(), 0.5);
        // The asynchronous capture reports only through the handler; awaitResult idles the main
        // looper until the result arrives.
        assertEquals(0, events.awaitResult(EventName.SNAPSHOT_SINGLE).getInt("event_type"));
        assertEquals(80, probe(small).width);

        events.reset();
        // A missing source makes the synchronous call return false and still post an error event
        // under the same job name.
        assertFalse(snapshot.captureSnapshot(new File(dir, "none.mp4").getPath(), first.getPath(), 1.0));
        Bundle error = events.awaitResult(EventName.SNAPSHOT_SINGLE);
        assertTrue(error.getString("error"), error.getString("error").startsWith("file not found:videoPath:"));
        snapshot.release();
    }

    /** The time of the frame a picture of the counting clip shows: frame n has luma 4n (TV range). */
    private static double pictureTime(File picture) throws Exception {
        // Reads the low byte of one pixel; the picture is gray (cb and cr at 128), so that channel
        // serves.
        int gray = ImageIO.read(picture).getRGB(10, 10) & 0xff;
        // The JPEG holds full-range gray, so gray*219/255+16 gives back the TV-range luma, /4
        // gives the frame and /25 the seconds: a gray of 37 gives 47.78, frame 11.94, 0.478 s.
        // Gray 0 gives 0.16 s, so earlier frames can't be told apart.
        return (gray * 219 / 255.0 + 16) / 4 / 25;
    }

    @Test
    public void snapshotSeries() throws Exception {
        // numbers reach ffmpeg with a decimal point whatever the device's locale
        Locale.setDefault(Locale.GERMANY);
        // Luma rises by 4 each frame (geq's N), so a picture's brightness tells which frame it
        // shows.
        File counting = ffmpeg(new File(dir, "counting.mp4"), "-f", "lavfi", "-i",
                "color=c=black:s=64x48:r=25:d=2,geq=lum='N*4':cb=128:cr=128", "-pix_fmt", "yuv420p");
        MediaSnapshot snapshot = new MediaSnapshot(events);
        File series = tmp.newFolder("series");
        // Start 0.5 s, 4 pictures and a 1.0 s span: the loop expects them at 0.5, 0.75, 1.0 and
        // 1.25 s, in files numbered from 00001.
        assertTrue(snapshot.captureMultipleSnapshot(counting.getPath(), series.getPath(), "jpg", 0.5, 4, 1.0));
        // one step (0.25 s) apart from the start, within half a step
        for (int i = 0; i < 4; i++) {
            assertEquals(0.5 + i * 0.25, pictureTime(new File(series, String.format("%05d.jpg", i + 1))), 0.125);
        }
        // Progress events carry their own event_type rather than a result type, so ofType picks
        // them out of all that was received.
        List<Bundle> progress = events.ofType(MediaNative.libffmpeg_event_snapshot_multiple_progress);
        assertFalse(progress.isEmpty());
        Bundle last = progress.get(progress.size() - 1);
        // The last progress event names its picture as the folder plus its frame_num in five
        // digits, and that file must exist.
        String expected = String.format("%s/%05d.jpg", series.getPath(), last.getInt("frame_num"));
        assertEquals(expected, last.getString("snapshot"));
        assertTrue(new File(expected).exists());

        String prefix = new File(dir, "one-").getPath();
        events.reset();
        // This variant writes to a path prefix instead of a folder: start 1.0 s, 2 pictures and a
        // 1.0 s span put them at 1.0 and 1.5 s, and no third file is made.
        assertTrue(snapshot.captureMultipleSnapshot2(counting.getPath(), prefix, "jpg", 1.0, 2, 1.0));
        assertEquals(1.0, pictureTime(new File(prefix + "00001.jpg")), 0.25);
        assertEquals(1.5, pictureTime(new File(prefix + "00002.jpg")), 0.25);
        assertFalse(new File(prefix + "00003.jpg").exists());
        progress = events.ofType(MediaNative.libffmpeg_event_snapshot_multiple_progress);
        // Each picture reports its share of the count: 1 of 2 is 0.5, 2 of 2 is 1.0.
        assertEquals(0.5f, progress.get(0).getFloat("progress"), 0f);
        assertEquals(1.0f, progress.get(1).getFloat("progress"), 0f);
        snapshot.release();
    }

    @Test
    public void concatVideos() throws Exception {
        // The space in the name checks that such paths reach ffmpeg intact.
        File second = clip(dir, "second clip.mp4", "160x120", 1, true);
        VideoUtils utils = new VideoUtils(events, context);
        // The comment set once applies to every later join on this object, video or audio.
        utils.setVideoComment("two words");
        File out = new File(dir, "joined.mp4");
        utils.concatVideos(new ArrayList<>(Arrays.asList(clip.getPath(), second.getPath())), out.getPath());
        assertEquals(0, events.awaitResult(EventName.CONCAT_VIDEO).getInt("event_type"));
        // 2 s plus 1 s at 25 fps: 75 frames.
        assertEquals(75, probe(out).total_frame);
        assertEquals("two words", probe(out).comment);
        assertFalse(events.ofType(MediaNative.libffmpeg_event_video_concat_progress).isEmpty());

        File list = new File(dir, "list.txt");
        // A list in the form of ffmpeg's concat demuxer that names the 1 s clip twice, so the join
        // lasts 2 s.
        Files.write(list.toPath(), ("file '" + second.getPath() + "'\nfile '" + second.getPath() + "'\n").getBytes());
        File fromList = new File(dir, "fromList.mp4");
        events.reset();
        utils.concatVideos(list.getPath(), fromList.getPath());
        assertEquals(0, events.awaitResult(EventName.CONCAT_VIDEO).getInt("event_type"));
        assertEquals(2.0, probe(fromList).video_duration, 0.1);

        // a first clip turned by 90 degrees passes its rotation on, beside the comment
        File turned = ffmpeg(new File(dir, "turned.mp4"), "-i", clip.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=90");
        File fromTurned = new File(dir, "fromTurned.mp4");
        events.reset();
        utils.concatVideos(new ArrayList<>(Arrays.asList(turned.getPath(), second.getPath())), fromTurned.getPath());
        assertEquals(0, events.awaitResult(EventName.CONCAT_VIDEO).getInt("event_type"));
        assertEquals(90, probe(fromTurned).v_rotate, 0);
        assertEquals("two words", probe(fromTurned).comment);

        // .ts clips get a bitstream filter, for that join only: a join of .wav files follows
        File ts = ffmpeg(new File(dir, "clip.ts"), "-i", clip.getPath(), "-c", "copy");
        File fromTs = new File(dir, "fromTs.mp4");
        events.reset();
        // The same 2 s .ts clip twice gives 4 s of audio.
        utils.concatVideos(new ArrayList<>(Arrays.asList(ts.getPath(), ts.getPath())), fromTs.getPath());
        assertEquals(0, events.awaitResult(EventName.CONCAT_VIDEO).getInt("event_type"));
        assertEquals(4.0, probe(fromTs).audio_duration, 0.1);
        File wav = tone(dir, "a.wav", 1);
        File wavs = new File(dir, "wavs.wav");
        events.reset();
        // Its success and comment show that the filter used for the .ts join does not carry over.
        utils.concatAudios(new ArrayList<>(Arrays.asList(wav.getPath(), wav.getPath())), wavs.getPath());
        assertEquals(0, events.awaitResult(EventName.CONCAT_AUDIO).getInt("event_type"));
        assertEquals("two words", probe(wavs).comment);

        events.reset();
        // An empty list ends in a parameters error event.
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
        // This name has a space too, and the tone lasts 1.5 s, so joining it after the 1 s one
        // gives 2.5 s.
        File b = tone(dir, "b b.wav", 1.5);
        VideoUtils utils = new VideoUtils(events, context);
        File joined = new File(dir, "joined.wav");
        utils.concatAudios(new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())), joined.getPath());
        assertEquals(0, events.awaitResult(EventName.CONCAT_AUDIO).getInt("event_type"));
        assertEquals(2.5, probe(joined).audio_duration, 0.05);

        File mixed = new File(dir, "mixed.wav");
        // inputs are numbered as ffmpeg numbers them, the missing one left out
        assertTrue(utils.mergeAudio(new ArrayList<>(Arrays.asList(new File(dir, "gone.wav").getPath(), a.getPath(), b.getPath())),
                new ArrayList<>(Arrays.asList(0.2f, 0.5f, 1.0f)), mixed.getPath()));
        assertEquals(1.5, probe(mixed).audio_duration, 0.05);

        File mixedAsync = new File(dir, "mixedAsync.wav");
        events.reset();
        // Null volumes are accepted, and a video file serves as an audio input: the 1 s tone mixed
        // with the clip's 2 s sound lasts 2 s.
        utils.mergeAudioAsyn(new ArrayList<>(Arrays.asList(a.getPath(), clip.getPath())), null, mixedAsync.getPath());
        assertEquals(0, events.awaitResult(EventName.MERGE_AUDIO).getInt("event_type"));
        assertEquals(2.0, probe(mixedAsync).audio_duration, 0.05);

        events.reset();
        // With no existing input the synchronous mix returns false, and its error event arrives
        // under CONCAT_AUDIO.
        assertFalse(utils.mergeAudio(new ArrayList<>(Arrays.asList(new File(dir, "gone.wav").getPath())), null, mixed.getPath()));
        assertTrue(events.awaitResult(EventName.CONCAT_AUDIO).getString("error").startsWith("file not found"));
        utils.release();
    }

    @Test
    public void imagesToVideo() throws Exception {
        // German formatting writes decimals with a comma, which the 0.5 s per image must not pick
        // up on its way to ffmpeg.
        Locale.setDefault(Locale.GERMANY);
        File red = image(dir, "red.png", "160x120");
        // A 100x80 JPEG, of another format and size than the PNG it is listed with.
        File blue = ffmpeg(new File(dir, "blue.jpg"), "-f", "lavfi", "-i", "color=c=blue:size=100x80", "-frames:v", "1");
        ArrayList<String> images = new ArrayList<>(Arrays.asList(red.getPath(), new File(dir, "gone.png").getPath(), blue.getPath()));
        VideoUtils utils = new VideoUtils(events, context);
        utils.setVideoComment("two words");
        File out = new File(dir, "images.mp4");
        // 0.5 s per image at 25 fps: the two readable images make 1 s, about 25 frames.
        assertTrue(utils.concatImages(images, 0.5, 161, 121, 25, 500000, out.getPath()));
        MediaInfo info = probe(out);
        // the missing image leaves no gap: both others are in
        assertEquals(25, info.total_frame, 1);
        // The odd width of 161 that was asked for comes out as 162.
        assertEquals(162, info.width);
        assertEquals("two words", info.comment);

        File folder = tmp.newFolder("numbered");
        Files.copy(red.toPath(), new File(folder, "00001.png").toPath());
        Files.copy(red.toPath(), new File(folder, "00002.png").toPath());
        File fromFolder = new File(dir, "fromFolder.mp4");
        // This variant reads numbered files of the given extension from a folder: two copies make
        // 1 s, about 25 frames, and the earlier comment still applies.
        assertTrue(utils.concatImages2(folder.getPath(), 0.5, 160, 120, 25, 500000, "png", fromFolder.getPath()));
        assertEquals(25, probe(fromFolder).total_frame, 1);
        assertEquals("two words", probe(fromFolder).comment);

        events.reset();
        // A list whose only image is missing fails synchronously and posts a file-not-found error.
        assertFalse(utils.concatImages(new ArrayList<>(Arrays.asList(new File(dir, "gone.png").getPath())), 0.5, 160, 120, 25, 500000, out.getPath()));
        assertTrue(events.awaitResult(EventName.CONCAT_IMG).getString("error").startsWith("file not found"));
        utils.release();
    }
}
