package com.lanleria.nexcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Range;
import android.view.Surface;

import com.lanleria.nexcamera.stubs.StandInCameras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Opening a camera, capturing, frames to RGBA, streaming and closing. */
@RunWith(RobolectricTestRunner.class)
public class CameraStreamTest {

    /**
     * Read from the RENDERING_PLUGIN_FRAME environment variable when the class loads; if it is
     * unset, new File(null) throws and no test in this class runs.
     */
    private static final File FRAME = new File(System.getenv("RENDERING_PLUGIN_FRAME"));

    private Context mCtx;

    @Before
    public void setUp() {
        mCtx = RuntimeEnvironment.getApplication();
        StandInCameras.addBackAndFront(mCtx);
        FRAME.delete();
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 s, then checks once more, so a timeout fails the
     * test instead of passing silently.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            // A SurfaceTexture reports its frames on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the camera thread finish, so that no frame of this camera reaches the next test. */
    private static void closeAndWait(NexCamera camera) throws InterruptedException {
        camera.close();
        // The 5 s bound keeps a thread that never ends from hanging the suite; the disconnect test
        // checks isAlive itself afterwards.
        camera.mBackgroundThread.join(5000);
    }

    /**
     * Asks for 320x240 at 24 fps; the tests that pass autoStart true get frames without calling
     * startRepeatCapture.
     */
    private PixelBufferCamera openPixelBufferCamera(boolean autoStart, boolean front) throws InterruptedException {
        PixelBufferCamera camera = new PixelBufferCamera(mCtx, autoStart);
        camera.setPreviewSize(320, 240);
        camera.setTargetFps(24);
        camera.openCamera(front);
        waitFor(camera::isCameraOpened);
        return camera;
    }

    @Test
    public void openChoosesSizeOrientationAndClosestFpsRange() throws InterruptedException {
        PixelBufferCamera camera = openPixelBufferCamera(false, true);

        assertTrue(camera.isCameraConfigSuccess());
        assertEquals(320, camera.getRequestedWidth());
        assertEquals(240, camera.getRequestedHeight());
        assertEquals(270, camera.getSensorOrientation());
        assertEquals(StandInCameras.FRONT, camera.mCamera.getId());
        assertEquals(new Range<>(24, 24), camera.mCaptureRequest.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        closeAndWait(camera);
    }

    @Test
    public void openWithoutCameraPermissionFails() throws InterruptedException {
        shadowOf(mCtx.getPackageManager()).getInternalMutablePackageInfo(mCtx.getPackageName()).requestedPermissions = new String[0];
        PixelBufferCamera camera = new PixelBufferCamera(mCtx);
        camera.openCamera();
        // Running the camera thread's pending work lets the open attempt finish before the checks.
        shadowOf(camera.mBackgroundThread.getLooper()).idle();

        assertFalse(camera.isCameraConfigSuccess());
        assertNull(camera.mCamera);
        closeAndWait(camera);
    }

    @Test
    public void captureBeforeOpenSendsNoFrame() throws InterruptedException {
        PixelBufferCamera camera = new PixelBufferCamera(mCtx);
        // Both calls come before the camera opens. The test expects them to send nothing later, so
        // fps stays 0 and no frame file appears even after opening and 200 ms.
        camera.captureSingleFrame();
        camera.startRepeatCapture();
        camera.setPreviewSize(320, 240);
        camera.openCamera(false);
        waitFor(camera::isCameraOpened);
        Thread.sleep(200);

        assertEquals(0f, camera.getFps(), 0f);
        assertFalse(FRAME.exists());
        closeAndWait(camera);
    }

    @Test
    public void capturedFrontFrameIsTurnedAndMirrored() throws Exception {
        PixelBufferCamera camera = openPixelBufferCamera(false, true);
        // A 270 turn swaps the sides, so the 320x240 capture comes back 240x320. Turned clockwise,
        // the card reads green, white / red, blue, and mirroring left to right gives the order
        // checked below.
        camera.captureSingleFrame();
        waitFor(FRAME::exists);

        // The card's quadrants red, green / blue, white, turned by 270 and mirrored.
        assertFrame(240, 320, new String[]{"white", "green", "blue", "red"});
        closeAndWait(camera);
    }

    @Test
    public void repeatedBackFramesAreTurnedAndCounted() throws Exception {
        PixelBufferCamera camera = openPixelBufferCamera(true, false);
        waitFor(() -> camera.getFps() > 1);

        // The card's quadrants red, green / blue, white, turned by 90.
        assertFrame(240, 320, new String[]{"blue", "red", "white", "green"});
        closeAndWait(camera);
    }

    @Test
    public void streamsIntoGivenSurfaceUntilClosed() throws InterruptedException {
        AtomicInteger frames = new AtomicInteger();
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setOnFrameAvailableListener(surfaceTexture -> frames.incrementAndGet());
        NexCamera camera = new NexCamera(new Surface(texture), mCtx);
        camera.openCamera(StandInCameras.BACK);
        waitFor(camera::isCameraOpened);
        camera.startRepeatCapture();
        waitFor(() -> frames.get() >= 3);
        waitFor(() -> camera.getFps() > 1);

        // Kept before closing, to check afterwards that the device itself was closed, since a
        // closed device throws IllegalStateException from createCaptureRequest.
        CameraDevice device = camera.mCamera;
        closeAndWait(camera);
        // Delivers the frames posted before close, so framesAtClose counts them and any later
        // increase can come only from frames after close.
        shadowOf(Looper.getMainLooper()).idle();
        int framesAtClose = frames.get();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(framesAtClose, frames.get());
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    @Test
    public void closeAfterDisconnectStillEndsCameraThread() throws InterruptedException {
        PixelBufferCamera camera = openPixelBufferCamera(true, false);
        shadowOf(camera.getCameraManager()).triggerDisconnect();
        // Running the camera thread's pending work delivers the disconnect before close is called.
        shadowOf(camera.mBackgroundThread.getLooper()).idle();

        // The session's stopRepeating now throws, as on a device.
        closeAndWait(camera);
        assertFalse(camera.mBackgroundThread.isAlive());
    }

    /** Reads the PPM that the rendering plug-in wrote and names the colour of each quadrant. */
    private static void assertFrame(int width, int height, String[] quadrants) throws IOException {
        // A binary PPM starts with P6, the width, the height and the maximum sample value as text,
        // then width * height RGB triples; only the first three fields are checked.
        try (DataInputStream in = new DataInputStream(new FileInputStream(FRAME))) {
            String header = "";
            // Four fields, each followed by one whitespace byte.
            while (header.trim().split("\\s+").length < 4 || !Character.isWhitespace(header.charAt(header.length() - 1))) {
                header += (char) in.readByte();
            }
            Scanner scanner = new Scanner(header);
            assertEquals("P6", scanner.next());
            assertEquals(width, scanner.nextInt());
            assertEquals(height, scanner.nextInt());
            byte[] rgb = new byte[width * height * 3];
            in.readFully(rgb);
            String[] seen = new String[4];
            // Samples the centre of each quadrant in the order top left, top right, bottom left,
            // bottom right; for 240x320 that is (60, 80), (180, 80), (60, 240), (180, 240), at
            // byte offset (y * width + x) * 3.
            for (int i = 0; i < 4; i++) {
                int x = (i % 2 == 0 ? width / 4 : width * 3 / 4);
                int y = (i < 2 ? height / 4 : height * 3 / 4);
                int at = (y * width + x) * 3;
                seen[i] = colourName(rgb[at] & 0xff, rgb[at + 1] & 0xff, rgb[at + 2] & 0xff);
            }
            assertArrayEquals(quadrants, seen);
        }
    }

    /**
     * The 230 and 30 margins leave room for conversion rounding; a colour outside them comes back
     * as its r,g,b values, so a failed assertion shows what was read.
     */
    static String colourName(int r, int g, int b) {
        if (r > 230 && g > 230 && b > 230) {
            return "white";
        }
        if (r > 230 && g < 30 && b < 30) {
            return "red";
        }
        if (g > 230 && r < 30 && b < 30) {
            return "green";
        }
        if (b > 230 && r < 30 && g < 30) {
            return "blue";
        }
        return r + "," + g + "," + b;
    }
}
