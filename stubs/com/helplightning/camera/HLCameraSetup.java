// Stands in for the camera-device library (com.helplightning.camera): which camera to open and at which call profile.
package com.helplightning.camera;

public class HLCameraSetup {
    private int cameraId;
    private CallProfile callProfile;

    public HLCameraSetup(int cameraId, CallProfile callProfile) {
        this.cameraId = cameraId;
        this.callProfile = callProfile;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public CallProfile getCallProfile() {
        return callProfile;
    }

    public void setCallProfile(CallProfile callProfile) {
        this.callProfile = callProfile;
    }
}
