/*
 * Device profile for the ZEBRA type, with 640x480 capture, auto flash mode, no auto-accept of
 * incoming calls, and a maximum call profile taken from YearClass.get().
 */
package com.renvevex.lime.hlsdk.device

import android.text.TextUtils
import com.helplightning.camera.CallProfile
import com.helplightning.camera.yearclass.YearClass

class ZebraDeviceProfile : DeviceProfile {
    override fun getDeviceType(): DeviceType = DeviceType.ZEBRA
    override fun getPreferredCaptureWidth() = 640
    override fun getPreferredCaptureHeight() = 480
    override fun getDefaultCameraFlashMode() = "auto"
    override fun isAutoAcceptIncomingCalls(): Boolean {
        return false
    }
    override fun isAutoLogin(): Boolean {
        // This always returns false here, because both credential getters below return null.
        return !TextUtils.isEmpty(getAutoLoginUser()) && !TextUtils.isEmpty(getAutoLoginPassword())
    }

    override fun getAutoLoginUser(): String? = null

    override fun getAutoLoginPassword(): String? = null

    override fun getMaxCallProfile(): CallProfile {
        return YearClass.get()
    }
}
