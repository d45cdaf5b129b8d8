/*
 * Registers two cameras that report only facing, sensor orientation, one capability, four fixed
 * fps ranges and YUV_420_888 output sizes, all alike but for facing and orientation; a real
 * device's cameras report many more characteristics and formats.
 */
package com.lanleria.nexcamera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Stand-in for the phone's cameras: adds a back camera "0" and a front camera "1" to Robolectric's
 * camera service, with what the plug-in reads of them.
 */
public final class StandInCameras {

    public static final String BACK = "0";
    public static final String FRONT = "1";
    public static final Size[] YUV_SIZES = {
        new Size(1920, 1080), new Size(1280, 720), new Size(800, 600), new Size(640, 480), new Size(320, 240)
    };

    private StandInCameras() {
    }

    public static void addBackAndFront(Context ctx) {
        CameraManager cameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera(BACK, characteristics(CameraMetadata.LENS_FACING_BACK, 90));
        shadowOf(cameraManager).addCamera(FRONT, characteristics(CameraMetadata.LENS_FACING_FRONT, 270));
    }

    @SuppressWarnings("unchecked")
    public static CameraCharacteristics characteristics(int facing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(7, 30), new Range<>(15, 30), new Range<>(24, 24), new Range<>(30, 30)});
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : YUV_SIZES) {
            sizes.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        return characteristics;
    }
}
