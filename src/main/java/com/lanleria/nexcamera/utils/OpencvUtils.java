/*
 * Declares static bindings to native image routines: rotations take one frame array, while
 * conversions read a YUV source array and fill a separate RGBA output array.
 */
package com.lanleria.nexcamera.utils;

public class OpencvUtils {
    static {
        // Runs once on first use of the class; if the library is absent, that first use throws
        // UnsatisfiedLinkError.
        System.loadLibrary("OpencvUtils");
    }

    public static native void rotateYUV420P(byte[] data, int width, int height, float degree);

    public static native void rotateRGB(byte[] data, int width, int height, float degree);

    public static native void rotateRGBA(byte[] data, int width, int height, float degree);

    public static native void I420ToRGBA(byte[] data, byte[] outData, int width, int height);

    public static native void YV12ToRGBA(byte[] data, byte[] outData, int width, int height);

    public static native void NV12ToRGBA(byte[] data, byte[] outData, int width, int height);

    public static native void NV21ToRGBA(byte[] data, byte[] outData, int width, int height);
}
