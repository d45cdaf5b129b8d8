/*
 * Checks the native side: NativeCamSurfaceTexture streaming a camera into the plug-in's Surface,
 * OpencvUtils' YUV to RGBA conversions and in-place rotations on tiny hand-built frames, and that
 * the bridge class's library loads. The conversion test feeds one 4x2 frame in four layouts built
 * by frame and checks every pixel with assertRedThenBlue.
 */
package com.lanleria.nexcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.lanleria.nexcamera.stubs.StandInCameras;
import com.lanleria.nexcamera.utils.OpencvUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** The rendering plug-in's texture, the image utilities and the bridge. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibrariesTest {

    @Test
    public void surfaceTextureStreamsTheCameraAskedForUntilReleased() throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        StandInCameras.addBackAndFront(ctx);
        NativeCamSurfaceTexture texture = new NativeCamSurfaceTexture(ctx, 320, 240, false);
        // Read right after construction, so the plug-in is expected to have called
        // OnSurfaceCreated, which builds the camera, before the constructor returns.
        NexCamera camera = texture.mCamera;
        CameraStreamTest.waitFor(camera::isCameraOpened);
        // The plug-in's Surface is the camera's first target; its SurfaceTexture, found through
        // the shadow, counts the frames.
        Surface surface = camera.mTargetSurfaces.get(0);
        SurfaceTexture surfaceTexture = shadowOf(surface).getSurfaceTexture();
        AtomicInteger frames = new AtomicInteger();
        surfaceTexture.setOnFrameAvailableListener(st -> frames.incrementAndGet());

        CameraStreamTest.waitFor(() -> frames.get() >= 3);
        assertEquals(StandInCameras.BACK, camera.mCamera.getId());

        // Release is expected to close the camera, clear its session and leave the plug-in's
        // Surface invalid.
        texture.release();
        assertNull(texture.mCamera);
        assertNull(camera.mCaptureSession);
        assertFalse(surface.isValid());
    }

    // Two 2x2 blocks side by side: red on the left, blue on the right.
    private static final byte[] LUMA = {76, 76, 29, 29, 76, 76, 29, 29};
    private static final byte[] RED_UV = {85, (byte) 255};
    private static final byte[] BLUE_UV = {(byte) 255, 107};

    /**
     * Writes eight luma bytes, then one chroma sample per block per plane. Planar puts both U
     * samples before both V, interleaved puts each block's pair together, and vFirst puts V ahead
     * of U. For example, I420 gets 85, 255, 255, 107 and NV21 gets 255, 85, 107, 255.
     */
    private static byte[] frame(boolean interleaved, boolean vFirst) {
        byte[] data = new byte[12];
        System.arraycopy(LUMA, 0, data, 0, 8);
        int first = vFirst ? 1 : 0;
        int second = 1 - first;
        if (interleaved) {
            data[8] = RED_UV[first];
            data[9] = RED_UV[second];
            data[10] = BLUE_UV[first];
            data[11] = BLUE_UV[second];
        } else {
            data[8] = RED_UV[first];
            data[9] = BLUE_UV[first];
            data[10] = RED_UV[second];
            data[11] = BLUE_UV[second];
        }
        return data;
    }

    private static void assertRedThenBlue(byte[] rgba) {
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 4; x++) {
                int at = (y * 4 + x) * 4;
                String colour = CameraStreamTest.colourName(rgba[at] & 0xff, rgba[at + 1] & 0xff, rgba[at + 2] & 0xff);
                assertEquals("pixel " + x + "," + y, x < 2 ? "red" : "blue", colour);
                assertEquals((byte) 255, rgba[at + 3]);
            }
        }
    }

    @Test
    public void yuvFramesConvertToRgba() {
        // One 32-byte RGBA buffer is reused; assertRedThenBlue checks all eight pixels and their
        // alpha, so each conversion must write every byte.
        byte[] rgba = new byte[4 * 2 * 4];
        OpencvUtils.I420ToRGBA(frame(false, false), rgba, 4, 2);
        assertRedThenBlue(rgba);
        OpencvUtils.YV12ToRGBA(frame(false, true), rgba, 4, 2);
        assertRedThenBlue(rgba);
        OpencvUtils.NV12ToRGBA(frame(true, false), rgba, 4, 2);
        assertRedThenBlue(rgba);
        OpencvUtils.NV21ToRGBA(frame(true, true), rgba, 4, 2);
        assertRedThenBlue(rgba);
    }

    @Test
    public void rotationsTurnClockwiseInPlace() {
        // Pixels A B / C D, turned a quarter: C A / D B; a half: D C / B A.
        byte[] rgba = {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4};
        OpencvUtils.rotateRGBA(rgba, 2, 2, 90);
        assertArrayEquals(new byte[]{3, 3, 3, 3, 1, 1, 1, 1, 4, 4, 4, 4, 2, 2, 2, 2}, rgba);

        byte[] rgb = {1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4};
        OpencvUtils.rotateRGB(rgb, 2, 2, 180);
        assertArrayEquals(new byte[]{4, 4, 4, 3, 3, 3, 2, 2, 2, 1, 1, 1}, rgb);

        // A 4x2 YUV420P frame: each plane turned at its own size (Y 4x2, U and V 2x1).
        byte[] yuv = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21};
        // The Y plane reverses to 8 .. 1, and the one-row chroma planes swap within themselves: U
        // 10, 11 becomes 11, 10 and V 20, 21 becomes 21, 20.
        OpencvUtils.rotateYUV420P(yuv, 4, 2, 180);
        assertArrayEquals(new byte[]{8, 7, 6, 5, 4, 3, 2, 1, 11, 10, 21, 20}, yuv);
    }

    @Test
    public void bridgeLibraryLoads() throws ClassNotFoundException {
        // Initialising the class loads its library, or throws UnsatisfiedLinkError.
        Class.forName(NexCameraBridge.class.getName(), true, getClass().getClassLoader());
    }
}
