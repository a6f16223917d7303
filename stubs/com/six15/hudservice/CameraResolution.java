// Stands in for the head-mounted display service's camera resolution (com.six15.hudservice, not served).
package com.six15.hudservice;

public class CameraResolution {
    public final int width;
    public final int height;

    public CameraResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
