/*
 * Streams YUV_420_888 frames from an ImageReader into a native RGBA conversion.
 * openCamera(boolean) picks a camera by facing, chooses a supported size and creates the reader.
 * It then adds the reader's surface to the base class targets and opens the camera through the
 * base class. Each frame arrives on the base class camera thread, where its fps is smoothed into
 * mFps, its planes go to RenderingPlugin with the sensor orientation and facing flag, and the
 * image is closed.
 */
package com.lanleria.nexcamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Trace;
import android.util.Log;
import android.util.Size;

import com.lanleria.nexcamera.utils.RenderingPlugin;

public class PixelBufferCamera extends NexCamera {

    /**
     * The reader holds one image at a time, so each image must be closed before the next can be
     * acquired.
     */
    private static final int MAX_IMAGES = 1;

    private ImageReader mImageReader;

    public PixelBufferCamera(Context ctx) {
        super(ctx);
        Log.d(TAG, "PixelBufferCamera");
    }

    public PixelBufferCamera(Context ctx, boolean autoStartCapture) {
        super(ctx, autoStartCapture);
        Log.d(TAG, "PixelBufferCamera autStartCapture");
    }

    public ImageReader createImageReader(Size size) {
        ImageReader reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, MAX_IMAGES);

        reader.setOnImageAvailableListener(mImageAvailableListener, mHandler);

        return reader;
    }

    public void openCamera(boolean frontCam) {
        Log.d(TAG, "Request Front Camera: " + frontCam);

        CameraManager cameraManager = getCameraManager();
        String targetCameraId = getFirstCameraIdFacing(frontCam ? CameraCharacteristics.LENS_FACING_FRONT :
                CameraCharacteristics.LENS_FACING_BACK);

        Size targetSize = new Size(mPreviewSize.getWidth(), mPreviewSize.getHeight());

        // Stored in mCurrentSize so that getRequestedWidth and getRequestedHeight report the
        // chosen size.
        mCurrentSize = chooseOptimalSize(getOutputSizes(cameraManager, targetCameraId, ImageFormat.YUV_420_888),
                mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT, targetSize);

        // The reader surface must join mTargetSurfaces before super.openCamera, since the session
        // is built from that list.
        mImageReader = createImageReader(mCurrentSize);
        addSurface(mImageReader.getSurface());

        super.openCamera(targetCameraId);
    }

    public void openCamera() {
        // Without an argument, the front camera is requested.
        openCamera(true);
    }

    private long prevTime = 0;
    private ImageReader.OnImageAvailableListener mImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // This listener also writes mFps, alongside the base capture callback whenever
            // repeating capture runs.
            long currentTime = System.nanoTime();
            final float frameRate = 1_000_000_000 / (float) (currentTime - prevTime); // frames per second from ns per frame
            mFps = mFps * 0.8f + frameRate * 0.2f; // Smoothing fps: 20% new value, 80% previous value

            Trace.beginSection("OnImageAvailable");
            Image image = imageReader.acquireNextImage();

            processRGBA(image);

            // Closing releases the single reader slot so that the next frame can be delivered.
            image.close();
            Trace.endSection();

            prevTime = currentTime;
        }
    };

    private void processRGBA(Image image) {
        Trace.beginSection("Convert To RGBA");
        try {
            // Plane 2 is passed with plane 1's pixel and row strides, so the two chroma planes are
            // taken to share a layout.
            boolean convertingResult = RenderingPlugin.yuv420toRgbaNative(
                    image.getWidth(), image.getHeight(),
                    image.getPlanes()[0].getBuffer(), image.getPlanes()[1].getBuffer(), image.getPlanes()[2].getBuffer(),
                    image.getPlanes()[0].getPixelStride(), image.getPlanes()[1].getPixelStride(), image.getPlanes()[0].getRowStride(), image.getPlanes()[1].getRowStride(),
                    mSensorOrientation, mIsFrontFacing
            );

            // A failed conversion is only logged; the frame is still closed by the caller.
            if (!convertingResult) {
                Log.d(TAG, "Convertion Fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ends the trace section after the catch, so begin and end stay paired even when
        // conversion throws.
        Trace.endSection();
    }

    @Override
    public void close() {

        // Only drops the reader reference; the base close then stops the session, the device and
        // the thread.
        if (mImageReader != null) {
            mImageReader = null;
        }

        super.close();
    }
}
