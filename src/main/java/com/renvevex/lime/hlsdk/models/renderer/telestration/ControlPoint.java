package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;

/**
 * A touched point: where it was touched on screen and where it falls in the image.
 */
public class ControlPoint {
    private final PointF touchPoint;
    private PointF imagePoint;

    public ControlPoint(PointF touchPoint) {
        this.touchPoint = touchPoint;
        this.imagePoint = new PointF(touchPoint.x, touchPoint.y);
    }

    public PointF getTouchPoint() {
        return touchPoint;
    }

    public PointF getImagePoint() {
        return imagePoint;
    }

    public void setImagePoint(PointF imagePoint) {
        this.imagePoint = imagePoint;
    }
}
