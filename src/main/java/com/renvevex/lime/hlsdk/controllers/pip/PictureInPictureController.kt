/*
 * Keeps an activity's picture-in-picture parameters in step with call state and turns taps on the
 * PiP buttons into calls on a PipController. On creation it registers a private broadcast receiver
 * and forever-observers on the mic and camera state, and each change rebuilds the parameters.
 * Every PiP button is a broadcast PendingIntent carrying a control type, which the receiver routes
 * to the listener. dispose() must be called to undo the registrations.
 */
package com.renvevex.lime.hlsdk.controllers.pip

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.gss.CallControlState
import com.renvevex.lime.hlsdk.models.gss.CameraStateHolder
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import timber.log.Timber

class PictureInPictureController(
    private val activity: Activity,
    private val controlsListener: PipController,
) {
    
    /**
     * Registered with observeForever, so it stays active until dispose removes it, whatever the
     * activity's lifecycle.
     */
    private val cameraStateObserver = Observer { isOn: Boolean ->
        Timber.d("On camera state updated: %s", isOn)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updatePictureInPictureParams()
        }
    }
    
    /**
     * Gates the camera button; changing it goes through setPipEnabled so the parameters are
     * rebuilt.
     */
    private var pipEnabled = false
    
    private val micStateObserver = Observer { isOn: Boolean ->
        Timber.d("On mic state updated: %s", isOn)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updatePictureInPictureParams()
        }
    }
    
    /**
     * Once true, rebuilt parameters are no longer pushed to the activity.
     */
    private var disposed = false
    
    private val actionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null && ACTION_PIP == intent.action) {
                // The default of 0 matches neither control, so intents without a known control
                // type are ignored.
                when (intent.getIntExtra(EXTRA_PIP_CONTROL_TYPE, 0)) {
                    CONTROL_CAMERA -> {
                        handleCameraAction()
                    }
                    
                    CONTROL_MIC -> {
                        handleMicAction()
                    }
                }
            }
        }
    }
    
    init {
        Timber.d("init")
        ContextCompat.registerReceiver(
            activity,
            actionReceiver,
            IntentFilter(
                ACTION_PIP
            ),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        
        // Observing sendAllowed delivers its current value, if set, and so triggers an early
        // rebuild.
        micStateMachine.sendAllowed.observeForever(micStateObserver)
        
        cameraStateMachine.shouldCameraBeOn.observeForever(cameraStateObserver)
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updatePictureInPictureParams()
        }
    }
    
    @RequiresApi(Build.VERSION_CODES.O)
    fun updatePictureInPictureParams(): PictureInPictureParams {
        Timber.d("updatePictureInPictureParams() called")
        
        val actions = mutableListOf<RemoteAction>()
        // A null camera state counts as off.
        if (pipEnabled) {
            val cameraOn = cameraStateMachine.shouldCameraBeOn.value
            Timber.d("updatePictureInPictureParams: camera is on=$cameraOn")
            actions.add(
                createAction(
                    if (cameraOn == true) {
                        R.drawable.hltheme_ic_camera_front_on
                    } else {
                        R.drawable.hltheme_ic_camera_front_off
                    },
                    R.string.stream_me,
                    if (cameraOn == true) CAMERA_STOP_REQUEST else CAMERA_START_REQUEST,
                    CONTROL_CAMERA
                )
            )
        }
        
        // The mic button appears only when the mic controls are visible, independent of
        // pipEnabled.
        if (micStateMachine.controlsVisible.value == true) {
            val micOn = micStateMachine.sendAllowed.value
            Timber.d("updatePictureInPictureParams: mic is on=$micOn")
            actions.add(
                createAction(
                    if (micOn == true) {
                        R.drawable.hltheme_ic_mic_on
                    } else {
                        R.drawable.hltheme_ic_mic_off
                    },
                    if (micStateMachine.sendAllowed.value == true) R.string.mute else R.string.unmute,
                    if (micOn == true) MIC_MUTE_REQUEST else MIC_UNMUTE_REQUEST,
                    CONTROL_MIC
                )
            )
        }
        
        val pictureInPictureParamsBuilder = PictureInPictureParams.Builder()
            .setActions(actions)
        // From Android S on, the system enters PiP by itself; enterPipOnLeave covers older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pictureInPictureParamsBuilder.apply {
                setAutoEnterEnabled(true)
                setSeamlessResizeEnabled(true)
            }
            
        }
        val params: PictureInPictureParams = pictureInPictureParamsBuilder.build()
        
        if (!activity.isDestroyed && !activity.isFinishing && !disposed) {
            activity.setPictureInPictureParams(params)
        }
        
        return params
    }
    
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createAction(
        @DrawableRes icon: Int,
        @StringRes title: Int,
        requestCode: Int,
        controlType: Int,
    ): RemoteAction {
        // PendingIntent matching ignores extras, so the distinct request codes keep the camera and
        // mic intents apart. FLAG_UPDATE_CURRENT replaces the stored extras, and the title doubles
        // as the content description.
        return RemoteAction(
            Icon.createWithResource(activity, icon),
            activity.getString(title),
            activity.getString(title),
            PendingIntent.getBroadcast(
                activity,
                requestCode,
                Intent(ACTION_PIP).putExtra(EXTRA_PIP_CONTROL_TYPE, controlType),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }
    
    fun dispose() {
        Timber.d("dispose()")
        disposed = true
        // unregisterReceiver throws if the receiver is no longer registered, so dispose should run
        // only once.
        activity.unregisterReceiver(actionReceiver)
        micStateMachine.sendAllowed.removeObserver(micStateObserver)
        cameraStateMachine.shouldCameraBeOn.removeObserver(cameraStateObserver)
    }
    
    val isPipEnabled: Boolean
        get() = pipEnabled
    
    fun setPipEnabled(enabled: Boolean) {
        pipEnabled = enabled
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updatePictureInPictureParams()
        }
    }
    
    /**
     * Read from the manager on each access rather than held.
     */
    private val cameraStateMachine: CameraStateHolder
        get() = HLGssVideoManager.cameraStateMachine
    
    private val micStateMachine: CallControlState
        get() = HLGssVideoManager.micStateMachine
    
    private fun handleCameraAction() {
        Timber.d("handleCameraAction() called")
        
        controlsListener.show()
    }
    
    private fun handleMicAction() {
        Timber.d("handleMicAction() called")
        
        controlsListener.hide()
    }
    
    /**
     * Enters PiP manually only on O up to, but not including, S, because auto-enter handles S and
     * later.
     */
    fun enterPipOnLeave() {
        Timber.d("onLeaveScreen")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        ) {
            Timber.d("onLeaveScreen -> enterPictureInPictureMode")
            activity.enterPictureInPictureMode(updatePictureInPictureParams())
        }
    }
    
    /**
     * The request codes only need to differ from one another; control types 1 and 2 are the values
     * the receiver dispatches on.
     */
    companion object {
        const val EXTRA_PIP_CONTROL_TYPE = "pip_control_type"
        const val ACTION_PIP = "pip_action"
        const val CONTROL_CAMERA = 1
        const val CONTROL_MIC = 2
        const val CAMERA_STOP_REQUEST = 33
        const val MIC_MUTE_REQUEST = 34
        const val CAMERA_START_REQUEST = 35
        const val MIC_UNMUTE_REQUEST = 36
    }
}
