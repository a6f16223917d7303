package com.renvevex.lime.hlsdk.device;

import com.helplightning.camera.CallProfile;

/**
 * Capture size, flash, login and call defaults of one kind of device.
 */
public interface DeviceProfile {
    int getPreferredCaptureHeight();

    int getPreferredCaptureWidth();

    boolean isAutoLogin();

    String getAutoLoginUser();

    String getAutoLoginPassword();

    String getDefaultCameraFlashMode();

    boolean isAutoAcceptIncomingCalls();

    DeviceType getDeviceType();

    CallProfile getMaxCallProfile();
}
