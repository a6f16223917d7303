// Stand-in for ARCore's Plane (the device's AR runtime, not served on Maven): a detected plane, here never detected.
package com.google.ar.core;

public class Plane implements Trackable {
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    public Plane(Pose centerPose, float extentX, float extentZ) {
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    /**
     * Whether the pose lies within the plane's rectangle, measured in the plane's own axes.
     */
    public boolean isPoseInExtents(Pose pose) {
        float[] local = centerPose.inverse().transformPoint(pose.getTranslation());
        return Math.abs(local[0]) <= extentX / 2 && Math.abs(local[2]) <= extentZ / 2;
    }

    public boolean isPoseInPolygon(Pose pose) {
        return isPoseInExtents(pose);
    }
}
