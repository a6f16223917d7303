// Stand-in for ARCore's Frame (the device's AR runtime, not served on Maven): a frame with no tracked geometry, so hit tests find nothing.
package com.google.ar.core;

import java.util.Collections;
import java.util.List;

public class Frame {
    private final Camera camera;

    public Frame(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }

    public List<HitResult> hitTest(float xPx, float yPx) {
        return Collections.emptyList();
    }
}
