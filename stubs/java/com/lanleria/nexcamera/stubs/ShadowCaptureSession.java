package com.lanleria.nexcamera.stubs;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the camera device behind a capture session: capture sends one frame to each target
 * Surface of the request, and a repeating request sends one every 33 ms on the handler given until
 * stopRepeating or close. An ImageReader's Surface hands the frame to the reader's listener, whose
 * image is the test card of ShadowCameraImage.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class ShadowCaptureSession {

    // Real time, since Robolectric's clock stands still unless a test moves it.
    private static final ScheduledExecutorService sFrameClock = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CameraFrameClock");
        thread.setDaemon(true);
        return thread;
    });

    private ScheduledFuture<?> mRepeating;

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
        handler.post(() -> sendFrame(request));
        return 0;
    }

    @Implementation
    protected synchronized int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
        stopRepeating();
        mRepeating = sFrameClock.scheduleAtFixedRate(() -> handler.post(() -> sendFrame(request)), 0, 33, TimeUnit.MILLISECONDS);
        return 0;
    }

    @Implementation
    protected synchronized void stopRepeating() {
        if (mRepeating != null) {
            mRepeating.cancel(false);
            mRepeating = null;
        }
    }

    @Implementation
    protected void close() {
        stopRepeating();
    }

    private static void sendFrame(CaptureRequest request) {
        for (Surface surface : request.getTargets()) {
            if (surface.isValid()) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
        }
    }
}
