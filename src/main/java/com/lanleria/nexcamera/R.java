package com.lanleria.nexcamera;

public final class R {
    private R() {/* cannot be instantiated */}
}
