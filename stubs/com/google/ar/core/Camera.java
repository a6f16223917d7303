// Stand-in for ARCore's Camera (the device's AR runtime, not served on Maven): the pose of the device camera.
package com.google.ar.core;

public class Camera {
    private final Pose pose;

    public Camera(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }
}
