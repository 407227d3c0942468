/*
 * Records from a simulated camera through VideoRecord3 and checks what reaches the listeners and
 * the files. setUp installs a microphone, two cameras, an accelerometer, a 640x480
 * VideoGLSurfaceView and a recorder whose codes land in codes as what:info. It then takes the
 * view's renderer and calls its surface and draw callbacks itself, in place of the GL thread.
 * preview pushes NV21 frames through ShadowCamera's callback and draws each one. After an
 * asynchronous stop, tests wait for the 2: code; tearDown releases everything.
 */
package com.zalsaza.mediarecord2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalsaza.mediarecord.MediaRecordOnInfoError;
import com.zalsaza.mediarecord.VideoRecordOnDraw;
import com.zalsaza.mediarecord.VideoRecordOnTouch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.sample.utils.CameraHelper;

/**
 * Camera recording through the GPUImage preview: ShadowCamera is the camera, the test does the GL
 * thread's part (the renderer callbacks) and feeds NV21 preview frames.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecord3Test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A thread-safe list, polled by awaitItem while the listener may still be adding to it.
     */
    private final List<String> codes = new CopyOnWriteArrayList<>();
    private Activity activity;
    private VideoGLSurfaceView view;
    private VideoRecord3 record;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void setUp() throws Exception {
        AudioRecordTest.microphone();
        MediaTestSupport.twoCameras();

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An accelerometer for listeners to register with; cameraSettings watches them come and
        // go.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        view = new VideoGLSurfaceView(activity);
        // Layout gives the view the 640x480 size that touch positions are mapped from.
        view.layout(0, 0, 640, 480);
        record = new VideoRecord3(activity, view, null);
        record.setOnInfoErrorListener(new MediaRecordOnInfoError() {
            public void onInfoError(int what, String info) {
                codes.add(what + ":" + info);
            }
        });
        // The renderer is a private field; the test drives created, changed and one draw before
        // any recording, as the GL thread would.
        renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);
    }

    @After
    public void tearDown() {
        record.releaseAll();
    }

    private SensorManager sensors() {
        return (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    private Camera camera() {
        return ReflectionHelpers.getField(record, "mCameraInstance");
    }

    /** NV21 frames of the camera's preview size at 25 fps, each drawn once. */
    private void preview(int frames) throws InterruptedException {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // NV21 has a full-size luma plane and a half-size interleaved chroma plane, 1.5 bytes per
        // pixel: 640x480 gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 100);
        for (int i = 0; i < frames; i++) {
            // Each frame goes to the preview callback and then to one draw, 40 ms apart for 25
            // fps.
            shadowOf(camera()).invokePreviewCallback(frame);
            renderer.onDrawFrame(null);
            Thread.sleep(40);
        }
    }

    @Test
    public void recordsPreviewFramesAndSound() throws Exception {
        final AtomicInteger frames = new AtomicInteger();
        final AtomicInteger draws = new AtomicInteger();
        // Counts every preview frame and every draw, paused or not.
        record.setVideoRecordOnDataListener(new VideoRecordOnData() {
            public void onVideoData(byte[] data) {
                frames.incrementAndGet();
            }
        });
        record.setVideoRecordOnDrawListener(new VideoRecordOnDraw() {
            public void onDrawFrame(GL10 gl) {
                draws.incrementAndGet();
            }
        });
        File out = new File(tmp.getRoot(), "movie.mp4");
        record.setRecordOutputFile(out.getPath());
        long start = System.currentTimeMillis();
        record.startRecord();
        assertTrue(record.getRecordState());
        // 25 frames recorded, 18 paused and 15 more: 58 in all reach both listeners.
        preview(25);
        record.setRecordingPaused(true);
        long paused = System.currentTimeMillis();
        assertTrue(record.getPausedStatus());
        preview(18);
        record.setRecordingPaused(false);
        long resumed = System.currentTimeMillis();
        preview(15);
        long end = System.currentTimeMillis();
        assertTrue(record.stopRecord());
        // stopRecord returns before the file is finished; the 2: code marks the end, after which
        // the state reads false.
        MediaTestSupport.awaitItem(codes, "2:");
        assertFalse(record.getRecordState());

        assertEquals(58, frames.get());
        assertEquals(58, draws.get());
        MediaInfo info = MediaJobsTest.probe(out);
        assertEquals("h264", info.v_codec_name);
        // The file is portrait, 480 wide and 640 tall.
        assertEquals(480, info.width);
        assertEquals(640, info.height);
        // neither the paused frames nor the paused sound are kept
        double unpaused = (paused - start + end - resumed) / 1000.0;
        assertEquals(unpaused, info.video_duration, unpaused / 10);
        assertEquals("aac", info.audio_codec_name);
        assertEquals(unpaused, info.audio_duration, unpaused / 10);
    }

    @Test
    public void syncStopWithDefaultFileAndOtherSettings() throws Exception {
        // Width 240, height 320 and 15 fps, as the file shows them; sound is off, so no audio
        // codec is found.
        record.setRecordVideo(400000, 240, 320, 15);
        record.setRecordAudio(false, 64000, 1, 44100);
        record.setFilter(null);
        // Camera 1 is the front one, and after the switch its preview is 320 wide.
        record.switchCamera(1);
        assertEquals(1, record.getCurCamera());
        assertEquals(320, camera().getParameters().getPreviewSize().width);
        renderer.onDrawFrame(null);
        record.startRecord();
        long start = System.currentTimeMillis();
        preview(20);
        double recorded = (System.currentTimeMillis() - start) / 1000.0;
        // This form of stop leaves the file ready on return, as the probe right after shows; with
        // no output file set, the name lies in CameraHelper's folder.
        assertTrue(record.stopRecord(true, false));
        String file = record.getRecordOutputFile();
        assertTrue(file, file.startsWith(CameraHelper.getOutputMediaFile(2).getParent()));
        MediaInfo info = MediaJobsTest.probe(new File(file));
        assertEquals(240, info.width);
        assertEquals(320, info.height);
        // within 10% and one frame at 15 fps
        assertEquals(recorded, info.video_duration, recorded / 10 + 1 / 15.0);
        assertNull(info.audio_codec_name);

        // With a 60 s minimum, a stop right after start is refused and recording goes on until
        // releaseAll.
        record.setMinRecordTime(60000);
        record.startRecord();
        assertFalse(record.stopRecord());
        assertTrue(record.getRecordState());
        record.releaseAll();
        assertFalse(record.getRecordState());
    }

    @Test
    public void startBeforeTheStoppedEventAndReleaseRightAfterStop() throws Exception {
        File first = new File(tmp.getRoot(), "first.mp4");
        File second = new File(tmp.getRoot(), "second.mp4");
        record.setRecordOutputFile(first.getPath());
        record.startRecord();
        long start = System.currentTimeMillis();
        preview(10);
        double firstSpan = (System.currentTimeMillis() - start) / 1000.0;
        assertTrue(record.stopRecord());
        record.setRecordOutputFile(second.getPath());
        // The second recording starts before the first one's 2: code has arrived.
        record.startRecord();
        start = System.currentTimeMillis();
        preview(10);
        double secondSpan = (System.currentTimeMillis() - start) / 1000.0;
        // While it waits for the first recording's end, the second keeps recording, and the next
        // 10 frames add to its span.
        MediaTestSupport.awaitItem(codes, "2:");
        start = System.currentTimeMillis();
        preview(10);
        secondSpan += (System.currentTimeMillis() - start) / 1000.0;
        assertTrue(record.stopRecord());
        record.releaseAll();
        // within 10% and one frame at 30 fps
        assertEquals(firstSpan, MediaJobsTest.probe(first).video_duration, firstSpan / 10 + 1 / 30.0);
        assertEquals(secondSpan, MediaJobsTest.probe(second).video_duration, secondSpan / 10 + 1 / 30.0);
    }

    @Test
    public void glEsThreeChoosesTheEffectPipeline() throws Exception {
        ConfigurationInfo info = new ConfigurationInfo();
        // ConfigurationInfo encodes GL ES 3.0 as 0x30000, and a recorder built after this sets up
        // glEffect.
        info.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        record.releaseAll();
        record = new VideoRecord3(activity, new VideoGLSurfaceView(activity), null);
        assertNotNull(ReflectionHelpers.getField(record, "glEffect"));
    }

    @Test
    public void cameraSettings() throws Exception {
        record.enableTorch(true);
        // The torch shows in the camera's own parameters, the focus mode in the copy the recorder
        // returns.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        record.changeFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, record.getCameraParameters().getFocusMode());
        record.setPreviewSize(320, 240);
        assertEquals(320, camera().getParameters().getPreviewSize().width);

        // the orientation listener stops with releaseAll and starts again on resume
        assertFalse(shadowOf(sensors()).getListeners().isEmpty());
        record.releaseAll();
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
        record.onResume();
        assertFalse(shadowOf(sensors()).getListeners().isEmpty());
    }

    private void touch(int action, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    @Test
    public void touchFocusesOnTheAreaAndDoubleTapZooms() throws Exception {
        final List<String> touches = new CopyOnWriteArrayList<>();
        record.setOnVideoRecordTouchListener(new VideoRecordOnTouch() {
            public void onMyTouch(int event, int x, int y, int value) {
                touches.add(event + "@" + x + "," + y + "=" + value);
            }
        });
        // Lets the shadow parameters accept one focus area, so a tap sets one.
        shadowOf(camera().getParameters()).setMaxNumFocusAreas(1);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, 320, 240);
        touch(MotionEvent.ACTION_UP, t + 50, 320, 240);
        // A tap at the view's centre gives a 100-unit square around the centre of the camera's
        // -1000..1000 area.
        assertEquals(new Rect(-50, -50, 50, 50), camera().getParameters().getFocusAreas().get(0).rect);
        // A successful autofocus adds the second entry.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertEquals(Arrays.asList("144@320,240=0", "137@0,0=1"), touches);

        touch(MotionEvent.ACTION_DOWN, t + 100, 10, 5);
        touch(MotionEvent.ACTION_UP, t + 150, 10, 5);
        // the back camera shows turned by 90 degrees: the view's top left is the sensor's bottom left
        assertEquals(new Rect(-1000, 900, -900, 1000), camera().getParameters().getFocusAreas().get(0).rect);
        // The taps at t+200 and t+300 each follow a tap closely, and each reports 145 before its
        // 144, with values 160 and then 161.
        touch(MotionEvent.ACTION_DOWN, t + 200, 12, 8);
        touch(MotionEvent.ACTION_UP, t + 250, 12, 8);
        touch(MotionEvent.ACTION_DOWN, t + 300, 14, 9);
        touch(MotionEvent.ACTION_UP, t + 600, 14, 9);
        touch(MotionEvent.ACTION_DOWN, t + 1000, 14, 9);
        assertEquals(Arrays.asList("144@320,240=0", "137@0,0=1", "144@10,5=0", "145@12,8=160", "144@12,8=0",
                "145@14,9=161", "144@14,9=0"), touches);
    }
}
