package com.lanleria.nexcamera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.view.Surface;

import com.lanleria.nexcamera.utils.RenderingPlugin;

/**
 * Streams a camera into the rendering plug-in's texture: the plug-in creates the texture's
 * Surface and hands it to OnSurfaceCreated, where the camera opens into it.
 */
public class NativeCamSurfaceTexture implements OnSurfaceCreateListener {

    private final Context mCtx;
    private final boolean mFrontCam;
    NexCamera mCamera;

    public NativeCamSurfaceTexture(Context ctx, int width, int height, boolean frontCam) {
        // Both are set before initNativeSurfaceTexture, which may call OnSurfaceCreated at once.
        mCtx = ctx;
        mFrontCam = frontCam;
        RenderingPlugin.setNativeSurfaceTextureSize(width, height);
        RenderingPlugin.initNativeSurfaceTexture(this);
    }

    @Override
    public void OnSurfaceCreated(Surface surface) {
        mCamera = new NexCamera(mCtx, true);
        mCamera.addSurface(surface);
        mCamera.openCamera(mCamera.getFirstCameraIdFacing(mFrontCam ? CameraCharacteristics.LENS_FACING_FRONT :
                CameraCharacteristics.LENS_FACING_BACK));
    }

    public void release() {
        if (mCamera != null) {
            mCamera.close();
            mCamera = null;
        }
        RenderingPlugin.releaseNativeSurfaceTexture();
    }
}
