package com.renvevex.lime.hlsdk.controllers

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.helplightning.camera.FrozenState

/**
 * The camera side of a call as the call screen and the service drive it: which camera runs, its
 * torch and freeze state, screen sharing and the AR runtime check.
 */
interface CameraControls : Application.ActivityLifecycleCallbacks {
    val isCameraOpen: Boolean
    val isTorched: Boolean

    fun checkArCore()
    fun getActiveCameraIndex(): Int
    fun getCameraNames(): Array<String>
    fun getFrozenState(): FrozenState?
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
    fun onConfigurationChanged()
    fun selectBackCamera()
    fun setInCallActivity(activity: InCallActivity)
    fun startScreenShare()
    fun stopScreenShare()
    fun stopCapture()
    fun swapCamera()
    fun switchToCameraIndex(idx: Int)

    fun start()

    fun switchCamera() = swapCamera()

    // The camera opens once its permission arrives.
    fun notifyCameraPermissionGranted() = start()

    fun setSelectedIndex(index: Int) = switchToCameraIndex(index)
}
