package com.lanleria.nexcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;

import com.lanleria.nexcamera.stubs.StandInCameras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picking a camera and a frame size. */
@RunWith(RobolectricTestRunner.class)
public class CameraSelectionTest {

    private Context mCtx;
    private CameraManager mCameraManager;

    @Before
    public void setUp() {
        mCtx = RuntimeEnvironment.getApplication();
        mCameraManager = (CameraManager) mCtx.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Registers a camera with sensor orientation 0. An incompatible one has its capability list
     * emptied, so it lacks BACKWARD_COMPATIBLE, and the selection tests expect NexCamera to skip
     * it.
     */
    private void addCamera(String id, int facing, boolean compatible) {
        CameraCharacteristics characteristics = StandInCameras.characteristics(facing, 0);
        if (!compatible) {
            shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[0]);
        }
        shadowOf(mCameraManager).addCamera(id, characteristics);
    }

    @Test
    public void firstCameraIdFacing() {
        StandInCameras.addBackAndFront(mCtx);
        NexCamera camera = new NexCamera(mCtx);

        assertEquals(StandInCameras.FRONT, camera.getFirstCameraIdFacing(CameraMetadata.LENS_FACING_FRONT));
        // With no facing given, the first id, back camera "0", is expected.
        assertEquals(StandInCameras.BACK, camera.getFirstCameraIdFacing(null));
        assertTrue(camera.isCameraFrontFacing(StandInCameras.FRONT));
        assertFalse(camera.isCameraFrontFacing(StandInCameras.BACK));
        camera.close();
    }

    @Test
    public void firstCameraIdFacingFallsBackToFirstIdWhenNoCompatibleCameraFaces() {
        // The only front camera, "6", is incompatible, so asking for a front camera is expected to
        // give "5", the first id.
        addCamera("5", CameraMetadata.LENS_FACING_BACK, true);
        addCamera("6", CameraMetadata.LENS_FACING_FRONT, false);
        NexCamera camera = new NexCamera(mCtx);

        assertEquals("5", camera.getFirstCameraIdFacing(CameraMetadata.LENS_FACING_FRONT));
        camera.close();
    }

    @Test
    public void nextCameraIdCyclesExternalBackFrontSkippingIncompatible() {
        // Expected cycle: external "3" goes to compatible back "2" (skipping "1"), back goes to
        // front "0", and front goes back to external "3"; an id that is not registered also gives
        // "3".
        addCamera("0", CameraMetadata.LENS_FACING_FRONT, true);
        addCamera("1", CameraMetadata.LENS_FACING_BACK, false);
        addCamera("2", CameraMetadata.LENS_FACING_BACK, true);
        addCamera("3", CameraMetadata.LENS_FACING_EXTERNAL, true);

        assertEquals("2", NexCamera.getNextCameraId(mCameraManager, "3"));
        assertEquals("0", NexCamera.getNextCameraId(mCameraManager, "2"));
        assertEquals("3", NexCamera.getNextCameraId(mCameraManager, "0"));
        assertEquals("3", NexCamera.getNextCameraId(mCameraManager, "unknown"));
    }

    @Test
    public void optimalSizeIsSmallestSupportedThatCovers() {
        Size[] choices = {new Size(1920, 1080), new Size(800, 600), new Size(1280, 720), new Size(640, 480)};

        // For 1000x600 within 1920x1080, 800x600 is too narrow and 640x480 too small, so 1280x720
        // is the smallest choice that covers it.
        assertEquals(new Size(1280, 720), NexCamera.chooseOptimalSize(choices, 1000, 600, 1920, 1080, null));
        // 800x600 covers 700x500 but is not a supported size.
        assertEquals(new Size(1280, 720), NexCamera.chooseOptimalSize(choices, 700, 500, 1920, 1080, null));
    }

    @Test
    public void optimalSizeIsLargestWithinBoundsWhenNoneCovers() {
        Size[] choices = {new Size(640, 480), new Size(1920, 1080), new Size(1280, 720)};

        // No choice covers 2560x1440, so the largest within 1920x1080 is expected; with a
        // 1000x1000 bound only 640x480 fits, since both 16:9 choices are wider than 1000.
        assertEquals(new Size(1920, 1080), NexCamera.chooseOptimalSize(choices, 2560, 1440, 1920, 1080, null));
        assertEquals(new Size(640, 480), NexCamera.chooseOptimalSize(choices, 1920, 1080, 1000, 1000, null));
    }

    @Test
    public void optimalSizeFallsBackToFirstChoice() {
        Size[] choices = {new Size(800, 600), new Size(1024, 768)};

        // 800x600 is both the first choice and the smallest that covers 640x480, so this case
        // alone does not tell those two rules apart.
        assertEquals(new Size(800, 600), NexCamera.chooseOptimalSize(choices, 640, 480, 1920, 1080, null));
    }

    @Test
    public void outputSizesComeFromTheCamera() {
        StandInCameras.addBackAndFront(mCtx);

        // The sizes must come back in the order YUV_SIZES lists them for YUV_420_888.
        assertArrayEquals(StandInCameras.YUV_SIZES,
                NexCamera.getOutputSizes(mCameraManager, StandInCameras.BACK, ImageFormat.YUV_420_888));
    }
}
