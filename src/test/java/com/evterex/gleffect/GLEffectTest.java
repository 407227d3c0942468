/*
 * Exercises the camera preview and GL effect classes under Robolectric.
 * MediaTestSupport.twoCameras() prepares the camera shadows before each test. Each test plays the
 * GL thread itself, calling onSurfaceCreated, then onSurfaceChanged, then onDrawFrame in the order
 * a renderer receives them. Camera state and delivered frames are then checked through shadows and
 * reflection. The ShadowDeletes list of deleted program ids outlives a single test. The remaining
 * tests cover the camera helpers' flash, focus and pause handling, the rotation coordinate tables
 * and the order in which EffectPiper chains its effects.
 */
package com.evterex.gleffect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Pair;

import com.evterex.gleffect.camera.CameraInterface;
import com.evterex.gleffect.camera.preview.CameraGLSurfaceView;
import com.evterex.gleffect.effect.Effect;
import com.evterex.gleffect.effect.EffectPiper;
import com.evterex.gleffect.effect.ExternalTextureTransformer;
import com.evterex.gleffect.effect.HorizontalFlipEffect;
import com.evterex.gleffect.effect.TextureDisplayer;
import com.evterex.gleffect.effect.VerticalFlipEffect;
import com.evterex.gleffect.effect.WhitenEffect;
import com.zalsaza.mediarecord2.MediaTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Camera effects with ShadowCamera as the camera; the test calls the renderer callbacks that the
 * GL thread would call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GLEffectTest.ShadowDeletes.class)
