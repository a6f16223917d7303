// Stand-in for ARCore's Point (the device's AR runtime, not served on Maven): a tracked feature point.
package com.google.ar.core;

public class Point implements Trackable {
    private final Pose pose;

    public Point(Pose pose) {
        this.pose = pose;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public Pose getPose() {
        return pose;
    }
}
