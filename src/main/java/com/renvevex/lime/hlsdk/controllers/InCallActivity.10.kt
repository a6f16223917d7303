package com.renvevex.lime.hlsdk.controllers

import android.Manifest
import android.content.ComponentName
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.os.IBinder
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PictureInPictureController
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingHost
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusStates.AudioPlusMode
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusStates.AudioPlusState
import com.renvevex.lime.hlsdk.controllers.state.OnScreenStates.OnScreenUiState
import com.renvevex.lime.hlsdk.controllers.state.PrimaryActionBarStates.PrimaryActionBarUiState
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.ProgressEntry
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.services.InCallServiceBinder
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarHost
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationDismissType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationKillEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class InCallActivity : BaseInCallActivity(),
    ActionBarHost, HLDialogFragment.HLDialogListener, BackPressHandler, ImageUriListener,
    ScreenLifecycle, Pausable, ParticipantActionsListener, OptionsListener, PanelListener,
    CallStatusListener, ControlsListener, ScreenSharingHost, PipController {

    private var pageIndex = 0

    private lateinit var inCallViewModel: InCallViewModel

    private var isDialogShowing = false

    private var isCameraVisible = false

    /**
     * Guards registerEventBus against registering twice.
     */
    private var eventBusRegistered = false
    private var inCallService: InCallService? = null

    private var actionBarVisible = false
    private var lastUpdateTime: Long = 0
    /**
     * Kept so the next showToast can cancel it.
     */
    private var toast: Toast? = null
    private var alertDialog: AlertDialog? = null

    private lateinit var pipController: PictureInPictureController
    private lateinit var inCallNotificationManager: InCallNotificationController
    private lateinit var gestureRouter: TouchGestureHandler

    private var pdfiumCore: PdfiumCore? = null

    private var bluetoothViewModel: Resettable? = null

    private var gestureEnabled = true

    /**
     * Registered as a property initialiser because androidx requires result launchers to be
     * registered before the activity reaches STARTED.
     */
    private val activityResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            onScreenShareResult(this, result)
        }

    /**
     * The activity reference is set by attach() while the property is initialised, so it is in
     * place before any binding can call onServiceConnected.
     */
    private val serviceConnection = object : ServiceConnection {
        lateinit var activity: InCallActivity
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            val binder: InCallServiceBinder = service as InCallServiceBinder
            binder.inCallActivity = activity
            inCallService = binder.service

            this@InCallActivity.attachToControllers(this@InCallActivity)
            // Role and gesture reset are applied only once the local role is known; while it is
            // null, only controller attachment and the notification update happen here.
            HLGssVideoManager.localRoleType.value?.let {
                this@InCallActivity.applyRoleType(it)
                this@InCallActivity.clearAllGestures()
            }
            updateForegroundNotification()
        }
        // Returns the same object so the property can be initialised and given its activity in one
        // expression; without it the lateinit field would throw on first connect.
        fun attach(a: InCallActivity): ServiceConnection {
            activity = a
            return this
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            Timber.d("onServiceDisconnected")
        }
    }.attach(this)

    fun showDialog(dialogFragment: HLDialogFragment, tag: String, dismissIfShown: Boolean = false) {
        if (dismissIfShown) {
            // Dismissing by tag first keeps two dialogs with the same tag from stacking.
            dismissDialogByTag(tag)
        }
        val fm = supportFragmentManager
        dialogFragment.show(fm, tag)
    }

    fun showToast(msg: Int, subString: String? = null) {
        // The previous toast is cancelled first so a new message replaces it instead of queueing
        // behind it, even when nothing new is shown.
        toast?.cancel()

        if (!isFinishing) {
            // With no substring the plain resource string is used; otherwise it fills the string's
            // format argument.
            val sb: CharSequence = subString?.let { getString(msg, it) } ?: getString(msg)
            toast = Toast.makeText(this, sb, Toast.LENGTH_LONG).also {
                it.show()
            }
        }

    }

    fun sharePhoto(image: Bitmap?, mode: ShareMode) {
        if (image != null) {
            inCallViewModel.uploadGhopResource("Give Help on Photo", image, mode)
        } else {
            HLGssVideoManager.exitPhotoMode()
            showDialog(
                R.string.ALERT_ERROR_HEADING,
                R.string.image_not_found,
                "image_not_found"
            )
        }
    }

    fun updateAudioPlusControls(stateMachine: AudioPlusState) {
        Timber.d(">>>>showAudioPlusSourceSelectionDialog changed: %s", stateMachine)

        // Documents can't be chosen in picture-in-picture or by the receiver.
        val canShareContent = !isInPipModeActive() && HLGssVideoManager.localRoleType.value != RoleType.RECEIVER
        inCallBinding.apChooseDocument.visibility = if (canShareContent) View.VISIBLE else View.GONE

        // Exactly one of the solid and stroke variants of each photo button is shown, and none in
        // picture-in-picture.
        if (stateMachine.isTakePhotoSelected) {
            inCallBinding.apChoosePhotoSolid.visibility = View.GONE
            inCallBinding.apChoosePhotoStroke.visibility = if (!isInPipModeActive()) View.VISIBLE else View.GONE
            inCallBinding.apTakePhotoSolid.visibility = if (!isInPipModeActive()) View.VISIBLE else View.GONE
            inCallBinding.apTakePhotoStroke.visibility = View.GONE
        } else {
            inCallBinding.apChoosePhotoSolid.visibility = if (!isInPipModeActive()) View.VISIBLE else View.GONE
            inCallBinding.apChoosePhotoStroke.visibility = View.GONE
            inCallBinding.apTakePhotoSolid.visibility = View.GONE
            inCallBinding.apTakePhotoStroke.visibility = if (!isInPipModeActive()) View.VISIBLE else View.GONE
        }

        if (stateMachine.showControls) {
            // show audio plus controls
            inCallBinding.audioPlusSwitch.visibility = View.VISIBLE
            inCallBinding.audioPlusModeLabel.visibility = View.VISIBLE

            if (stateMachine.labelClickable) {
                inCallBinding.audioPlusModeLabel.alpha = 0.5f
                inCallBinding.audioPlusModeLabel.setOnClickListener { view -> onFlagClick(this, view) }
            } else {
                inCallBinding.audioPlusModeLabel.alpha = 1f
                inCallBinding.audioPlusModeLabel.setOnClickListener(null)
            }
            // Touches are always consumed; they only act while the label is clickable
            inCallBinding.audioPlusModeLabel.setOnTouchListener { v, _ ->
                if (stateMachine.labelClickable) {
                    // performClick runs the click listener set above before the view model hears
                    // about the touch.
                    v.performClick()
                    inCallViewModel.onAudioPlusLabelTouched()
                }
                true
            }
        } else {
            // INVISIBLE rather than GONE keeps the switch's space, so the label doesn't shift.
            inCallBinding.audioPlusSwitch.visibility = View.INVISIBLE
            if (stateMachine.showTitle) {
                // show title
                inCallBinding.audioPlusModeLabel.alpha = 1f
                inCallBinding.audioPlusModeLabel.setOnClickListener(null)
                inCallBinding.audioPlusModeLabel.visibility = View.VISIBLE
            } else {
                inCallBinding.audioPlusModeLabel.visibility = View.INVISIBLE
            }
        }

        val showStartVideo = !isInPipModeActive() && stateMachine.showStartVideo
        inCallBinding.apStartVideo.visibility = if (showStartVideo) View.VISIBLE else View.GONE

        // set label
        val label = inCallBinding.audioPlusMessage
        val receiverName = inCallViewModel.receiverName
        // Modes without a branch leave the label's current text unchanged.
        when (stateMachine.mode) {
            AudioPlusMode.AUDIO_PLUS_ON_RECEIVER -> {
                label.setText(R.string.ap_mode_on_receiver)
            }
            AudioPlusMode.AUDIO_PLUS_OFF_RECEIVER -> {
                label.setText(
                    if (stateMachine.cameraDisabled) {
                        R.string.ap_mode_off_receiver_camera_disabled
                    } else {
                        R.string.ap_mode_off_receiver
                    }
                )
            }
            AudioPlusMode.AUDIO_PLUS_ON_HELPER -> {
                val labelText = if (inCallViewModel.receiverName != null) {
                    // The string carries markup, so it is rendered through Html.fromHtml instead
                    // of set as plain text.
                    Html.fromHtml(getString(R.string.ap_mode_on_helper))
                } else {
                    getString(R.string.ap_mode_off_receiver_camera_disabled)
                }
                label.text = labelText
            }
            AudioPlusMode.AUDIO_PLUS_OFF_HELPER -> {
                val labelText = if (receiverName != null) {
                    getString(R.string.ap_mode_off_helper, receiverName)
                } else {
                    getString(R.string.ap_mode_off_receiver_camera_disabled)
                }
                label.text = labelText
            }
            else -> {
            }
        }
    }

    fun updateCallQuality(callQuality: HLCallQuality) {
        Timber.d("ANDRSDK-1111 callQuality changed: %s", callQuality.status)

        // In audio-plus there will be no real video frame, so the first-frame path is run by hand
        // to move the UI past waiting for video.
        if (callQuality.status == HLCallQuality.Status.AUDIO_PLUS) {
            // simulate first frame ready event
            onFirstFrameReady(FirstFrameReadyEvent())
            dismissDialog("merge")
            // The retry button's label flips with the mode: it retries video while in audio-plus
            // and offers a return otherwise.
            inCallBinding.btnMergeCallRetry.setText(R.string.retry_video_connection)
        } else {
            inCallViewModel.showAudioPlusPrompt.value = false
            inCallBinding.btnMergeCallRetry.setText(R.string.return_to_audio_plus)

        }
    }

    fun onResourceTransmissionStateChanged(gssResourceTransmissionState: ProgressEntry) {
        val title = getString(
            when (gssResourceTransmissionState.resourceKind) {
                ProgressEntry.ResourceKind.DOCUMENT -> R.string.SENDING_DOCUMENT
                ProgressEntry.ResourceKind.VIDEO -> R.string.SENDING_VIDEO
                else -> R.string.SENDING_PHOTO
            }
        )
        Timber.d("ANDRSDK-761 on GssResourceTransmissionState updated:\n%s", gssResourceTransmissionState)
        var senderName = ""

        // There is no early exit, so the last participant whose id matches wins; with no match the
        // name stays empty. Ids are compared as strings.
        for (p in HLGssVideoManager.participants) {
            if (TextUtils.equals(p.userId.toString(), gssResourceTransmissionState.senderId)) {
                senderName = p.name
            }
        }
        // A download shows the receiving text with the sender's name; every other status shows the
        // sending title picked above.
        val message = if (gssResourceTransmissionState.status == ProgressEntry.UploadStatus.DOWNLOADING) {
            getString(R.string.RECEIVING_PHOTO, senderName)
        } else {
            title
        }
        if (gssResourceTransmissionState.isTransmitting) {
            // no progress yet
            if (gssResourceTransmissionState.progress == 0) {
                // Posted only at progress 0, so later progress updates don't re-post it. It stays
                // until the TRANSMITTING_PHOTO_OR_DOCUMENT kill event.
                inCallNotificationManager.showMessage(
                    message,
                    NotificationColorType.INFO,
                    NotificationDismissType.PERMANENT,
                    NotificationKillEvent.TRANSMITTING_PHOTO_OR_DOCUMENT,
                )
            }
        }

        // Runs on every state change; the second argument is true once transmission has stopped.
        inCallNotificationManager.updateProgress(
            gssResourceTransmissionState.progress,
            !gssResourceTransmissionState.isTransmitting
        )
    }

    /**
     * Most on-screen controls are hidden in picture-in-picture; the PDF view and its navigation
     * and markup buttons follow only the document state.
     */
    fun updateOnScreenUi(inCallOnScreenUiState: InCallOnScreenUiState) {
        inCallBinding.buttonShareCamera.visibility =
            if (!isInPipModeActive() && inCallOnScreenUiState.showShareCameraButton) View.VISIBLE else View.GONE
        inCallBinding.docSharingControls.visibility =
            if (!isInPipModeActive() && inCallOnScreenUiState.docSharingControls.isShown) View.VISIBLE else View.GONE
        inCallBinding.recordView.visibility =
            if (!isInPipModeActive() && inCallOnScreenUiState.recButtonState.isShown) View.VISIBLE else View.GONE
        inCallBinding.clearSharedContentButtonHolder.visibility =
            if (!isInPipModeActive() && inCallOnScreenUiState.showClearSharedContentButton) View.VISIBLE else View.GONE
        inCallBinding.callQualityButtonContainer.visibility =
            if (!isInPipModeActive() && inCallOnScreenUiState.showCallQualityButton) View.VISIBLE else View.GONE
        // INVISIBLE keeps the PDF view laid out while hidden.
        inCallBinding.pdfView.visibility =
            if (inCallOnScreenUiState.docSharingControls.isPdfViewShown) View.VISIBLE else View.INVISIBLE
        inCallBinding.navigationModeBtn.visibility =
            if (inCallOnScreenUiState.docSharingControls.isNavigationModeButtonShown) View.VISIBLE else View.GONE
        inCallBinding.markupModeButton.visibility =
            if (inCallOnScreenUiState.docSharingControls.isMarkupModeButtonShown) View.VISIBLE else View.GONE
        inCallBinding.documentPageNumbersLabel.text = inCallOnScreenUiState.docSharingControls.docSharingPageNumberText

        // Telestration is set up only when the state asks for it, not on every update.
        if (inCallOnScreenUiState.shouldSetupTelestration) {
            setupTelestrationView()
        }

        inCallBinding.recordView.isEnabled = inCallOnScreenUiState.recButtonState.isEnabled
        inCallBinding.recordView.isSelected = inCallOnScreenUiState.recButtonState.isSelected
        inCallBinding.backToLiveVideoButton.visibility =
            if (!isInPipModeActive() && inCallOnScreenUiState.showBackToLiveVideoButton) View.VISIBLE else View.GONE
    }

    fun onPermissionsChanged(camPermissions: Boolean, micPermissions: Boolean) {
        // The manager takes microphone first and camera second, the reverse of this method's
        // parameters.
        HLGssVideoManager.onMicOrCamPermissionsChanged(micPermissions, camPermissions)
        inCallViewModel.cameraPermissionGranted = camPermissions
        inCallViewModel.micPermissionGranted = micPermissions
    }

    fun updateActionBar(actionBarUiState: PrimaryActionBarUiState) {
        inCallBinding.doorButtonContainer.visibility =
            if (actionBarUiState.mainButtonUiState.isVisible) View.VISIBLE else View.GONE
        inCallBinding.screenShareButtonContainer.visibility =
            if (actionBarUiState.shareButtonUiState.isVisible) View.VISIBLE else View.GONE
        inCallBinding.mergeCallButtonContainer.visibility =
            if (actionBarUiState.mergeButtonUiState.isVisible) View.VISIBLE else View.GONE
        inCallBinding.participantsButtonContainer.visibility =
            if (actionBarUiState.participantButtonUiState.isVisible) View.VISIBLE else View.GONE
        inCallBinding.cameraToggleButtonContainer.visibility =
            if (actionBarUiState.cameraButtonUiState.isVisible) View.VISIBLE else View.GONE
        inCallBinding.micOnOffContainer.visibility =
            if (actionBarUiState.microphoneButtonUiState.isVisible) View.VISIBLE else View.GONE

        // The active share button gets the surface colour with a dark grey icon; inactive it takes
        // the accent colour.
        inCallBinding.screenShareButton.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                this,
                when (actionBarUiState.shareButtonUiState.isActive) {
                    true -> R.color.colorOnSurface
                    false -> R.color.inCallAccentColor
                }
            )
        )
        inCallBinding.createRoomButton.backgroundTintList = ColorStateList.valueOf(
            when (actionBarUiState.mergeButtonUiState.isActive) {
                // 0xFFFFFFFF is a Long literal in Kotlin because it exceeds Int.MAX_VALUE, so
                // toInt() is needed to get the ARGB colour int.
                true -> 0xFFFFFFFF.toInt()
                false -> 0xFF444444.toInt()
            }
        )
        inCallBinding.screenShareButton.setColorFilter(
            when (actionBarUiState.shareButtonUiState.isActive) {
                true -> Color.DKGRAY
                else -> ContextCompat.getColor(this, R.color.colorOnSurface)
            }
        )
        inCallBinding.createRoomButton.setColorFilter(
            when (actionBarUiState.mergeButtonUiState.isActive) {
                true -> Color.DKGRAY
                else -> ContextCompat.getColor(this, R.color.colorOnSurface)
            }
        )

        // The mic icon and video state are refreshed on every action-bar update, the video state
        // following the camera button's active flag.
        updateMicIcon()
        onVideoStateChanged(actionBarUiState.cameraButtonUiState.isActive)
        // Picture-in-picture is allowed only while the camera button is visible.
        pipController.setPipEnabled(actionBarUiState.cameraButtonUiState.isVisible)
    }

    fun updateOnScreenButtons(it: OnScreenUiState) {
        inCallBinding.onScreenButtonFreeze.visibility =
            if (!isInPipModeActive() && it.freezeButtonState.isVisible) View.VISIBLE else View.GONE
        inCallBinding.onScreenButtonCameraSwap.visibility =
            if (!isInPipModeActive() && it.cameraSwapButtonState.isVisible) View.VISIBLE else View.GONE
        updateScreenCaptureButton(it.screenCaptureButtonState.isVisible)

        // Active freeze uses a white background with a dark grey icon, inactive a dark background
        // with a white icon.
        inCallBinding.onScreenButtonFreeze.backgroundTintList = ColorStateList.valueOf(
            when (it.freezeButtonState.isActive) {
                true -> 0xFFFFFFFF.toInt()
                false -> 0xFF444444.toInt()
            }
        )

        inCallBinding.onScreenButtonFreeze.setColorFilter(
            when (it.freezeButtonState.isActive) {
                true -> Color.DKGRAY
                else -> Color.WHITE
            }
        )
    }

    /**
     * The flag keeps this idempotent; EventBus throws if the same subscriber registers twice.
     */
    fun registerEventBus() {
        if (!eventBusRegistered) {
            EventBus.getDefault().register(this)
            eventBusRegistered = true
        }
    }

    fun requestMicrophonePermission() {
        // Asks only when not already granted. The answer comes back through the permission result
        // callback with request code 6.
        if (!PermissionsUtil.checkMicrophonePermission(this)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO), 6
            )
        }
    }

    companion object
}
