/*
 * Checks two rules without looking at the media's pixels. The first is where a snapshot past a
 * clip's end is taken, read back from the ffmpeg commands MediaSnapshot logs. The second is the
 * exact ffmpeg text VideoFilter builds from scaling, music, colour and overlay settings.
 * Robolectric's ShadowLog keeps the log lines the first test reads.
 */
package com.zalsaza.mediarecord2;

import static com.zalsaza.mediarecord2.MediaTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that the ffmpeg jobs rest on: snapshot timing and VideoFilter's command building. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void snapshotPastTheEndClampsToItThenStepsBack() throws Exception {
        File clip = clip(tmp.getRoot(), "clip.mp4", "160x120", 2, false);
        // A null handler, since this test reads logs rather than events.
        MediaSnapshot snapshot = new MediaSnapshot(null);
        assertTrue(snapshot.captureSnapshot(clip.getPath(), new File(tmp.getRoot(), "end.jpg").getPath(), 99));
        List<String> times = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaSnapshot")) {
            // The time is the fourth space-separated word of each logged ffmpeg command.
            if (item.msg.startsWith("captureSnapshot:ffmpeg")) times.add(item.msg.split(" ")[3]);
        }
        // Asked for 99 s of a 2 s clip, the first command uses the clip's end and the next one 0.1
        // s earlier, each with six decimals.
        assertEquals(Arrays.asList("2.000000", "1.900000"), times);
        snapshot.release();
    }

    @Test
    public void exportCommandKeepsStageAndInputOrder() throws Exception {
        File png = image(tmp.getRoot(), "a.png", "16x16");
        File gif = image(tmp.getRoot(), "b.gif", "16x16");
        File music = tone(tmp.getRoot(), "m.wav", 1);
        VideoFilter filter = new VideoFilter(context);
        filter.setScaleSize(80, 60);
        filter.addGifWaterMark(new ArrayList<>(Arrays.asList(png.getPath())), 1, 2, 1.0, 0.5, 1.0);
        filter.addWaterMark(gif.getPath(), 3, 4, 0, 1);
        filter.setColor(1, 2, 3, 4, 5);
        filter.setVideoFilter(VideoFilter.VIDEO_FILTER_BLACKWHITE);
        filter.setBackgroundMusic(music.getPath(), 1.0f, 0.5f, false);
        // Setting the loop end to the list's size puts every GIF entry into this one command.
        filter.mGifWaterMarkLoopEndIndex = filter.getGifEntryListSize();

        // Stages keep a fixed order rather than the order of the calls: scale, the audio mix, the
        // black-and-white colour step and then setColor's (red, green and blue to rm, gm and bm),
        // the plain watermark, and last the one-entry GIF list repeating in 0.5 s windows from 1.0
        // s to 2.0 s, each closed 0.001 s early.
        assertEquals(" scale=80:60,"
                + "[0:a] pan=stereo|c0=1.500000*c0|c1=1.500000*c1 [a1], [1:a] pan=stereo|c0=0.500000*c0|c1=0.500000*c1 [a2],"
                + "[a1][a2]amix=duration=longest,pan=stereo|c0=c0+c1|c1=c2+c3 ,pan=stereo|c0=c0+c1|c1=c0+c1[a],"
                + "colorbalance=rm=0:bm=0:gm=0,eq=brightness=0:saturation=0,"
                + "colorbalance=rm=1.0:bm=3.0:gm=2.0,eq=brightness=4.0:saturation=5.0,"
                + "overlay=3:4:enable=between(t\\,0.0\\,1.0),"
                + "overlay=1:2:enable=between(t\\,1.0\\,1.499)+between(t\\,1.5\\,1.999)", filter.getmCmdOutput_Middle(true, true));
        // Inputs come in a matching order: the music, then the plain watermark with -ignore_loop
        // 0, then the GIF entry.
        assertEquals("-i \"" + music.getPath() + "\" -ignore_loop 0 -i \"" + gif.getPath() + "\" -i \"" + png.getPath() + "\" ",
                filter.getmCmdOutput_Head());
        // without audio in the video the music is only an input
        assertFalse(filter.getmCmdOutput_Middle(false, true).contains("amix"));
        assertTrue(filter.getmCmdOutput_Head().startsWith("-i \"" + music.getPath() + "\" "));
    }
}
