package com.renvevex.lime.hlsdk.models.gss

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvevex.libballyhooj.gss.models.RoleType

/**
 * Whether the local camera may and should run: permission, a connected media session, no other
 * camera app holding the camera and no merge collision.
 */
class CameraStateHolder(private val localRole: () -> RoleType?) {

    var permissionGranted = true
        set(value) {
            field = value
            update()
        }

    /** Another camera app holds the camera (taking a photo for the call). */
    var active = false
        set(value) {
            field = value
            update()
        }

    var requested = true
        set(value) {
            field = value
            update()
        }

    private var connected = false
    private var collision = false

    private val cameraOnData = MutableLiveData(false)
    val cameraOn: LiveData<Boolean> get() = cameraOnData
    val shouldCameraBeOn: LiveData<Boolean> get() = cameraOnData

    val cameraEnabled: Boolean get() = permissionGranted

    fun isEnabled(): Boolean = permissionGranted && connected

    fun canStartCamera(): Boolean = permissionGranted && connected && !active

    fun isReceiverRole(): Boolean = localRole() == RoleType.RECEIVER

    fun isHelperCameraPending(): Boolean = collision && localRole() == RoleType.HELPER

    fun setExternalCameraActive(externalActive: Boolean) {
        active = externalActive
    }

    /** The media session came up (true) or went down (false). */
    fun setSessionConnected(sessionConnected: Boolean) {
        connected = sessionConnected
        update()
    }

    fun enterCollision() {
        collision = true
        update()
    }

    fun exitCollision() {
        collision = false
        update()
    }

    fun resetState() {
        collision = false
        active = false
    }

    private fun update() {
        val on = requested && canStartCamera() && !collision
        if (Looper.myLooper() == Looper.getMainLooper()) cameraOnData.value = on else cameraOnData.postValue(on)
    }
}
