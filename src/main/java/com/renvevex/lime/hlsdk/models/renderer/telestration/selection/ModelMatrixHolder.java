package com.renvevex.lime.hlsdk.models.renderer.telestration.selection;

public interface ModelMatrixHolder {
    float[] getPose();

    /**
     * Returns true when the pose differs from the one held before.
     */
    boolean updatePose(float[] pose);
}
