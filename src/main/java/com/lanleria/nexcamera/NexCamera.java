/*
 * Wraps the Android camera2 API to open one camera, stream into a list of surfaces added by the
 * caller, and report progress through flags the caller polls. openCamera checks the camera
 * permission and requests the device. The device callback then creates a session over
 * mTargetSurfaces, and the session callback builds a preview request with the closest fps range
 * and sets mIsCameraOpened. Camera callbacks run on a background HandlerThread started in the
 * constructor, and close stops the session, the device and that thread. Static helpers pick output
 * sizes, fps ranges and camera ids from CameraCharacteristics.
 */
package com.lanleria.nexcamera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NexCamera {

    /**
     * Whitelist of resolutions that chooseOptimalSize may return; a size the camera reports is
     * never chosen unless it is listed here.
     */
    public final static Size[] SUPPORT_SIZES = new Size[]{
        new Size(1920, 1080),
        new Size(1280, 720),
        new Size(640,480),
        new Size(320,240)
    };

    /**
     * Upper bounds the subclass passes to chooseOptimalSize; they also form the default preview
     * size below.
     */
    public static final int MAX_PREVIEW_WIDTH = 1920;
    public static final int MAX_PREVIEW_HEIGHT = 1080;

    static final String TAG = "NexCamera";

    boolean mIsFrontFacing = false;
    int mTargetFps = 30;
    boolean mAutoStartCapture = false;

    /**
     * Output Results
     */
    boolean mIsCameraOpened = false;
    /**
     * Starts true and is reset to true by each openCamera call. It is set false on a missing
     * permission or an exception in openCamera, on a device error, or on a failed session
     * configuration.
     */
    boolean mIsCameraConfigSuccess = true;
    float mFps = 0f;
    /**
     * Assigned only by the subclass before opening; getRequestedWidth and getRequestedHeight
     * dereference it, so it must be set before they are called.
     */
    Size mCurrentSize = null; // Current optimal size

    final Context mCtx;
    final CameraManager mCameraManager;
    /**
     * Started in the constructor and quit in close; nothing restarts it after close.
     */
    HandlerThread mBackgroundThread;
    Handler mHandler;

    CameraDevice mCamera;
    CaptureRequest mCaptureRequest;
    CameraCaptureSession mCaptureSession;
    /**
     * Every surface here is passed to createCaptureSession in onOpened and added as a request
     * target in onConfigured, so all surfaces must be added before openCamera.
     */
    final List<Surface> mTargetSurfaces = new ArrayList<>();

    /**
     * Default target size; setPreviewSize replaces it, and the subclass reads it when it picks an
     * output size.
     */
    Size mPreviewSize = new Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);
    /**
     * Stays -1 until openCamera reads it; requestSensorOrientation also returns -1 when the lookup
     * fails.
     */
    int mSensorOrientation = -1; // Current camera sensor orientation
    String mCameraId = "";

    /**
     * Each instance owns its own camera thread from construction, and mHandler is bound to that
     * thread's looper, so every camera callback arrives on it.
     */
    public NexCamera(Context ctx) {
        mCtx = ctx;
        mCameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);

        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * With autoStartCapture true, onConfigured calls startRepeatCapture itself once the request is
     * built.
     */
    public NexCamera(Context ctx, boolean autoStartCapture) {
        this(ctx);
        mAutoStartCapture = autoStartCapture;
    }

    /**
     * Registers the preview surface before anything else, so it is included in the session when
     * the camera opens.
     */
    public NexCamera(Surface previewSurface, Context ctx) {
        this(ctx);
        mTargetSurfaces.add(previewSurface);
    }

    public void setPreviewSize(int width, int height) {
        mPreviewSize = new Size(width, height);
    }

    public void setTargetFps(int targetFps) {
        mTargetFps = targetFps;
    }

    public void addSurface(Surface surface) {
        mTargetSurfaces.add(surface);
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    public int getSensorOrientation() {
        return mSensorOrientation;
    }

    /**
     * Opening is asynchronous: this returns after requesting the device. Success shows later
     * through isCameraOpened once onConfigured runs, or failure through isCameraConfigSuccess
     * turning false. Errors here are caught and only clear the success flag.
     */
    public void openCamera(String cameraId) {
        mIsCameraConfigSuccess = true;

        try {
            if (mCtx.getPackageManager().checkPermission(android.Manifest.permission.CAMERA, mCtx.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                // A plain Exception sends the missing permission to the same catch as camera
                // errors, which clears mIsCameraConfigSuccess.
                throw new Exception("No Camera Permission");
            }

            mCameraManager.openCamera(cameraId, mCameraStateCallback, mHandler);

            // Read right after the open request from static characteristics, so it does not wait
            // for onOpened.
            mSensorOrientation = requestSensorOrientation(mCameraManager, cameraId);
            Log.d(TAG, "Sensor Orientation: " + mSensorOrientation);
        } catch (Exception e) {
            mIsCameraConfigSuccess = false;
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            if (mCaptureSession != null) {
                mCaptureSession.stopRepeating();
                mCaptureSession = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // After a disconnect stopRepeating throws; the device and the thread still go.
            if (mCamera != null) {
                mCamera.close();
                mCamera = null;
            }

            mBackgroundThread.quitSafely();
        }
    }

    public float getFps() {
        return mFps;
    }

    /**
     * Sends the built request once with no capture callback, so unlike repeating capture it leaves
     * the fps estimate unchanged. Does nothing until onConfigured has stored both the session and
     * the request.
     */
    public void captureSingleFrame() {
        if (!mIsCameraOpened) {
            Log.d(TAG, "Camera is not opened. Please call this function after IsCameraOpened() return true");
            return;
        }
        try {
            if (mCaptureSession != null && mCaptureRequest != null) {
                mCaptureSession.capture(mCaptureRequest, null, mHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the preview request with mCaptureCallback attached, which is what keeps mFps updated
     * in this class.
     */
    public void startRepeatCapture() {
        if (!mIsCameraOpened) {
            Log.d(TAG, "Camera is not opened. Please call this function after isCameraOpened() return true");
            return;
        }
        try {
            if (mCaptureSession != null && mCaptureRequest != null) {
                mCaptureSession.setRepeatingRequest(mCaptureRequest, mCaptureCallback, mHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Valid only after mCurrentSize has been assigned, which this class itself never does.
     */
    public int getRequestedWidth() {
        return mCurrentSize.getWidth();
    }

    public int getRequestedHeight() {
        return mCurrentSize.getHeight();
    }

    public boolean isCameraOpened() {
        return mIsCameraOpened;
    }

    public boolean isCameraConfigSuccess() {
        return mIsCameraConfigSuccess;
    }

    /**
     * Keeps the choices that are in SUPPORT_SIZES and fit within maxWidth by maxHeight. It splits
     * them by whether both sides reach width by height, then picks from the split using
     * CompareSizesByArea. For example, take choices 1920x1080, 1600x1200, 1280x720 and 640x480
     * with a 1280x720 target and a 1920x1080 cap. 1600x1200 is dropped as unlisted, 1920x1080 and
     * 1280x720 go to bigEnough, and 640x480 goes to notBigEnough.
     */
    public static Size chooseOptimalSize(final Size[] choices, final int width, final int height, final int maxWidth, final int maxHeight, final Size aspectRatio) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        final List<Size> bigEnough = new ArrayList<>();
        final List<Size> notBigEnough = new ArrayList<>();

        for (final Size option : choices) {
            boolean match = false;
            for (int i = 0; i < SUPPORT_SIZES.length; i++) {
                if (option.getWidth() == SUPPORT_SIZES[i].getWidth() && option.getHeight() == SUPPORT_SIZES[i].getHeight()) {
                    match = true;
                    break;
                }
            }

            if (match && option.getWidth() <= maxWidth && option.getHeight() <= maxHeight) {
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            // When nothing qualifies, the first reported size is returned unfiltered, so choices
            // must hold at least one entry.
            Log.e(TAG, "Couldn't find any suitable preview size");
            return choices[0];
        }
    }

    /**
     * Second step of opening: the device arrives here on mHandler, and a session is requested over
     * the current mTargetSurfaces.
     */
    private final CameraDevice.StateCallback mCameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            mCamera = cameraDevice;

            // Recorded so the subclass can pass the facing flag to its native frame conversion.
            mIsFrontFacing = isCameraFrontFacing(mCamera.getId());
            Log.d(TAG, "IsFrontFacing: " + mIsFrontFacing);

            try {
                mCamera.createCaptureSession(mTargetSurfaces, mSessionStateCallback, mHandler);
            } catch (CameraAccessException e) {
                Log.d(TAG, "==== onOpened Catch Error =====");
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.w(TAG, "CameraDevice.StateCallback onDisconnected");
            cameraDevice.close();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // Clears the success flag so that isCameraConfigSuccess reports the device error.
            mIsCameraConfigSuccess = false;
            Log.e(TAG, "CameraDevice.StateCallback onError[" + error + "]");
            cameraDevice.close();
        }
    };

    /**
     * Final step of opening: stores the session and builds one preview request that targets every
     * surface, using the fps range nearest mTargetFps. Only then does it set mIsCameraOpened, so
     * capture calls made before this point are ignored.
     */
    private CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            mCaptureSession = cameraCaptureSession;
            try {
                CaptureRequest.Builder builder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                {
                    /// Set target fps
                    final Range<Integer> fpsRange = getClosestFpsRange(mTargetFps, mCameraManager, mCamera.getId());
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);

                    for (Surface surface : mTargetSurfaces) {
                        builder.addTarget(surface);
                    }
                }

                mCaptureRequest = builder.build();
                // Set only after mCaptureRequest is assigned, so the capture methods find a
                // request once they pass their opened check.
                mIsCameraOpened = true;


                if (mAutoStartCapture) {
                    startRepeatCapture();
                }
            } catch (CameraAccessException e) {
                Log.d(TAG, "==== mSessionStateCallback Catch Error =====");
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            mIsCameraConfigSuccess = false;
            Log.e(TAG, "CameraCaptureSession.StateCallback onConfigureFailed");
        }
    };

    /**
     * Keeps its own prevTime and smoothed fps between completed frames on the camera thread, and
     * copies the estimate into mFps.
     */
    private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

        long prevTime = 0;
        float fps = 0;

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            long currentTime = System.nanoTime();
            // Integer nanosecond division: frames 33,000,000 ns apart give 1,000,000,000 /
            // 33,000,000 = 30 before conversion to float.
            float frameRate = 1_000_000_000L / (currentTime - prevTime);
            // Exponential smoothing with weight 0.1 on the new sample: from 20 with a 30 fps
            // sample, the estimate becomes 20 * 0.9 + 30 * 0.1 = 21.
            fps = fps * 0.9f + frameRate * 0.1f;
            mFps = fps;
            prevTime = currentTime;
            Log.d(TAG, "fps: " + fps);

        }
    };

    /**
     * Returns the first id, in getCameraIdList order, whose capabilities include
     * BACKWARD_COMPATIBLE and whose lens facing equals facing; a null facing means the back lens.
     * Without a match it falls back to the first listed id, and it returns null only when
     * CameraAccessException is caught.
     */
    public String getFirstCameraIdFacing(Integer facing) {
        try {
            if (facing == null) {
                // default to back camera
                facing = CameraCharacteristics.LENS_FACING_BACK;
            }
            String[] cameraIdList = mCameraManager.getCameraIdList();

            for (String cameraId : cameraIdList) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
                int[] availableCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                for (int capability : availableCapabilities) {
                    if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
                            && characteristics.get(CameraCharacteristics.LENS_FACING).equals(facing)) {
                        return cameraId;
                    }
                }
            }
            Log.d(TAG, "No camera match facing: " + facing + ". Fallback to the first cameraId: " + cameraIdList[0]);
            // Needs at least one camera id, since only CameraAccessException is caught here.
            return cameraIdList[0];
        } catch (CameraAccessException e) {
            Log.e(TAG, "getFirstCameraIdFacing: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns false both for a lens that is not front-facing and when the characteristics cannot
     * be read.
     */
    public boolean isCameraFrontFacing(String cameraId) {
        try {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
            return characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT;
        } catch (CameraAccessException e) {
            Log.e(TAG, "isCameraFrontFacing: " + e.getMessage());
        }
        return false;
    }

    private static Range<Integer> getRange(CameraManager manager, String cameraId) {
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Range<Integer>[] fps = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            Range<Integer> result = null;
            int max = 0;
            for (Range<Integer> range : fps) {
                max = range.getUpper();
                if (max >= 10000) {
                    if (result == null || max < result.getUpper().intValue()) {
                        result = new Range<>(range.getLower() / 1000, range.getLower() / 1000);
                        Log.e("result fps :", "" + range);
                    }
                }
                if (max >= 10) {
                    if (result == null || max < result.getUpper().intValue()) {
                        Log.e("result fps :", "" + range);
                        result = range;
                    }
                }
            }
            if (result == null) {
                result = fps[0];
                Log.e("result in range[0] is :", "" + result);
            }
            return result;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists the sizes the camera can output in imageFormat from its stream configuration map, or
     * returns null when the characteristics cannot be read.
     */
    public static Size[] getOutputSizes(CameraManager manager, String cameraId, int imageFormat) {
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            return map.getOutputSizes(imageFormat);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Range<Integer> getMaxRange(CameraManager manager, String cameraId) {
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Range<Integer>[] fps = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (fps != null && fps.length > 0) {
                Range<Integer> maxFps = fps[0];
                for (Range<Integer> range : fps) {
                    if ((maxFps.getLower() * maxFps.getUpper()) < (range.getLower() * range.getUpper())) {
                        maxFps = range;
                        Log.e(TAG, "maxFps = " + range);
                    }
                }
                return maxFps;
            }
            return null;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scores each advertised range by the distance of both of its ends from expect, and keeps the
     * first range with the lowest score. For expect 30, the ranges [15,30], [24,30] and [30,30]
     * score 15, 6 and 0, so [30,30] is chosen. Returns null when no ranges are advertised or the
     * lookup fails.
     */
    private static Range<Integer> getClosestFpsRange(int expect, CameraManager manager, String cameraId) {
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Range<Integer>[] fps = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (fps != null && fps.length > 0) {
                Range<Integer> closestRange = fps[0];
                int measure = Math.abs(closestRange.getLower() - expect) + Math.abs(closestRange.getUpper() - expect);
                for (Range<Integer> range : fps) {
                    int curMeasure = Math.abs(range.getLower() - expect) + Math.abs(range.getUpper() - expect);
                    if (curMeasure < measure) {
                        closestRange = range;
                        measure = curMeasure;
                    }
                }
                Log.d(TAG, "Closest Fps: " + closestRange);
                return closestRange;
            }
            return null;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the sensor orientation from the characteristics, or -1 when they cannot be read.
     */
    public static int requestSensorOrientation(CameraManager cameraManager, String cameraId) {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            return characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Keep the cameras that report the BACKWARD_COMPATIBLE capability.
     *
     * @param ids camera ids to check
     * @return filtered list of compatible camera ids
     */
    public static List<String> filterCompatibleCameras(CameraManager cameraManager, String[] ids) {
        List<String> outputIds = new ArrayList<>();

        // The try wraps the whole loop, so a failed lookup returns the ids collected before it.
        try {
            for (String id : ids) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);

                int[] availableCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                for (int capability : availableCapabilities) {
                    if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                        // An id is added once for each capability entry that matches.
                        outputIds.add(id);
                    }
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "filterCompatibleCameras: " + e.getMessage());
        }

        return outputIds;
    }

    /**
     * Keeps the ids whose LENS_FACING equals facing, in input order; a failed lookup ends the scan
     * and returns the ids gathered so far.
     */
    public static List<String> filterCameraIdsFacing(CameraManager cameraManager, List<String> ids, int facing) {
        List<String> outputIds = new ArrayList<>();

        try {
            for (String id : ids) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == facing) {
                    outputIds.add(id);
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "filterCameraIdsFacing: " + e.getMessage());
        }

        return outputIds;
    }

    /**
     * Get list of available cameras and return next cameraId
     * Cycle logic: [ EXTERNAL ] -> BACK_CAMERA -> FRONT_CAMERA -> repeat
     *
     * @param currentCameraId ID of current cameras
     */
    public static String getNextCameraId(CameraManager cameraManager, String currentCameraId) {
        try {
            String[] ids = cameraManager.getCameraIdList();
            List<String> compatibleIds = filterCompatibleCameras(cameraManager, ids);
            List<String> backCameraIds = filterCameraIdsFacing(cameraManager, compatibleIds, CameraMetadata.LENS_FACING_BACK);
            List<String> frontCameraIds = filterCameraIdsFacing(cameraManager, compatibleIds, CameraMetadata.LENS_FACING_FRONT);
            List<String> externalCameraIds = filterCameraIdsFacing(cameraManager, compatibleIds, CameraMetadata.LENS_FACING_EXTERNAL);

            // The cycle list holds every compatible external id, then only the first back id and
            // the first front id. With no external camera, back "0" and front "1": current "0"
            // gives "1", current "1" gives "0" through (1 + 1) % 2, and an id not in the list
            // gives "0". Returns null when no compatible camera exists or the id list cannot be
            // read.
            List<String> filteredIds = new ArrayList<>(externalCameraIds);
            if (!backCameraIds.isEmpty()) {
                filteredIds.add(backCameraIds.get(0));
            }
            if (!frontCameraIds.isEmpty()) {
                filteredIds.add(frontCameraIds.get(0));
            }

            int index = filteredIds.indexOf(currentCameraId);
            if (index == -1) {
                return !filteredIds.isEmpty() ? filteredIds.get(0) : null;
            } else {
                return !filteredIds.isEmpty() ? filteredIds.get((index + 1) % filteredIds.size()) : null;
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "getNextCameraId: " + e.getMessage());
        }
        return null;
    }
}
