/*
 * Probes a clip, joins it to itself with VideoUtils, then captures a JPEG snapshot of the joined
 * file, printing the probe data, each event and the results. The SDK classes post their events to
 * a main-looper Handler. Nothing is printed from those events until the test idles the looper
 * after each call.
 */
package com.zalsaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalsaza.mediarecord2.MediaInfo;
import com.zalsaza.mediarecord2.MediaProbe;
import com.zalsaza.mediarecord2.MediaSnapshot;
import com.zalsaza.mediarecord2.VideoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The SDK used as an app would: probe a clip, join it to itself, take a snapshot of the result and
 * print what came back. Robolectric is the host. Run it with
 * mvn -B test -Dtest=Example -Dclip=/path/to/clip.mp4 (without -Dclip it makes a clip with ffmpeg).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        File dir = Files.createTempDirectory("media-sdk-example").toFile();
        String clip = System.getProperty("clip");
        // Without a clip property, ffmpeg writes a 2 s 320x240 test pattern with a sine tone;
        // waitFor makes sure the file exists before it is probed.
        if (clip == null) {
            clip = new File(dir, "clip.mp4").getPath();
            new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                    "-f", "lavfi", "-i", "sine", "-t", "2", "-pix_fmt", "yuv420p", clip).inheritIO().start().waitFor();
        }
        // Messages reach this handler only when the main looper is idled, which is why each job is
        // followed by idle().
        Handler events = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                // event_name defaults to -1 when absent; progress and error are printed only when
                // present in the bundle.
                System.out.println("event " + b.getInt("event_type") + " name " + b.getInt("event_name", -1)
                        + (b.containsKey("progress") ? " progress " + b.getFloat("progress") : "")
                        + (b.containsKey("error") ? " error " + b.getString("error") : ""));
            }
        };

        MediaProbe probe = new MediaProbe(null);
        MediaInfo info = probe.getMediaInfo(clip);
        // The probe is released right after reading its info, since only the returned MediaInfo is
        // used later.
        probe.release();
        System.out.println("probe: " + info.v_codec_name + " " + info.width + "x" + info.height + " " + info.frame_rate
                + " fps, " + info.total_frame + " frames, " + info.duration + " s, audio " + info.audio_codec_name);

        String joined = new File(dir, "joined.mp4").getPath();
        VideoUtils utils = new VideoUtils(events, RuntimeEnvironment.getApplication());
        // The list is copied into an ArrayList because concatVideos takes that type.
        utils.concatVideos(new ArrayList<>(Arrays.asList(clip, clip)), joined);
        shadowOf(Looper.getMainLooper()).idle();
        utils.release();

        String snapshot = new File(dir, "snapshot.jpg").getPath();
        MediaSnapshot snapshots = new MediaSnapshot(events);
        // 1.5 s falls inside the joined file, which lasts about 4 s when the clip is the generated
        // 2 s one.
        System.out.println("snapshot: " + snapshots.captureSnapshot(joined, snapshot, 1.5) + " " + snapshot);
        shadowOf(Looper.getMainLooper()).idle();
        snapshots.release();
        System.out.println("joined: " + new File(joined).length() + " bytes in " + joined);
    }
}
