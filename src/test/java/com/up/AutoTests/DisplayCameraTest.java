package com.up.AutoTests;

import static com.up.AutoTests.ScreenResult.assertResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Back and front camera: preview, a picture saved to the files folder, and the codes the keys send. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.up.AutoTests", shadows = DisplayCameraTest.ShadowJpegImage.class)
public class DisplayCameraTest {

    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /** The real image reads its planes natively; this one hands out the JPEG bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowJpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(JPEG); }
            }};
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        CameraManager cm = context.getSystemService(CameraManager.class);
        shadowOf(cm).addCamera("0", camera(90, new Size(320, 240)));
        shadowOf(cm).addCamera("1", camera(270, new Size(176, 144)));
        for (File f : context.getFilesDir().listFiles()) {
            f.delete();
        }
    }

    private static CameraCharacteristics camera(int orientation, Size size) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(size).build());
        return c;
    }

    /** The surface comes up, the camera opens and the preview session is configured. */
    private static void openPreview(Camera2Activity a) {
        SurfaceHolder holder = a.surfaceView.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(a.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 5 && a.captureSession == null; i++) {
            shadowOf(a.cameraHandler.getLooper()).idle();
        }
        assertNotNull(a.captureSession);
    }

    /** Taps capture and lets the camera deliver one frame to the reader. */
    private static void takePicture(Camera2Activity a) {
        View button = a.findViewById(R.id.capture_button);
        assertTrue(button.performClick());
        assertFalse(button.isEnabled());
        Canvas canvas = a.imageReader.getSurface().lockCanvas(null);
        a.imageReader.getSurface().unlockCanvasAndPost(canvas);
        Handler readerHandler = ReflectionHelpers.getField(a, "readerHandler");
        shadowOf(readerHandler.getLooper()).idle();
    }

    private static void key(Camera2Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void backCameraSavesPictureThenVolumeUpPasses() {
        BackCameraTest a = Robolectric.buildActivity(BackCameraTest.class).setup().get();
        openPreview(a);
        takePicture(a);

        File[] files = context.getFilesDir().listFiles((d, n) -> n.startsWith("IMG_") && n.endsWith(".jpg"));
        assertEquals(1, files.length);
        assertEquals(JPEG.length, files[0].length());
        assertEquals(3, a.captureState);
        View button = a.findViewById(R.id.capture_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(button.isEnabled());

        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertResult(a, 3, 2);
        assertEquals(null, a.cameraDevice);
    }

    @Test
    public void backCameraFailsWithoutPictureAndVolumeDownGoesBack() {
        BackCameraTest a = Robolectric.buildActivity(BackCameraTest.class).setup().get();
        openPreview(a);
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        assertResult(a, 4, 2);

        BackCameraTest b = Robolectric.buildActivity(BackCameraTest.class).setup().get();
        key(b, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse("down is ignored in the first half second", b.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        key(b, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertResult(b, -1, 1);
    }

    @Test
    public void picturesKeepSavingWithFramesQueuedAndPastTheReaderLimit() {
        BackCameraTest a = Robolectric.buildActivity(BackCameraTest.class).setup().get();
        openPreview(a);
        for (int i = 0; i < 7; i++) {
            Canvas canvas = a.imageReader.getSurface().lockCanvas(null);
            a.imageReader.getSurface().unlockCanvasAndPost(canvas);
        }
        for (int i = 0; i < 8; i++) {
            takePicture(a);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals(8, context.getFilesDir().listFiles((d, n) -> n.startsWith("IMG_")).length);
        assertEquals(3, a.captureState);
    }

    @Test
    public void frontCameraUsesItsOwnCharacteristicsAndPassesWithPicture() {
        FrontCameraTest a = Robolectric.buildActivity(FrontCameraTest.class).setup().get();
        openPreview(a);
        assertEquals(270, a.sensorOrientation);
        assertEquals("1", a.cameraDevice.getId());
        takePicture(a);
        assertEquals(3, a.captureState);

        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertResult(a, 3, 2);
    }
}
