package com.zalsaza.mediarecord2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test inputs made with Debian's ffmpeg, and a handler that keeps every event it is sent.
 */
public class MediaTestSupport {

    /** Runs ffmpeg (quiet, overwriting) with these arguments; fails the test when it fails. */
    public static File ffmpeg(File out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        assertEquals("ffmpeg " + cmd, 0, p.waitFor());
        return out;
    }

    /** A clip of seconds at size and 25 fps, with a sine tone unless silent. */
    public static File clip(File dir, String name, String size, double seconds, boolean withAudio) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25"));
        if (withAudio) args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100"));
        args.addAll(Arrays.asList("-t", String.valueOf(seconds), "-pix_fmt", "yuv420p"));
        return ffmpeg(new File(dir, name), args.toArray(new String[0]));
    }

    public static File tone(File dir, String name, double seconds) throws Exception {
        return ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "sine=frequency=660:sample_rate=44100", "-t", String.valueOf(seconds));
    }

    public static File image(File dir, String name, String size) throws Exception {
        return ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "color=c=red:size=" + size, "-frames:v", "1");
    }

    /** Keeps the data of every message it gets, on the main looper. */
    public static class EventRecorder extends Handler {
        public final List<Bundle> events = new ArrayList<>();

        public EventRecorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            events.add(new Bundle(msg.getData()));
        }

        /** Forgets every event, also those still queued. */
        public void reset() {
            idle();
            events.clear();
        }

        public List<Bundle> ofType(int eventType) {
            idle();
            List<Bundle> found = new ArrayList<>();
            for (Bundle b : events) {
                if (b.getInt("event_type") == eventType) found.add(b);
            }
            return found;
        }

        /** The result event (0 success, -1 error) for that job, waiting for it when it runs on a worker. */
        public Bundle awaitResult(MediaBase.EventName name) throws InterruptedException {
            for (int i = 0; i < 1200; i++) {
                idle();
                for (Bundle b : events) {
                    int type = b.getInt("event_type", 1);
                    if ((type == 0 || type == -1) && b.getInt("event_name", -1) == name.ordinal()) return b;
                }
                Thread.sleep(50);
            }
            fail("no result event for " + name + " in " + events);
            return null;
        }
    }

    /** Camera 0 faces back, camera 1 front, as phones mount them. */
    public static void twoCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Runs the main looper until the list holds the item, for up to a minute. */
    public static <T> void awaitItem(List<T> list, T item) throws InterruptedException {
        for (int i = 0; i < 1200 && !list.contains(item); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(item + " not in " + list, list.contains(item));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
