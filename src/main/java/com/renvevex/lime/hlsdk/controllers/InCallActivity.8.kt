package com.renvevex.lime.hlsdk.controllers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.pip.PictureInPictureController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingHost
import com.renvevex.lime.hlsdk.controllers.state.SecondaryActionBarUiState
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import com.renvevex.lime.hlsdk.views.ColorOption
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarHost
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class InCallActivity : ZoomAndPanInCallActivity(), ActionBarHost, HLDialogFragment.HLDialogListener, BackPressHandler,
    ImageUriListener, ScreenLifecycle,
    Pausable, ActionBarManager, ParticipantActionsListener, OptionsListener, PanelListener, CallStatusListener,
    ScreenSharingHost, PipController {

    lateinit var inCallViewModel: InCallViewModel

    var currentPage = 0
    var docSharingMode = DocSharingMode.DOC_SHARING_OFF
    var isDialogShowing = false
    var defaultToolApplied = false
    var gestureEnabled = false
    var alertDialog: AlertDialog? = null
    var pictureInPictureController: PictureInPictureController? = null

    lateinit var inCallNotificationManager: InCallNotificationManager
    lateinit var gestureRouter: TouchGestureHandler
    lateinit var pdfiumCore: PdfiumCore

    val handler = Handler(Looper.getMainLooper())
    val serviceConnection: ServiceConnection

    companion object

    // pick the initial pen color for the local role, only once
    fun applyDefaultTool(role: RoleType) {
        // The flag is set only inside this branch, so FACE_TO_FACE and SOURCE_PREVIEW never
        // consume the one-time default and a later call with another role still applies it.
        if (!defaultToolApplied && role != RoleType.FACE_TO_FACE && role != RoleType.SOURCE_PREVIEW) {
            when (role) {
                RoleType.HELPER -> gestureRouter.setToolAndColor(TelestrationTool.PEN, ColorOption.YELLOW)
                RoleType.RECEIVER -> gestureRouter.setToolAndColor(TelestrationTool.PEN, ColorOption.RED)
                RoleType.OBSERVER -> gestureRouter.setToolAndColor(TelestrationTool.PEN, ColorOption.BLUE)
                else -> {}
            }
            // Roles that fall into the else branch also mark the default as applied, even though
            // no tool was set.
            defaultToolApplied = true
        }
    }

    /**
     * The stored docSharingMode still holds the previous mode until the last line, so every check
     * below compares against the old mode.
     */
    fun setDocSharingMode(newMode: DocSharingMode) {
        if (newMode == DocSharingMode.DOC_SHARING_OFF) {
            // Passes the previous mode so the exit message only appears when sharing was actually
            // on.
            onDocSharingExited(docSharingMode)
        } else {
            // it was off before
            if (docSharingMode == DocSharingMode.DOC_SHARING_OFF) {
                // if they're not the ones who turned on doc sharing, show a message
                if (!HLGssVideoManager.isCurrentUserDocSharingPresenter) {
                    val messageText = getString(R.string.startDocShare)
                    inCallNotificationManager.showMessage(messageText, NotificationColorType.INFO)
                }
            }

            inCallViewModel.onDocSharingModeChanged()
            if (newMode == DocSharingMode.NAVIGATION_MODE) {

                gestureRouter.suspend()

                // the presenter uploads the first page when doc sharing starts
                if (docSharingMode == DocSharingMode.DOC_SHARING_OFF &&
                    HLGssVideoManager.isCurrentUserDocSharingPresenter
                ) {
                    // The session page is still 0 before any upload, and pages sent here are
                    // 1-based, so page 1 is the first PDF page.
                    if (HLGssVideoManager.gssSessionState.docSharingCurrentPage == 0) {
                        try {
                            val bitmap = MediaUtils.getInstance().renderPdfPage(
                                1, this, pdfiumCore, inCallViewModel.localUri, inCallViewModel.currentOverlayId
                            )
                            inCallViewModel.uploadDocumentPage(1, bitmap)
                        } catch (e: IllegalStateException) {
                            Timber.e(e, "couldn't open file")
                            // If the first page cannot be rendered, the session leaves doc sharing
                            // instead of staying on an empty document.
                            HLGssVideoManager.documentExit()
                        }
                    }
                }
            } else if (newMode == DocSharingMode.MARKUP_MODE) {

                // Markup drawing is turned on only when gestures are enabled for this user.
                if (gestureEnabled) {
                    gestureRouter.enableMarkup()
                }

                // if this is already a doc sharing page, show the prompt to draw on it.
                if (HLGssVideoManager.hasCurrentDocSharingPage()) {
                    showMarkupPrompt()
                }
            }

            // Runs after the mode-specific setup for every mode other than OFF.
            clearAllGestures()
        }

        docSharingMode = newMode
    }


    override fun setSelectedIndex(position: Int) {
        getSharingSession()?.setSelectedIndex(position)
    }

    fun launchFilePicker(activity: Activity) {
        // Below Android Q, storage permission is needed first; in that case only the request is
        // made and the picker is not opened by this call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionsUtil.checkStoragePermissions(this)) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0
            )
        } else {
            activity.startActivityForResult(createImagePickerIntent(), 100)
        }
    }

    fun dismissDialogByTag(tag: String) {
        (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismiss()
    }

    var callView: RenderSurfaceView? = null

    fun endCall(
        reason: CallEndReason, endForAll: Boolean
    ) {
        Timber.d("endCall")

        // The render view is paused and released before leaving the session and finishing.
        callView?.onPause()
        callView = null

        HLGssVideoManager.leaveVideoSessionFromInCallActivity(CallEndReason.LOCAL_HUNGUP, endForAll)
        stopService(Intent(this, HLClient.inCallService))
        finish()
    }

    fun onDocSharingExited(oldDocSharingMode: DocSharingMode?) {

        refreshRenderSurface()

        // A null old mode is not equal to OFF, so it also shows the exit message.
        if (oldDocSharingMode != DocSharingMode.DOC_SHARING_OFF) {
            val messageText = resources.getString(R.string.exitDocShare)
            inCallNotificationManager.showMessage(messageText, NotificationColorType.INFO)
        }

        syncGestureTool()
    }

    fun setPhotoMode(photoMode: PhotoMode) {
        when (photoMode) {
            PhotoMode.PHOTO_MODE_OFF -> {
                // Passes the previous mode; the view model is updated to the new mode only after
                // this when block.
                onPhotoModeExited(inCallViewModel.photoMode)
            }

            PhotoMode.PHOTO_MODE_FREEZE, PhotoMode.PHOTO_MODE_GHOP -> {
                refreshRenderSurface()
                // Raises a local first-frame event so the frozen or photo frame is handled like a
                // newly arrived frame.
                onFirstFrameReady(FirstFrameReadyEvent())
            }

            else -> {}
        }
        inCallViewModel.photoMode = photoMode
    }

    fun onPhotoModeExited(exitedMode: PhotoMode) {
        when (exitedMode) {
            PhotoMode.PHOTO_MODE_FREEZE -> {
                // helpers and observers are told that the image was unfrozen
                val roleType = HLGssVideoManager.localRoleType.value
                if (roleType == RoleType.HELPER || roleType == RoleType.OBSERVER) {
                    val messageText = getString(R.string.imageUnfrozenHeader)
                    inCallNotificationManager.showMessage(messageText, NotificationColorType.INFO)
                }
            }

            PhotoMode.PHOTO_MODE_GHOP -> {
                when (HLGssVideoManager.localRoleType.value) {
                    RoleType.HELPER, RoleType.RECEIVER, RoleType.OBSERVER -> {
                        val messageText = resources.getString(R.string.photoModeOffHeader)
                        inCallNotificationManager.showMessage(messageText, NotificationColorType.INFO)
                    }

                    RoleType.FACE_TO_FACE, RoleType.SOURCE_PREVIEW -> {
                        Timber.d("no action")
                    }

                    // A missing local role is only logged and shows no message.
                    null -> {
                        Timber.e("Error finding button")
                    }

                    else -> {}
                }
            }

            else -> {}
        }
        // These resets run for every exited mode, including modes with no message.
        setPhotoLoading(false)
        gestureRouter.applyLock()
        refreshRenderSurface()
    }

    fun updateActionBar(actionBarUiState: SecondaryActionBarUiState) {
        inCallBinding.barButtonChat.isVisible = actionBarUiState.chatButtonUiState.isVisible
        inCallBinding.barButtonAnnotationErase.isVisible = actionBarUiState.eraseButtonUiState.isVisible
        inCallBinding.barButtonAnnotationUndo.isVisible = actionBarUiState.undoButtonUiState.isVisible
        updateActionBarUi(actionBarUiState)

        // update edit qko button selected state
        inCallBinding.qkoPointerView.isQkoPointerSelected = actionBarUiState.editQkoButtonUiState.isSelected
    }

    override fun getOverlay(): ColorOption = gestureRouter.getPrimaryTransformLock()

    override fun onCallQualityChanged(callQuality: HLCallQuality.Status) {
        EventBus.getDefault().post(AnalyticsEvent("CallQuality"))
        HLGssVideoManager.setCallQuality(callQuality)
    }

    override fun showPanel(color: ColorOption) {
        EventBus.getDefault().post(AnalyticsEvent(color.analyticsName))
        inCallViewModel.setTelestrationColor(color)
    }

    @get:DrawableRes
    val TelestrationTool.blankIcon: Int
        get() = when (this) {
            TelestrationTool.PIN -> R.drawable.hltheme_ic_telestration_2d_pin_blank
            TelestrationTool.PEN -> R.drawable.hltheme_ic_telestration_pen_blank
            TelestrationTool.ARROW -> R.drawable.hltheme_ic_telestration_arrow_blank
            else -> R.drawable.hltheme_ic_telestration_arrow_blank
        }

    fun loadDocument(enterDoc: Boolean = true, defaultPage: Int = 0) {
        // Loading into a destroyed or finishing activity is skipped.
        if (!isDestroyed && !isFinishing) {
            inCallBinding.pdfView.fromUri(inCallViewModel.localUri).scrollHandle(null).defaultPage(defaultPage)
                .password(inCallViewModel.currentOverlayId)
                .onLoad { pageCount ->
                    if (enterDoc) {
                        // When enterDoc is false the page count is not reported, so the view model
                        // does not treat this load as entering a document.
                        inCallViewModel.onDocumentLoaded(pageCount)
                    }
                }
                .onPageChange { page, pageCount -> inCallViewModel.onPageChanged(page + 1, pageCount) }
                .spacing(4)
                .load()
        }
    }

}
