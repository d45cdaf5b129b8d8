package com.lanleria.nexcamera.stubs;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the camera device behind a capture session: capture sends one frame to each target
 * Surface of the request and then completes it on the callback, and a repeating request sends one
 * every 33 ms on the handler given until stopRepeating, close or the device closes. An ImageReader's
 * Surface hands the frame to the reader's listener, whose image is the test card of
 * ShadowCameraImage. As on a device, stopRepeating throws once the camera device is closed.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class ShadowCaptureSession {

    // Real time, since Robolectric's clock stands still unless a test moves it.
    private static final ScheduledExecutorService sFrameClock = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CameraFrameClock");
        thread.setDaemon(true);
        return thread;
    });

    @RealObject
    private CameraCaptureSession mSession;
    private ScheduledFuture<?> mRepeating;

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
        handler.post(() -> sendFrame(request, listener));
        return 0;
    }

    @Implementation
    protected synchronized int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) {
        cancelRepeating();
        mRepeating = sFrameClock.scheduleAtFixedRate(() -> {
            if (deviceClosed()) {
                cancelRepeating();
            } else {
                handler.post(() -> sendFrame(request, listener));
            }
        }, 0, 33, TimeUnit.MILLISECONDS);
        return 0;
    }

    @Implementation
    protected void stopRepeating() {
        if (deviceClosed()) {
            throw new IllegalStateException("CameraDevice was already closed");
        }
        cancelRepeating();
    }

    private boolean deviceClosed() {
        return ReflectionHelpers.getField(Shadow.extract(ReflectionHelpers.getField(mSession, "mDeviceImpl")), "closed");
    }

    private synchronized void cancelRepeating() {
        if (mRepeating != null) {
            mRepeating.cancel(false);
            mRepeating = null;
        }
    }

    @Implementation
    protected void close() {
        cancelRepeating();
    }

    private void sendFrame(CaptureRequest request, CameraCaptureSession.CaptureCallback listener) {
        for (Surface surface : request.getTargets()) {
            if (surface.isValid()) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
        }
        if (listener != null) {
            listener.onCaptureCompleted(mSession, request, ShadowTotalCaptureResult.newTotalCaptureResult());
        }
    }
}
