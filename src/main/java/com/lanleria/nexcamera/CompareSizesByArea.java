package com.lanleria.nexcamera;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by their pixel count.
 */
public class CompareSizesByArea implements Comparator<Size> {

    @Override
    public int compare(Size lhs, Size rhs) {
        // The products are taken as long so that large sizes cannot overflow.
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }
}
