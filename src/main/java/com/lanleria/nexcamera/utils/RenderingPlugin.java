package com.lanleria.nexcamera.utils;

import android.view.Surface;

import com.lanleria.nexcamera.NativeCamSurfaceTexture;

import java.nio.ByteBuffer;

public class RenderingPlugin {
    static {
        System.loadLibrary("RenderingPlugin");
    }

    public static native void initNativeSurfaceTexture(NativeCamSurfaceTexture listener);

    public static native void setNativeSurfaceTextureSize(int width, int height);

    public static native void nativeSetSurface(Surface surface);

    public static native void nativeReleaseSurface();

    public static native void releaseNativeSurfaceTexture();

    /**
     * Strides come separately because plane rows may be padded. A uvPixelStride of 2 means U and V
     * samples are interleaved, and 1 means separate planes. The frame is turned clockwise by
     * sensorOrientation and mirrored for a front camera.
     */
    public static native boolean yuv420toRgbaNative(int srcWidth, int srcHeight, ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int yPixelStride, int uvPixelStride, int
            yRowStride, int uvRowStride, int sensorOrientation, boolean isFrontFacing);
}
