/*
 * Supplies the fallback settings the factory uses when no manufacturer check matches. These are a
 * 640 by 480 capture size, automatic flash, no auto-accept of calls and the ANDROID device type.
 */
package com.renvevex.lime.hlsdk.device;

import android.hardware.Camera;
import android.text.TextUtils;

import com.helplightning.camera.CallProfile;
import com.helplightning.camera.yearclass.YearClass;

final class DefaultDeviceProfile implements DeviceProfile {
    @Override
    public int getPreferredCaptureHeight() {
        return 480;
    }

    @Override
    public int getPreferredCaptureWidth() {
        return 640;
    }

    @Override
    public boolean isAutoLogin() {
        // TextUtils.isEmpty treats null as empty, and both credential getters return null, so this
        // yields false. It becomes true only when both getters return non-empty text.
        return !TextUtils.isEmpty(getAutoLoginUser()) && !TextUtils.isEmpty(getAutoLoginPassword());
    }

    @Override
    public String getAutoLoginUser() {
        return null;
    }

    @Override
    public String getAutoLoginPassword() {
        return null;
    }

    @Override
    public String getDefaultCameraFlashMode() {
        return Camera.Parameters.FLASH_MODE_AUTO;
    }

    @Override
    public boolean isAutoAcceptIncomingCalls() {
        return false;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.ANDROID;
    }

    @Override
    public CallProfile getMaxCallProfile() {
        // The maximum call profile is not fixed here; it is fetched from YearClass.get() on every
        // call.
        return YearClass.get();
    }
}
