package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;

import com.renvevex.libballyhooj.gss.models.WorldPoint;

/**
 * A touched point: where it was touched on screen and where it falls in the image, or, for an AR
 * stroke, where it lies in the world.
 */
public class ControlPoint {
    private final PointF touchPoint;
    private PointF imagePoint;
    private final WorldPoint worldPoint;

    public ControlPoint(PointF touchPoint) {
        this.touchPoint = touchPoint;
        this.imagePoint = new PointF(touchPoint.x, touchPoint.y);
        this.worldPoint = null;
    }

    public ControlPoint(WorldPoint worldPoint) {
        this.touchPoint = null;
        this.imagePoint = null;
        this.worldPoint = worldPoint;
    }

    public WorldPoint getWorldPoint() {
        return worldPoint;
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
