package com.lanleria.nexcamera.stubs;

import android.content.Context;

import com.lanleria.nexcamera.PixelBufferCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the game's scripts (the game itself is not rebuilt): under Robolectric, with the
 * stand-in cameras, it drives PixelBufferCamera as the scripts do and prints what they read back.
 * Run it with: mvn -B -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        StandInCameras.addBackAndFront(ctx);

        PixelBufferCamera camera = new PixelBufferCamera(ctx, true);
        camera.setPreviewSize(640, 480);
        camera.setTargetFps(30);
        camera.openCamera(true);
        // The game polls once a frame until the camera is open.
        for (int i = 0; i < 100 && !camera.isCameraOpened(); i++) {
            Thread.sleep(50);
        }
        System.out.println("Camera opened: " + camera.isCameraOpened());
        System.out.println("Requested size: " + camera.getRequestedWidth() + "x" + camera.getRequestedHeight());
        System.out.println("Sensor orientation: " + camera.getSensorOrientation());
        System.out.println("Config success: " + camera.isCameraConfigSuccess());
        Thread.sleep(1000);
        System.out.println("Fps after 1 s: " + camera.getFps());
        camera.close();
    }
}
