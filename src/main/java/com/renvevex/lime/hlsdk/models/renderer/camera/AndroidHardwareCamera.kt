/*
 * Adapts an HLCamera to the BaseHLCamera interface by forwarding freezing, torch, rotation,
 * preview, capture and release calls to the wrapped hlCamera. The facingDirection given at
 * construction does two jobs: it is reported as the open camera id, and it decides whether the
 * name is "Front" or "Back". openCamera compares it with the requested id so that a camera already
 * open with that same id is not opened again.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera

import android.hardware.Camera
import com.helplightning.camera.BaseHLCamera
import com.helplightning.camera.FrozenState
import com.helplightning.camera.HLCameraSetup

class AndroidHardwareCamera(val hlCamera: HLCamera, val facingDirection: Int) : BaseHLCamera() {
    override fun freeze() {
        hlCamera.freeze()
    }

    override fun getFrozenState(): FrozenState {
        return hlCamera.frozenState
    }

    /**
     * Only CAMERA_FACING_FRONT gives "Front"; every other value, including an unexpected id,
     * reports "Back".
     */
    override fun getName(): String {
        return if (facingDirection == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            "Front"
        } else {
            "Back"
        }
    }

    override fun getNumberOfCameras(): Int {
        return hlCamera.numberOfCameras
    }

    override fun getOffIcon(): Int {
        return hlCamera.offIcon
    }

    override fun getOnIcon(): Int {
        return hlCamera.onIcon
    }

    /**
     * Returns the facing constant from construction rather than asking the device, so it is the
     * same value that openCamera compares with hlCameraSetup.cameraId.
     */
    override fun getOpenCameraId(): Int {
        return facingDirection
    }

    override fun isCameraAppropriate(): Boolean {
        return true
    }

    override fun isCameraOpen(): Boolean {
        return hlCamera.isCameraOpen
    }

    override fun isTorched(): Boolean {
        return hlCamera.isTorched
    }

    override fun onConfigurationChanged() {
    }

    override fun openCamera(hlCameraSetup: HLCameraSetup) {
        // Opens only when the wrapped camera is closed or the setup asks for a different id; with
        // facingDirection 1, an open camera and a setup id of 1, the call does nothing.
        if (!hlCamera.isCameraOpen || hlCameraSetup.cameraId != facingDirection) {
            hlCamera.openCamera(hlCameraSetup)
        }
    }

    override fun releaseCamera() {
        hlCamera.releaseCamera()
    }

    override fun setCurrentRotation(deviceRotation: Int): Int {
        return hlCamera.setCurrentRotation(deviceRotation)
    }

    override fun setTorch(on: Boolean): Boolean {
        return hlCamera.setTorch(on)
    }

    override fun startPreview() {
        hlCamera.startPreview()
    }

    override fun takeHighResPicture() {
        hlCamera.takeHighResPicture()
    }
}
