package com.renvevex.lime.hlsdk.controllers

import android.Manifest
import android.content.ServiceConnection
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PictureInPictureController
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingHost
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarHost
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class InCallActivity : BaseActivity(),
        ActionBarHost,
        HLDialogFragment.HLDialogListener,
        BackPressHandler,
        ImageUriListener,
        ScreenLifecycle,
        Pausable,
        ParticipantActionsListener,
        OptionsListener,
        PanelListener,
        CallStatusListener,
        ControlsListener,
        ScreenSharingHost,
        PipController {

  @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
  lateinit var inCallViewModel: InCallViewModel

  lateinit var gestureRouter: TouchGestureHandler

  lateinit var inCallNotificationManager: InCallNotificationManager

  lateinit var pdfiumCore: PdfiumCore

  var isCameraVisible = false
  var isInForeground = false
  var actionBarVisible = false

  var lastUpdateTime = 0L

  var callView: RenderSurfaceView? = null
  var localRoleType: RoleType? = null

  var alertDialog: AlertDialog? = null
  var alertDialog2: AlertDialog? = null

  var pipController: PictureInPictureController? = null

  var docSharingMode = DocSharingMode.DOC_SHARING_OFF

  val serviceConnection: ServiceConnection


  @Subscribe
  fun onImageMirrorXEvent(event: ParticipantImageMirrorXEvent) {
    Timber.d(
        "onImageMirrorXEvent: local = ${HLGssVideoManager.localParticipant.participantId == event.participantId} mirrored: ${event.isMirrorX}")
    // The mirror change runs on callView's own queue, not on the event-bus thread. If there is no
    // callView the event is dropped.
    callView?.queueEvent {
      applyMirrorX(event)
    }
  }

  @Subscribe
  fun onParticipantAdded(event: ParticipantAddedEvent) {
    Timber.d(">>andrsdk-410 onParticipantAdded")
    val name = event.stateParticipant.name
    val videoManager = HLGssVideoManager
    // Only face-to-face calls re-layout the render view when someone joins.
    if (videoManager.localRoleType.value == RoleType.FACE_TO_FACE) {
      inCallNotificationManager.showMessage(
          getString(R.string.new_participant, name),
          NotificationColorType.INFO
      )
      updateRenderLayout()
    } else {
      inCallNotificationManager.showMessage(
          if (videoManager.isArTelestrationEnabled &&
              event.stateParticipant.supportedArChannels.size == 0
          ) {
            // The name is passed twice because this string takes it in two places.
            getString(R.string.new_participant_no_tof, name, name)
          } else {
            getString(R.string.new_participant, name)
          },
          NotificationColorType.INFO
      )
    }
  }


  @Subscribe
  fun onParticipantDeleted(event: ParticipantDeletedEvent) {
    Timber.d(">>andrsdk-410 onParticipantDeleted")
    val participantLeft = event.stateParticipant.participantId
    inCallNotificationManager.showMessage(
        this.getString(R.string.participant_left_description, event.stateParticipant.name),
        NotificationColorType.INFO
    )
    val videoManager = HLGssVideoManager
    if (videoManager.localRoleType.value == RoleType.FACE_TO_FACE) {
      // in faceToFace we need to update the render layout when a participant leaves the call
      updateRenderLayout()
    }
  }

  override fun onPause() {
    Timber.v("onPause")
    super.onPause()
    getSharingSession()?.run{
      onActivityPaused(this@InCallActivity)
      // The role is recorded only when a sharing session exists. It is null if the manager is no
      // longer active.
      localRoleType =
          if (HLGssVideoManager.isActive) HLGssVideoManager.localRoleType.value else null
    }
    val touchLayer = inCallBinding.touchLayer
    // Touches are ignored while paused. onResume attaches the listener again.
    touchLayer.setOnTouchListener(null)

    // The render view keeps running while the camera is visible.
    if (!isCameraVisible) {
      callView?.onPause()
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // check which permissions were granted
    val permList = PermissionsUtil.getGrantedPermissions(permissions, grantResults)

    // for the in-call permissions, will only care if video permission is denied
    if (requestCode == 9 && !permList.contains(Manifest.permission.CAMERA)) {
      val title = getString(R.string.permsExplanationAlertTitle)
      val message = getString(
          R.string.permsExplanationStartVideoSubheader,
          getString(applicationInfo.labelRes)
      )
      showAlertDialog(title, message)
    }

    // Codes 0, 1 and 3 all need storage. If it is denied, the message names document sharing for 1
    // and photo help for 0 and 3, and photo mode is left in every case. If it is granted, 0 opens
    // the file picker, 1 the document picker, and 3 gives help on a photo only when the camera was
    // granted in the same result.
    if (requestCode == 0 ||
        requestCode == 1 ||
        requestCode == 3
    ) {

      if (!permList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        val message: String
        if (requestCode == 1) {
          message = getString(
              R.string.permsExplanationDocSharingSubheader,
              getString(applicationInfo.labelRes)
          )
        } else {
          message = getString(
              R.string.permsExplanationGiveHelpOnPhotoSubheader,
              getString(applicationInfo.labelRes)
          )
        }
        val title = getString(R.string.permsExplanationAlertTitle)
        showDialogWithTag(title, message, "storage_perms_alert")
        HLGssVideoManager.exitPhotoMode()
      } else {
        if (requestCode == 0) {
          launchFilePicker(this)
        } else if (requestCode == 1) {
          openDocumentPicker()
        } else if (permList.contains(Manifest.permission.CAMERA)) {
          giveHelpOnPhoto()
        }
      }
    }
    if (requestCode == 2) {
      playCaptureAnimation()
    }

    // This reads the current mic and camera state rather than this result, so permissions granted
    // earlier also count. A device-check message of 0 means nothing to report, so the dialog is
    // dismissed. No dialog is shown while the activity is finishing.
    if (requestCode == 8) {
      isInForeground = true
      val message = getDeviceCheckMessage()
      if (message == 0) {
        dismissDialogByTag("in_call_permissions")
      } else {
        if (!isFinishing) {
          showDialog(PermissionsDialogFragment.FACTORY.create(message), "in_call_permissions", true)
        }
      }

      val audioPerm = PermissionsUtil.checkMicrophonePermission(this@InCallActivity)
      val videoPerm = PermissionsUtil.checkCameraPermission(this@InCallActivity)
      HLGssVideoManager.onMicOrCamPermissionsChanged(audioPerm, videoPerm)
      inCallViewModel.cameraPermissionGranted = videoPerm
      inCallViewModel.micPermissionGranted = audioPerm
      if (permList.contains(Manifest.permission.CAMERA)) {
        getSharingSession()?.notifyCameraPermissionGranted()
      }
    }

    if (requestCode == 6) {
      if (permList.contains(Manifest.permission.RECORD_AUDIO)) {
        // Toggles the mic as if the user had tapped it, now that recording is allowed.
        onMicOnOffClick(null)
        dismissDialogByTag("in_call_permissions")
      } else {
        val message = getDeviceCheckMessage()
        showDialog(PermissionsDialogFragment.FACTORY.create(message), "in_call_permissions", true)
      }
    }
  }

  override fun onResume() {
    Timber.v("onResume")
    super.onResume()

    val touchLayer = inCallBinding.touchLayer
    touchLayer.setOnTouchListener(onTouchListener)

    callView?.onResume()
    inCallViewModel.restoreMiniView()

    val videoManager = HLGssVideoManager
    if (videoManager.isInCall) {
      getSharingSession()?.onActivityResumed(this)
      videoManager.checkReceptionList()
      val message = getDeviceCheckMessage()
    } else { // case where localCall is not running
      // The sticky event is removed after handling so a later resume does not finish the call
      // twice. With no recorded finish, the call is ended with an unknown reason.
      val finished =
          EventBus.getDefault().getStickyEvent(CallFinishedEvent::class.java)
      if (finished != null) {
        onCallFinished(finished)
        EventBus.getDefault().removeStickyEvent(finished)
      } else {
        endCall(CallEndReason.UNKNOWN, false)
      }
    }
  }

  var pageIndex= 0

  fun showPageControls() {
    gestureRouter.onStop()
    HLGssVideoManager.telestrationUndo()

    inCallViewModel.onTelestrationUndone()
    EventBus.getDefault().post(AnalyticsEvent("UndoTelestration"))


    // elapsedRealtime is monotonic, so later intervals are not affected by wall-clock changes.
    lastUpdateTime = SystemClock.elapsedRealtime()
  }

  /**
   * Each live value is applied once, and only if it is set. A missing cancel-button or
   * screen-sharing value counts as false, so the control is hidden.
   */
  fun syncWithViewModel() {
    inCallViewModel.uiStateLive.value?.let { updateOnScreenUi(it) }
    inCallViewModel.showAudioPlusPromptLive.value?.let { toggleAudioPlusModeDialog(it) }
    HLGssVideoManager.localRoleType.value?.let {
      applyRoleType(it)
      // Gestures from the previous role are cleared after the role is applied.
      clearAllGestures()
    }
    HLGssVideoManager.unseenChatCount.value?.let { setBadgeCount(it) }
    updateMicIcon()
    HLGssVideoManager.callQuality.value?.let { updateCallQuality(it) }
    inCallViewModel.shareControlsStateLive.value?.let { updateAudioPlusControls(it) }
    HLGssVideoManager.photoMode.value?.let { setPhotoMode(it) }
    // The mode is applied only when it differs from the cached one, so the same mode is not set up
    // again.
    HLGssVideoManager.docSharingMode.value?.let {
      if (it != docSharingMode) setDocSharingMode(it)
    }
    if (HLGssVideoManager.docSharingResource.value != null) checkDocSharing()
    HLGssVideoManager.getGssResourceTransmissionState().value?.let { onResourceTransmissionStateChanged(it) }
    setCallControlsVisible(
        HLGssVideoManager.shouldShowCancelButton().value == true
    )
    inCallViewModel.cameraControlsStateLive.value?.let { updateActionBar(it) }
    inCallViewModel.docControlsStateLive.value?.let { updateActionBar(it) }
    inCallViewModel.micControlsStateLive.value?.let { updateActionBarUi(it) }
    val selfScreenVisible = inCallViewModel.screenSharingActiveLive.value == true
    inCallBinding.screenSharingLayout.selfScreenSharingView.visibility =
        if (selfScreenVisible) View.VISIBLE else View.GONE
  }

  // Renders the given document page and sets it as the markup image of the call
  fun loadDocumentPage(page: Int) {
    // Nothing loads once the activity is finishing or the manager is inactive. Clicks on the
    // document view stay off while the page loads. They come back here only on
    // IllegalStateException, which also leaves the document. Other exceptions propagate.
    if (!isFinishing && HLGssVideoManager.isActive) {
      try {
        inCallBinding.documentView.isClickable = false
        val bitmap = MediaUtils.getInstance().getDocumentPage(
            page,
            this,
            pdfiumCore,
            inCallViewModel.documentUri,
            inCallViewModel.documentPassword
        )
        val deferred = HLGssVideoManager.documentSetMarkupMode(page, bitmap)
        deferred.addCallback { restoreToolAfterLoad(this@InCallActivity, it) }
        deferred.addErrback { rethrowLoadError(this@InCallActivity, it) }
        if (HLGssVideoManager.hasCurrentDocSharingPage()) {
          runOnUiThread { pushDocSharingBitmap(this@InCallActivity) }
        }
      } catch (e: IllegalStateException) {
        inCallBinding.documentView.isClickable = true
        Timber.e(e, "error opening file")
        HLGssVideoManager.documentExit()
      }
    }
  }

  companion object
  }
