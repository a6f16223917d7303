package com.renvevex.lime.hlsdk.controllers

import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.pip.PictureInPictureController
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingHost
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusStates
import com.renvevex.lime.hlsdk.controllers.state.OnScreenStates
import com.renvevex.lime.hlsdk.controllers.state.PrimaryActionBarStates
import com.renvevex.lime.hlsdk.controllers.state.SecondaryActionBarStates
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.misc.ClickUtils
import com.renvevex.lime.hlsdk.misc.extensions.setMargins
import com.renvevex.lime.hlsdk.misc.extensions.setTextSizeFromRes
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.ProgressEntry
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.views.ParticipantLayout
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarHost
import java.io.IOException
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class InCallActivity : InCallActivity2(),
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

    var pageIndex = 0
    @Inject
    lateinit var appNameRepository: AppNameRepository

    lateinit var inCallViewModel: InCallViewModel

    var inCallService: InCallService? = null

    var actionBarVisible = false
    var lastUpdateTime: Long = 0


    var callView: RenderSurfaceView? = null
    var localRoleType: RoleType? = null
    var participantDialog: AlertDialog? = null
    var alertDialog: AlertDialog? = null
    var previousDialog: AlertDialog? = null
    var alertDialog2: AlertDialog? = null
    var pipController: PictureInPictureController? = null




    lateinit var gestureRouter : TouchGestureHandler

    var pdfiumCore: PdfiumCore? = null
    lateinit var renderFrame: ParticipantLayout




    var docSharingMode = DocSharingMode.DOC_SHARING_OFF


    val mainHandler = Handler(Looper.getMainLooper())


    lateinit var activityResultLauncher : ActivityResultLauncher<Intent>
    var gestureEnabled = false

    lateinit var serviceConnection: ServiceConnection




    /**
     * The first call builds a non-cancelable dialog, so the user must either extend the meeting or
     * leave. Later calls only rewrite the message with the new remaining time.
     */
    fun showWaitingAloneTimeOutDialog(remainingTime: Int) {
        if (alertDialog2 == null) {
            // Any other dialog still showing is closed first so the two do not stack.
            if (previousDialog != null && previousDialog!!.isShowing) {
                previousDialog?.dismiss()
            }
            alertDialog2 = MaterialAlertDialogBuilder(this)
                .setTitle(R.string.waiting_alone_time_out_title)
                .setMessage(getString(R.string.waiting_alone_time_out_message, remainingTime))
                .setCancelable(false)
                .setPositiveButton(R.string.waiting_alone_time_out_extend) { _, _ ->
                    HLGssVideoManager.extendMaxMeetingDuration()
                }
                .setNegativeButton(R.string.hangup_menu_leave_call) { _, _ ->
                    onHold()
                }
                .create()
            alertDialog2?.show()
        } else {
            alertDialog2?.setMessage(getString(R.string.waiting_alone_time_out_message, remainingTime))
        }
    }


    fun updateScreenCaptureButton(show: Boolean) {
        if (show) {
            val drawable = ClickUtils.getScreenCaptureBackground(this)
            drawable?.let {
                inCallBinding.a0.background = it
            }
        }

        // Hidden in picture-in-picture even when show is true. The background is replaced only
        // when showing and a drawable is available.
        inCallBinding.a0.visibility = if (isInPipModeActive || !show) View.GONE else View.VISIBLE
    }

    /**
     * Checks the first four bytes of the content for the "%PDF" signature. An empty or shorter
     * stream, a null stream or an IOException leaves magic null, so the result is false.
     */
    fun isPdfUri(imageUri: Uri): Boolean {
        var magic: String? = null
        val data = ByteArray(4)

        try {
            val `is` = contentResolver.openInputStream(imageUri)
            if (`is` != null) {
                val n = `is`.read(data)
                `is`.close()
                if (n == 4) {
                    magic = String(data, Charsets.UTF_8)
                }
            }
        } catch (_: IOException) {
            // Error while reading file
        }
        // TextUtils.equals accepts null, so an unread magic simply compares unequal.
        return TextUtils.equals(magic, "%PDF")
    }



    fun onPageScrolled(pos: Int) {
        // Marks the page indicator view for this position.
        val paperId = "page${pos}"
        // Resolves the view id by name at runtime. For example, pos 2 looks up "page2".
        val resId = resources.getIdentifier(paperId, "id", packageName)

        findViewById<AppCompatImageView>(resId).setImageResource(R.drawable.ic_baseline_color_donut)
    }

    fun setBadgeCount(unreadCount : Int) {
        // Zero or a negative count hides the badge.
        if (unreadCount > 0) {
            inCallBinding.q.visibility = View.VISIBLE
            inCallBinding.q.text = unreadCount.toString()
        } else {
            inCallBinding.q.visibility = View.GONE
        }
    }

    override fun getSelectedIndex(): Int {
        // Falls back to 0 when there is no camera controller.
        return cameraController?.selectedCameraIndex ?: 0
    }


    fun setCallControlsVisible(visible: Boolean) {
        inCallBinding.s0.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun onPictureInPictureChanged(isPipModeActive: Boolean) {
        // Picture-in-picture exists only from API 26 (O), so older versions skip all layout
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (barView in barViews) {
                barView.visibility = if (isPipModeActive) View.GONE else View.VISIBLE
            }

            // In PiP the action bars are hidden and the screen-sharing label uses the smaller PiP
            // text size and top offset.
            renderFrame.showPiPView = !isPipModeActive

            inCallBinding.j0.b.setTextSizeFromRes(
                if (isPipModeActive) R.dimen.screen_sharing_label_pip_text_size
                else R.dimen.screen_sharing_label_text_size
            )
            inCallBinding.j0.b.setMargins(
                topOffset = resources.getDimensionPixelSize(
                    if (isPipModeActive) R.dimen.screen_sharing_label_pip_top_offset
                    else R.dimen.screen_sharing_label_top_offset
                )
            )

            // Face-to-face calls rebind the participant streams after the PiP layout change.
            if ((localRole == RoleType.FACE_TO_FACE)) bindParticipantStreams()
        }

    }

    fun dismissDialog(tag: String) {
        val dialogFragment = supportFragmentManager.findFragmentByTag(tag)
        // Goes through onNegativeClick rather than dismiss() so that the negative-button handling
        // also runs. The cast fails if the fragment under this tag is not an HLDialogFragment.
        if (dialogFragment != null) onNegativeClick(dialogFragment as HLDialogFragment)
    }

    fun toggleAudioPlusModeDialog(toShow: Boolean) {
        // The tag lookup keeps at most one unstable-network dialog at a time. Showing again while
        // one exists does nothing.
        val dialogFragment = supportFragmentManager.findFragmentByTag(UNSTABLE_NETWORK_DIALOG_TAG)
        if (toShow) {
            if (dialogFragment == null) {
                val newDialogFragment = HLDialogFragment.newAudioPlusMode(
                    getString(R.string.unstable_network_dialog_title),
                    getString(R.string.unstable_network_dialog_message)
                )
                showDialog(newDialogFragment, UNSTABLE_NETWORK_DIALOG_TAG)
            }
        } else if (dialogFragment != null) {
            (dialogFragment as DialogFragment).dismiss()
        }
    }



    override fun setAudioOn(isAudioOn: Boolean) {
        if (isAudioOn) {
            startDebugStats()
        } else {
            // With audio off the stats view is hidden rather than started.
            findViewById<View>(R.id.in_call_stats_view).visibility = View.GONE
        }
    }

    override fun onPaused() {
        inCallBinding.Q.visibility = View.VISIBLE
    }


    /**
     * The action depends on the fragment tag. Any tag not listed here is treated as a reception
     * request, and the !! throws if that dialog carries no userId.
     */
    override fun onPositiveClick(dialogFragment: HLDialogFragment) {
        Timber.d(">>>ANDRSDK-734 onDialogPositiveClick")
        if (TextUtils.equals(dialogFragment.tag, REMOVE_ALL_PARTICIPANT)) {
            endCall(CallEndReason.LOCAL_HUNGUP, true)
        } else if (TextUtils.equals(dialogFragment.tag, CALL_QUALITY_SELECTION_DIALOG_TAG)) {
            val hlCallStatus = dialogFragment.callQualitySelection
            HLGssVideoManager.setCallQuality(hlCallStatus)
        } else if (TextUtils.equals(dialogFragment.tag, UNSTABLE_NETWORK_DIALOG_TAG)) {
            inCallViewModel.showAudioPlusPrompt.value = false
        } else if (dialogFragment.tag.equals("merge", ignoreCase = false)) {
            inCallViewModel.requestHelperRole()
        } else {
            val userId = dialogFragment.userId
            HLGssVideoManager.allowReceptionUser(userId!!)
        }
        // The dialog is dismissed after every branch, including the fallback.
        dialogFragment.dismiss()
    }


    override fun onMuteClicked() {
        inCallViewModel.switchToFaceToFaceRole()
    }

    override fun onEndCall() {
        // Before launching screen sharing, check whether the screen is already being shared.
        if (inCallViewModel.screenSharingActiveLive.value == true) {
            showToast(R.string.already_sharing_your_screen)
        } else {
            EventBus.getDefault().post(AnalyticsEvent("Share Screen"))
            screenSharingController?.let {
                activityResultLauncher.launch(it.intent)
            }
        }
    }

    fun setPhotoLoading(loading: Boolean) {
        // Does nothing while the photo is frozen, so the freeze view is not covered or uncovered
        // by the loading overlay.
        if (HLGssVideoManager.getGssSessionState().photoMode == PhotoMode.PHOTO_MODE_FREEZE) return
        if (loading) {
            inCallBinding.v0.setText(R.string.loading_photo)
            ClickUtils.showOverlay(waitingForVideosLayout, 195)
        } else ClickUtils.hideOverlay(waitingForVideosLayout, 0L, 195)
    }

    fun onVideoStateChanged(isVideoOn: Boolean) {
        inCallBinding.o.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                if (isVideoOn) R.drawable.hltheme_ic_camera_front_on else R.drawable.hltheme_ic_camera_front_off
            )
        )
    }

    fun onPageChanged(position: Int) {
        // Clamps the position to the range 0..2. For example, 5 becomes 2 and -1 becomes 0.
        pageIndex = Math.max(Math.min(position, 3 - 1), 0)
        clampPageIndex()
        updateRenderLayout()
    }

    fun onTelestrationMenuSelected(view: View?) {
        Timber.d("onTelestrationMenuSelected")
        inCallViewModel.setTool(TelestrationMode.TELESTRATION_TOOL)
        inCallViewModel.setUiPromptFlag()
        inCallBinding.o0.isSelected = true
    }

    fun showDialog(title: Int, msg: Int, tag: String, dismissIfShown: Boolean = false) {
        // Skipped while the activity is finishing so that no dialog is added to a closing
        // activity.
        if (!isFinishing) {
            val dialogFragment = HLDialogFragment.newAlert(title, msg)
            showDialog(dialogFragment, tag, dismissIfShown)
        }
    }

    fun showAlertDialog(title: String, msg: String) {
        // Same finishing guard as the fragment dialogs. The OK button only closes the dialog.
        if (!isFinishing) {
            MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .create()
                .show()
        }
    }

    fun onToolSelected(tool: TelestrationTool) {
        // Records whether transformation was enabled before the new tool is set.
        gestureEnabled = gestureRouter.isTransformationEnabled()
        if (HLGssVideoManager.inNavigationMode())
            // Passes currentPage + 1. For example, a currentPage of 0 loads page 1.
            loadDocumentPage(inCallBinding.e0.currentPage + 1)
        inCallViewModel.setTelestrationTool(tool)
    }

    fun onRoleChanged(roleType: RoleType) {
        applyRoleType(roleType)
        // Gestures are cleared after the role is applied. The companion applyRoleType follows the
        // same order.
        clearAllGestures()
    }

    fun showDialog(title: String, msg: String, tag: String) {
        if (!isFinishing) {
            val dialogFragment = HLDialogFragment.newAlertString(title, msg)
            showDialog(dialogFragment, tag)
        }
    }

    fun applyRoleType(newRoleType: RoleType) {
        // The merge dialog's positive button requests the helper role, so it is closed once the
        // new role is anything other than HELPER.
        if (newRoleType != RoleType.HELPER) {
            val dialog = supportFragmentManager.findFragmentByTag("merge") as HLDialogFragment?
            dialog?.dismiss()
        }

        // This is read from the manager rather than from newRoleType, so the two can differ.
        this.localRoleType = HLGssVideoManager.getLocalRoleType().value
        // Face-to-face finishes any pending gesture, clears the photo loading overlay, resets the
        // photo transform and closes open dialogs.
        if (newRoleType == RoleType.FACE_TO_FACE) {
            gestureRouter.applyAndFinish()
            setPhotoLoading(false)
            HLGssVideoManager.resetPhotoTransformMatrix(false)
            participantDialog?.dismiss()
            alertDialog?.dismiss()
        }
        // Shown only in SOURCE_PREVIEW.
        inCallBinding.t0.visibility = if (newRoleType == RoleType.SOURCE_PREVIEW) {
            View.VISIBLE
        } else {
            View.GONE
        }

        updateRenderLayout()
        refreshRenderSurface()
        // The annotation colour is applied only when the manager reports a local role.
        HLGssVideoManager.getLocalRoleType().value?.let { applyRoleAnnotationColor(it) }
    }

    /**
     * Static entry points that take the activity explicitly and forward to its members.
     */
    companion object {
        private const val REMOVE_ALL_PARTICIPANT = "remove_all_participant_tag"
        private const val UNSTABLE_NETWORK_DIALOG_TAG = "audio_plus_mode_tag"
        private const val CALL_QUALITY_SELECTION_DIALOG_TAG = "call_quality_selection_tag"
        fun updateAudioPlusControls(
            activity: InCallActivity,
            audioPlusState: AudioPlusStates.AudioPlusState
        ) {
            activity.updateAudioPlusControls(audioPlusState)
        }

        fun onAudioPlusDismissed(activity: InCallActivity, d: DialogInterface?, id: Int) {
            activity.inCallViewModel.isFirstDocPage.value = false
        }

        fun cancelDialog(d: DialogInterface, id: Int) {
            d.cancel()
        }

        fun updateCallQuality(activity: InCallActivity, hlCallStatus: HLCallQuality) {
            activity.updateCallQuality(hlCallStatus)
        }


        fun setDocSharingMode(activity : InCallActivity, docSharingMode : DocSharingMode) {
            activity.setDocSharingMode(docSharingMode)
        }



        fun onResourceTransmissionStateChanged(activity: InCallActivity, progressEntry: ProgressEntry) {
            activity.onResourceTransmissionStateChanged(progressEntry)
        }

        fun updateOnScreenUi(activity: InCallActivity, uiState: InCallOnScreenUiState) {
            activity.updateOnScreenUi(uiState)
        }

        fun applyRoleType(activity: InCallActivity, roleType: RoleType) {
            activity.applyRoleType(roleType)
            activity.clearAllGestures()
        }

        fun onOpenChatClick(activity: InCallActivity, v: View) {
            activity.openChatBox()
        }

        fun onHoldFromDialog(activity: InCallActivity, dialog: DialogInterface, id: Int) {
            activity.onHold()
        }

        fun setPhotoMode(activity : InCallActivity, photoMode : PhotoMode){
            activity.setPhotoMode(photoMode)
        }

        fun updateActionBar(
            activity: InCallActivity,
            uiState: PrimaryActionBarStates.PrimaryActionBarUiState
        ) {
            activity.updateActionBar(uiState)
        }

        fun updateActionBarUi(activity: InCallActivity, uiState: OnScreenStates.OnScreenUiState) {
            activity.updateActionBarUi(uiState)
        }

        fun updateSecondaryActionBar(
            activity: InCallActivity,
            uiState: SecondaryActionBarStates.SecondaryActionBarUiState
        ) {
            activity.updateSecondaryActionBar(uiState)
        }

        fun toggleAudioPlusModeDialog(activity: InCallActivity, toShow: Boolean) {
            activity.toggleAudioPlusModeDialog(toShow)
        }

        fun onFreezeClick(activity: InCallActivity, view: View) {
            EventBus.getDefault().post(AnalyticsEvent("Freeze"))
            HLClient.hlGaldrClient.sendUserLogEvent(
                LogLevel.INFO,
                "user touched freeze & current state: " + HLGssVideoManager.isFrozen()
            )
            activity.toggleFreeze()
        }

        fun onParticipantMenuClick(activity: InCallActivity, view: View) {
            activity.showParticipantMenu()
        }


        fun showControlsAfterDismiss(
            activity: InCallActivity,
            dialog: DialogInterface,
            id: Int
        ) {
            activity.showControls()
        }


        /**
         * Always returns true after opening the document. The o1 argument is ignored.
         */
        fun startDocSharing(activity : InCallActivity, o1 : Any?) : Any {
            Timber.d("andrsdk-136 start doc sharing")
            activity.openDocument()
            return true
        }


    }
}
