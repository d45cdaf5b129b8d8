/*
 * Loads the NexCameraBridge native library when this class is first initialized.
 */
package com.lanleria.nexcamera;

public class NexCameraBridge {
    static
    {
        System.loadLibrary("NexCameraBridge");
    }
}
