/*
 * Profile for manufacturers whose name contains realwear. It keeps the default 640 by 480 capture
 * and automatic flash, never auto-accepts calls, reports the REALWEAR type, and takes its maximum
 * call profile from YearClass.get().
 */
package com.renvevex.lime.hlsdk.device;

import android.hardware.Camera;

import com.helplightning.camera.CallProfile;
import com.helplightning.camera.yearclass.YearClass;

final class RealwearDeviceProfile implements DeviceProfile {

  @Override
  public int getPreferredCaptureHeight() {
    return 480;
  }

  @Override
  public int getPreferredCaptureWidth() {
    return 640;
  }

  @Override
  public boolean isAutoLogin() { return false; }

  @Override
  public String getAutoLoginUser() {
    return null;
  }

  @Override
  public String getAutoLoginPassword() { return null; }

  @Override
  public String getDefaultCameraFlashMode() {
    return Camera.Parameters.FLASH_MODE_AUTO;
  }

  @Override
  public boolean isAutoAcceptIncomingCalls() { return false; }

  @Override
  public DeviceType getDeviceType() {
      return DeviceType.REALWEAR;
  }

  @Override
  public CallProfile getMaxCallProfile() {
    return YearClass.get();
  }
}