public class GLEffectTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Keeps the programs that were deleted. */
    @Implements(GLES20.class)
    public static class ShadowDeletes extends ShadowGLES20 {
        /**
         * Static, so it holds ids from every test in the run; checks use contains, which stays
         * correct however many ids build up.
         */
        static final List<Integer> programs = new ArrayList<>();

        @Implementation
        protected static void glDeleteProgram(int program) {
            // Only records the id and never calls the parent shadow, so no real deletion happens.
            programs.add(program);
        }
    }
    private Activity activity;

    @Before
    public void setUp() {
        MediaTestSupport.twoCameras();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void glEffectHandsOutEffectFrames() throws Exception {
        final List<Integer> frames = new ArrayList<>();
        GLEffect glEffect = new GLEffect(new GLSurfaceView(activity));
        glEffect.setOnDataReceiveListener(new GLEffect.OnDataReceiveListener() {
            public boolean onIfNeedData() {
                return true;
            }

            public void onDataRead(byte[] data, int width, int height) {
                // Four bytes per pixel, so a 480x640 frame must arrive as 1228800 bytes.
                assertEquals(width * height * 4, data.length);
                // Packs the size into one number so a frame compares as a single int, e.g. 480 and
                // 640 give 4800640.
                frames.add(width * 10000 + height);
            }
        });
        final CameraHelper helper = new CameraHelper();
        assertTrue(helper.openCamera(0));
        glEffect.onSurfaceCreated(null, null);
        glEffect.onSurfaceChanged(null, 1080, 1920);
        glEffect.setUpSurfaceTexture(activity, helper.getCamera(), 0);
        // A draw before setEffect must deliver nothing, because the check below expects exactly
        // the two frames drawn after it.
        glEffect.onDrawFrame(null);
        assertTrue(shadowOf(helper.getCamera()).isPreviewing());
        EffectPiper piper = new EffectPiper();
        // The effects are built for 480x640, the size the delivered frames are expected to have.
        piper.addEffect(new WhitenEffect(0.5f, 480, 640));
        piper.addEffect(new HorizontalFlipEffect(480, 640));
        piper.addEffect(new VerticalFlipEffect(480, 640));
        glEffect.setEffect(piper);
        glEffect.onDrawFrame(null);
        glEffect.onDrawFrame(null);
        assertEquals(Arrays.asList(4800640, 4800640), frames);

        // a camera switch waits for the GL thread to set the new camera up, then skips one frame
        assertTrue(helper.switchCamera());
        assertEquals(1, helper.getCameraId());
        // setUpSurfaceTexture waits for onDrawFrame to do the setup, so it runs on its own thread
        // while this thread keeps drawing.
        Thread setup = new Thread(new Runnable() {
            public void run() {
                glEffect.setUpSurfaceTexture(activity, helper.getCamera(), helper.getCameraId());
            }
        });
        setup.start();
        while (setup.isAlive()) {
            glEffect.onDrawFrame(null);
            // A 10 ms join bounds each wait, so drawing continues until the setup thread has
            // returned.
            setup.join(10);
        }
        // Frames drawn during the setup loop may already be in the list, hence the clear before
        // counting.
        assertNull("the effect goes with a setup", ReflectionHelpers.getField(glEffect, "effect"));
        frames.clear();
        glEffect.onDrawFrame(null);
        // The first frame after a setup is skipped; the next one is delivered again.
        assertTrue(frames.isEmpty());
        glEffect.onDrawFrame(null);
        assertEquals(Arrays.asList(4800640), frames);

        glEffect.onPause();
        glEffect.onDrawFrame(null);
        // The transformer is released on the first draw after onPause, and later draws deliver no
        // frames, so the count stays at one.
        assertNull(ReflectionHelpers.getField(glEffect, "externalTextureTransformer"));
        glEffect.onDrawFrame(null);
        assertEquals(1, frames.size());
    }

    @Test
    public void cameraHelperSettings() {
        CameraHelper helper = new CameraHelper();
        assertTrue(helper.openCamera(0));
        Camera camera = helper.getCamera();
        // The shadow preview is 640 wide, while effect frames come out as 480x640.
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertFalse(helper.isFlashSupport(camera));
        // Until the shadow lists supported modes, isFlashSupport is false; with off and torch
        // listed, toggleFlash alternates between the two.
        shadowOf(camera.getParameters()).setSupportedFlashModes("off", "torch");
        camera.getParameters().setFlashMode("off");
        assertTrue(helper.isFlashSupport(camera));
        helper.toggleFlash();
        assertEquals("torch", camera.getParameters().getFlashMode());
        helper.toggleFlash();
        assertEquals("off", camera.getParameters().getFlashMode());
        helper.focus(null);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        helper.onPause();
        assertNull(helper.getCamera());
        assertTrue(shadowOf(camera).isReleased());
        helper.onResume();
        // onResume reopens the camera id that was open before the pause.
        assertEquals(0, helper.getCameraId());
        helper.closeCamera();
        helper.onResume();
        // After closeCamera, onResume opens nothing.
        assertNull(helper.getCamera());
    }

    @Test
    public void cameraViewDrawsEffectsAndSavesJpegs() throws Exception {
        final int[] effectData = new int[1];
        CameraGLSurfaceView view = new CameraGLSurfaceView(activity);
        // a pause and resume before any camera is chosen opens none
        view.onPause();
        view.onResume();
        view.onDrawFrame(null);
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mCameraInterface"), "mCamera"));
        view.setNeedData(true);
        view.setOnDataReceiveListener(new CameraGLSurfaceView.OnDataReceiveListener() {
            public void onEffectData() {
                effectData[0]++;
            }
        });
        // Only a change to an existing camera returns true: the current id 0 and the out-of-range
        // id 2 both return false.
        assertTrue(view.switchToCamera(0));
        assertFalse(view.switchToCamera(0));
        assertFalse(view.switchToCamera(2));
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 1080, 1920);
        view.onDrawFrame(null);
        view.onDrawFrame(null);
        view.onDrawFrame(null);
        // Three draws give two callbacks, since the first draw after setup delivers no effect
        // data.
        assertEquals(2, effectData[0]);
        assertEquals(new Pair<>(480, 640), view.getPreviewSize());
        assertTrue(view.getBackFront());
        assertEquals(2, view.getCameraNumber());

        File jpeg = new File(tmp.getRoot(), "shot.jpg");
        view.saveJPEG(jpeg.getPath());
        // saveJPEG works in the background; waitForJPEGs blocks until the file is written, before
        // the image is read.
        view.waitForJPEGs();
        assertEquals(480, ImageIO.read(jpeg).getWidth());
        assertEquals(640, ImageIO.read(jpeg).getHeight());

        // The back camera's drawer is fetched before the toggle so its program id can be looked
        // for among the deletions afterwards.
        Object backDrawer = ReflectionHelpers.getField(view, "mEffectDrawer");
        assertTrue(view.toggleCamera());
        view.onDrawFrame(null);
        assertFalse(view.getBackFront());
        assertTrue("the old drawer is deleted", ShadowDeletes.programs.contains(ReflectionHelpers.<Integer>getField(backDrawer, "mProgram")));
        Camera front = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mCameraInterface"), "mCamera");
        assertTrue(shadowOf(front).isPreviewing());
        view.focus(null);
        assertTrue(shadowOf(front).hasRequestedAutoFocus());

        view.onPause();
        assertTrue(shadowOf(front).isReleased());
        File after = new File(tmp.getRoot(), "after.jpg");
        view.saveJPEG(after.getPath());
        view.waitForJPEGs();
        // With the camera released, a save writes no file.
        assertFalse(after.exists());
        view.onResume();
        view.onDrawFrame(null);
        // onResume reopens the front camera chosen before the pause rather than going back to
        // camera 0.
        assertFalse(view.getBackFront());
    }

    @Test
    public void flashCyclesAndCamerasAlternate() {
        CameraInterface cameras = new CameraInterface();
        cameras.doOpenCamera(0);
        Camera camera = ReflectionHelpers.getField(cameras, "mCamera");
        // With the shadow's default modes, supporting on is enough; the flash then alternates
        // between off and on.
        assertTrue("on counts as flash", cameras.isFlashSupport());
        cameras.switchFlash();
        assertEquals("off", camera.getParameters().getFlashMode());
        cameras.switchFlash();
        assertEquals("on", camera.getParameters().getFlashMode());
        shadowOf(camera.getParameters()).setSupportedFlashModes("off", "torch");
        cameras.switchFlash();
        // Once only off and torch are supported, switchFlash alternates between off and torch
        // instead.
        assertEquals("off", camera.getParameters().getFlashMode());
        cameras.switchFlash();
        assertEquals("torch", camera.getParameters().getFlashMode());

        assertTrue(cameras.switchCamera(null, null));
        assertFalse(cameras.getBackFront());
        // Each switchCamera call moves to the other camera, so two calls return to the back camera
        // with the preview still running.
        assertTrue(cameras.switchCamera(null, null));
        assertTrue(cameras.getBackFront());
        assertTrue(cameras.isPreviewing());
        cameras.doStartPreview(new SurfaceTexture(1), null);
        assertTrue("a second start keeps the preview", shadowOf((Camera) ReflectionHelpers.getField(cameras, "mCamera")).isPreviewing());
    }

    @Test
    public void transformerTablesAndPiperOrder() {
        // assertSame requires the shared table instances for 0, 90, 180 and 270 degrees, not
        // copies; any other angle yields null.
        assertSame(TextureDisplayer.TEXTURE_COORDINATE, new ExternalTextureTransformer(0, 1, 1).getTextureCoordinate());
        assertSame(TextureDisplayer.TEXTURE_COORDINATE_ROTATE90, new ExternalTextureTransformer(90, 1, 1).getTextureCoordinate());
        assertSame(TextureDisplayer.TEXTURE_COORDINATE_ROTATE180, new ExternalTextureTransformer(180, 1, 1).getTextureCoordinate());
        assertSame(TextureDisplayer.TEXTURE_COORDINATE_ROTATE270, new ExternalTextureTransformer(270, 1, 1).getTextureCoordinate());
        assertNull(new ExternalTextureTransformer(45, 1, 1).getTextureCoordinate());
        float[] flipped = new VerticalFlipEffect(1, 1).getTextureCoordinate();
        // The table holds four x,y pairs: the vertical flip keeps each x and maps each y to 1
        // minus y.
        for (int i = 0; i < 8; i += 2) {
            assertEquals(TextureDisplayer.TEXTURE_COORDINATE[i], flipped[i], 0f);
            assertEquals(1 - TextureDisplayer.TEXTURE_COORDINATE[i + 1], flipped[i + 1], 0f);
        }

        EffectPiper piper = new EffectPiper();
        // An empty piper returns the texture it is given unchanged.
        assertEquals(7, piper.effect(7));
        piper.addEffect(new Effect() {
            public int effect(int texture) { return texture * 10; }
            public void delete() { }
        });
        piper.addEffect(new Effect() {
            public int effect(int texture) { return texture + 1; }
            public void delete() { }
        });
        // Effects run in the order added: 7 times 10 is 70, plus 1 gives 71; the reverse order
        // would give 80.
        assertEquals(71, piper.effect(7));
    }
}
