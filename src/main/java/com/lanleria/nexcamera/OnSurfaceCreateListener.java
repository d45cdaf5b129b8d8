/*
 * Single-method callback interface that hands a Surface to its implementer.
 */
package com.lanleria.nexcamera;

import android.view.Surface;

public interface OnSurfaceCreateListener {
    void OnSurfaceCreated(Surface surface);
}
