package com.renvevex.lime.hlsdk.controllers

import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.helplightning.camera.FrozenState
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.pip.PipListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingListener
import com.renvevex.lime.hlsdk.fragments.SelectDocPageHelperFragment
import com.renvevex.lime.hlsdk.misc.Util
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.views.CallView
import com.renvevex.lime.hlsdk.views.InCallAdapter
import com.renvevex.lime.hlsdk.views.InCallPopupView
import com.renvevex.lime.hlsdk.views.RenderFrameView
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarListener

import javax.inject.Inject

import timber.log.Timber

class InCallActivity : InCallActivity2(), ActionBarListener,
        SelectDocPageHelperFragment.Callback, InCall, OnImageSelectListener,
        StartNewWorkUriListener, IncomingVideoCallListener, ShowImageSelector,
        MultiSelectImageHelperCallback, InCallController, RegisterPdfViewUpdateObserver,
        OnPageChangeListener, ScreenSharingListener, PipListener {

    var isPipModeActive = false
    var currentPageIndex = 0
    var isServiceBound = false
    var lastClickTime = 0L
    var callView: CallView? = null
    var isDialogShowing = false
    var toast: Toast? = null
    var alertDialog: AlertDialog? = null
    var alertDialog2: AlertDialog? = null
    var pipController: PipController? = null
    lateinit var inCallNotificationManager: InCallNotificationController
    var popupView: InCallPopupView? = null
    var pendingUri: Uri? = null
    var pdfiumCore: PdfiumCore? = null
    var renderFrame: RenderFrameView? = null
    var adapter: InCallAdapter? = null
    var bluetoothViewModel: ReconnectManager? = null
    var docSharingMode: DocSharingMode = DocSharingMode.DOC_SHARING_OFF
    /**
     * Runnables posted here run on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val activityResultLauncher: ActivityResultLauncher<Intent>
    var isLeavingCall = false
    val serviceConnection: ServiceConnection
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    lateinit var inCallViewModel: InCallViewModel

    var isInForeground: Boolean = false

    @Inject
    lateinit var appNameRepository: AppNameRepository

    // Subscribes the screen to the view model's and the video manager's live data.
    fun observeViewModel() {
        inCallViewModel.countdownSecondsLive.observe(this) { newValue ->
            inCallBinding.networkIndicatorView.setNumberOfBars(newValue!!)
        }

        // A null UI state is skipped rather than rendered.
        inCallViewModel.uiStateLive.observe(this) { state ->
            updateOnScreenUi(state ?: return@observe)
        }

        inCallViewModel.showAudioPlusPromptLive.observe(this) { setVideoOn(it!!) }
        HLGssVideoManager.localRoleType.observe(this) { applyRoleType(it!!) }
        HLGssVideoManager.unseenChatCount.observe(this) { updateUnseenChatCount(it!!) }
        // The mic icon is set once while subscribing; no observer is registered for it here.
        updateMicIcon()
        HLGssVideoManager.callQuality.observe(this) { updateCallQuality(it!!) }
        inCallViewModel.shareControlsStateLive.observe(this) { updateAudioPlusControls(it!!) }
        HLGssVideoManager.photoMode.observe(this) { onPhotoModeExited(it!!) }
        HLGssVideoManager.docSharingMode.observe(this) { onDocSharingExited(it!!) }

        // Only a non-null document resource triggers the ready callback.
        HLGssVideoManager.docSharingResource.observe(this) { doc ->
            doc?.let {
                onDocSharingResourceReady()
            }
        }

        HLGssVideoManager.gssResourceTransmissionState.observe(this) { gssResourceTransmissionState ->
            onResourceTransmissionStateChanged(gssResourceTransmissionState)
        }
        HLGssVideoManager.shouldShowCancelButton().observe(this) { setCallControlsFromFlag(it!!) }

        // A stored message string wins; an empty one falls back to the string resource in
        // resourceId.
        inCallViewModel.pendingNotificationLive.observe(this) { e ->
            e?.let {
                val text = if (it.messageString.isEmpty()) getString(it.resourceId) else it.messageString
                inCallNotificationManager.showMessage(
                        text,
                        it.notificationColorType,
                        it.notificationDismissType,
                        it.notificationKillEvent)

                // pendingNotification is cleared before showNextNotification runs, so a
                // notification that call puts into pendingNotification is not wiped straight
                // after.
                with(inCallViewModel) {
                    pendingNotification.value = null
                    showNextNotification()
                }
            }
        }

        inCallViewModel.callQualityNotificationLive.observe(this) { event ->
            event?.let {
                inCallNotificationManager.dispatchKillEvent(it)
                inCallViewModel.callQualityNotification.value = null
            }
        }

        // While loading, the record view moves down to the alternate top margin. End and bottom
        // margins are always zero.
        inCallViewModel.loadingStateLive.observe(this) { loading ->
            val params = inCallBinding.recView.layoutParams as ViewGroup.MarginLayoutParams
            val start = resources.getDimension(R.dimen.rec_view_margin_start).toInt()
            val top = resources.getDimension(
                    if (loading!!) R.dimen.rec_view_margin_top_moved else R.dimen.rec_view_margin_top)
                    .toInt()
            params.setMargins(start, top, 0, 0)
            // Reassigning the params and requesting layout makes the new margins take effect.
            inCallBinding.recView.layoutParams = params
            inCallBinding.recView.requestLayout()
        }

        inCallViewModel.cameraControlsStateLive.observe(this) { updateActionBarUi(it!!) }
        inCallViewModel.docControlsStateLive.observe(this) { updateActionBar(it!!) }
        inCallViewModel.micControlsStateLive.observe(this) { updateOnScreenStates(it!!) }

        HLGssVideoManager.isCameraOn.observe(this) {
            // The surface is refreshed only when the camera flag differs from callState or the
            // session is frozen. An unchanged flag on a live, unfrozen session is ignored.
            if (it == callState?.isCameraEnabled() && sharingSession?.frozenState == FrozenState.NOT_FROZEN) return@observe
            refreshRenderSurface()
        }

        inCallViewModel.selfScreenSharingVisible.observe(this) { isChanged ->
            inCallBinding.screenSharingContainer.selfScreenSharingView.visibility =
                    if (isChanged!!) View.VISIBLE else View.GONE

            // The view's visibility is switched first, then the sharing session is told whether
            // screen sharing started or stopped.
            if (!isChanged) sharingSession?.onScreenSharingStopped() else sharingSession?.onScreenSharingStarted()
        }

        inCallViewModel.cancelButtonVisible.observe(this) { shouldShowDialog ->
            Timber.d(">>ANDRSDK-1177 shouldShowMergerDialogLiveData: %s", shouldShowDialog)
            // True shows the merge dialog; false ends document sharing.
            if (shouldShowDialog!!) {
                showMergeDialog()
            } else onDocumentSharingStopped()
        }

        // Each one-shot value is reset right after it is handled, so re-subscribing does not
        // replay it.
        inCallViewModel.pdfUriLive.observe(this) { uri ->
            uri?.let {
                onImageSelected(it)
                inCallViewModel.pdfUri.value = null
            }
        }

        inCallViewModel.imageUriLive.observe(this) { uri ->
            uri?.let {
                startSharing(it, ShareMode.QuickKnowledge)
                inCallViewModel.imageUri.value = null
            }
        }

        inCallViewModel.selectedOverlayIdLive.observe(this) { id ->
            id?.let {
                inCallBinding.overlayView.select(it)
                inCallViewModel.selectedOverlayId.value = null
            }
        }

        // Only a true value is acted on. The flag is set back to false so the overlay resets once
        // per change.
        inCallViewModel.photoTransformChangedLive.observe(this) { isTransformed ->
            if (isTransformed!!) {
                inCallBinding.overlayView.reset()
                inCallViewModel.photoTransformChanged.value = false
            }
        }

        inCallViewModel.bluetoothErrorLive.observe(this) { error ->
            if (error!!) {
                Util.showAlertDialog(
                        getString(R.string.bluetooth_switch_error_title),
                        getString(R.string.bluetooth_switch_error_message),
                        this)
                inCallViewModel.bluetoothErrorFlag.value = false
            }
        }

        inCallViewModel.resetMatrixFlagLive.observe(this) { resetMatrix ->
            if (resetMatrix!!) {
                onResetMatrixRequested()
                inCallViewModel.resetMatrixFlag.value = false
            }
        }

        inCallViewModel.snackbarMessageLive.observe(this) { message ->
            message?.let {
                showToast(it)
                inCallViewModel.snackbarMessage.value = null
            }
        }

        // The secondary dialog is shown on the first document page and dismissed on any other
        // page.
        inCallViewModel.isFirstDocPage.observe(this) { isFirst ->
            if (isFirst!!) showSecondaryDialog() else secondaryDialog?.dismiss()
        }

        // Inside run, this is the view model, so the activity must be named as the lifecycle
        // owner.
        inCallViewModel.run {
            HLGssVideoManager.warningTimeRemaining.observe(this@InCallActivity) { seconds ->
                seconds?.let(::showRemainingTime) ?: run {
                    permissionDialog?.dismiss()
                    alertDialog2 = null
                }
            }
        }
    }

    companion object
}
