/*
 * Profile chosen when the manufacturer equals vuzix, ignoring case. It asks for a small capture
 * size, turns flash off by default, accepts incoming calls automatically and reports the VUZIX
 * type.
 */
package com.renvevex.lime.hlsdk.device;

import android.hardware.Camera;
import android.text.TextUtils;

import com.helplightning.camera.CallProfile;
import com.helplightning.camera.yearclass.YearClass;

final class VuzixDeviceProfile implements DeviceProfile {

  @Override
  public int getPreferredCaptureHeight() {
    // With width 170 this gives a 170 by 140 capture, a ratio of about 1.21, unlike the 1.33 of
    // the 640 by 480 used by the other shown profiles.
    return 140;
  }

  @Override
  public int getPreferredCaptureWidth() {
    return 170;
  }

  @Override
  public boolean isAutoLogin() {
    // Derived from the credential getters, which both return null here, so it stays false until
    // both return non-empty text.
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
    return Camera.Parameters.FLASH_MODE_OFF;
  }

  @Override
  public boolean isAutoAcceptIncomingCalls() {
    // The only shown profile that returns true here, and it does so unconditionally.
    return true;
  }

  @Override
  public DeviceType getDeviceType() {
    return DeviceType.VUZIX;
  }

  @Override
  public CallProfile getMaxCallProfile() {
    return YearClass.get();
  }
}
