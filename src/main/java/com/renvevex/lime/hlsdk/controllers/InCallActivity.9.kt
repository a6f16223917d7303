package com.renvevex.lime.hlsdk.controllers

import android.app.Activity
import android.content.ServiceConnection
import android.content.pm.ServiceInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.core.android_util.ExtensionUtils
import com.renvevex.lime.hlsdk.controllers.pip.PictureInPictureController
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingHost
import com.renvevex.lime.hlsdk.controllers.state.SecondaryActionBarUiState
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.extensions.copyToCache
import com.renvevex.lime.hlsdk.misc.getNotification
import com.renvevex.lime.hlsdk.misc.image.BitmapLoader
import com.renvevex.lime.hlsdk.misc.image.BitmapScalingException
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.renderer.RenderModel
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantVideoEffectEvent
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarHost
import java.io.File
import java.io.IOException
import java.util.Objects
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Activity hosting the in-call screen. It implements the listener interfaces of the call's UI
 * controllers.
 */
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
    private var currentPosition = 0

    @Inject
    lateinit var appNameRepository: AppNameRepository

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    // view models
    private lateinit var inCallViewModel: InCallViewModel

    // service (is optional & can be null)
    var inCallService: InCallService? = null

    private var actionBarVisible = false

    private var callView: RenderSurfaceView? = null
    private var alertDialog: AlertDialog? = null
    private var alertDialog2: AlertDialog? = null
    private var pipController: PictureInPictureController? = null
    private lateinit var gestureRouter: TouchGestureHandler

    // for quick knowledge object sharing
    lateinit var photoUri: Uri
    private lateinit var pdfiumCore: PdfiumCore

    // handle some delay tasks
    private val mainHandler = Handler(Looper.getMainLooper())

    // storing an instance to service connection
    private lateinit var serviceConnection: ServiceConnection

    override fun onNegativeClick(dialogFragment: HLDialogFragment) {
        Timber.d(">>>ANDRSDK-734 onDialogNegativeClick")
        when {
            // Both remove prompts need no action on cancel beyond the dismiss below.
            TextUtils.equals(dialogFragment.tag, "remove_participant_tag") -> Unit
            TextUtils.equals(dialogFragment.tag, "remove_all_participant_tag") -> Unit
            TextUtils.equals(dialogFragment.tag, "audio_plus_mode_tag") -> {
                // set to 720p immediately
                HLGssVideoManager.setCallQuality(HLCallQuality.Status.R720P)
                // ensure dialog dismissed
                inCallViewModel.showAudioPlusPrompt.value = false
            }
            dialogFragment.tag.equals("merge") -> {
                HLGssVideoManager.cameraStateMachine.exitCollision()
            }
            else -> HLGssVideoManager.denyReceptionUser(dialogFragment.userId)
        }
        // Runs for every branch, including the no-op ones.
        dialogFragment.dismiss()
    }

    override fun setVideoOn(checked: Boolean) {
        EventBus.getDefault().post(AnalyticsEvent("Torch"))
        // The torch is toggled only when its state differs from the request, so repeated calls
        // with the same value leave it unchanged. The analytics event is posted on every call.
        if (cameraController?.isTorched != checked) {
            toggleFlashlight()
        }
    }

    fun onMicOnOffClick(v: View) {
        EventBus.getDefault().post(AnalyticsEvent("MicOnOff"))
        if (!PermissionsUtil.checkMicrophonePermission(this)) {
            requestMicrophonePermission()
        } else if (inCallViewModel.isMicMuted) {
            showToast(R.string.disconnect_other_calls, appNameRepository.appName)
        } else {
            inCallViewModel.toggleMicrophone()
        }
    }

    override fun onParticipantSelected(stateParticipant: StateParticipant) {
        // The cast throws if no fragment tagged "share" is attached.
        val fragment = supportFragmentManager.findFragmentByTag("share") as DialogFragment
        fragment.dismiss()
        inCallViewModel.switchToReceiverRole(stateParticipant.participantId)
    }

    private fun tryOpenPdf(uri: Uri?, userInput: String?): Boolean {
        return try {
            // A null uri or a null descriptor throws NullPointerException, which is not caught
            // here but in the caller. Only IOException from opening or parsing maps to false.
            val fd = Objects.requireNonNull(contentResolver.openFileDescriptor(Objects.requireNonNull(uri), "r"))
            pdfiumCore.newDocument(fd, userInput)
            true
        } catch (ex: IOException) {
            false
        }
    }

    /**
     * Receives the selected uri, copies and validates it, then tries to open it as a PDF.
     */
    override fun onImageSelected(data: Uri) {
        try {
            inCallViewModel.localUri = copyToCache(data, this)
            if (!isPdfUri(inCallViewModel.localUri)) {
                showToast(R.string.INVALID_FILE_TYPE)
            } else {
                // A failed first open goes to dispatchToUiThread. The password handlers below
                // retry with the typed text stored in currentOverlayId.
                if (!tryOpenPdf(inCallViewModel.localUri, inCallViewModel.currentOverlayId)) dispatchToUiThread(
                ) else observeDocumentExit()
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Clean up, then load the bitmap from the photo uri (SVG or raster image),
     * correct its orientation and share it.
     *
     * @param data          uri of the photo or QKO
     * @param shareMode Object type that is being shared
     */
    private fun loadSharedPhoto(data: Uri?, shareMode: ShareMode?) {
        // clean up
        inCallViewModel.exitPhotoOrDocSharing()
        var bitmap: Bitmap?
        try {
            // if the QKO
            if (shareMode == ShareMode.LibraryPhoto || shareMode == ShareMode.QuickKnowledge) {
                // Only library and quick-knowledge shares take the uri from data. Every other mode
                // relies on photoUri set earlier, for example by createPhotoUri; otherwise the
                // lateinit read below throws, and that error is not caught.
                photoUri = data ?: throw NullPointerException("Data is null, but shouldn't be")
            }

            if (ExtensionConstants.isImageSVGMimeType(
                    ExtensionUtils.getImageMimeType(this, photoUri)
                )
            ) {
                bitmap = MediaUtils.getInstance().svgUriToBitmap(this, photoUri)
            } else {
                bitmap = BitmapLoader.loadBitmap(this, photoUri)
                val result = BitmapLoader.applyOrientation(bitmap, this, photoUri)
                // Scaling uses the orientation found by applyOrientation, so rotated photos are
                // fitted with their corrected dimensions.
                bitmap = BitmapLoader.fitBitmap(result.bitmap, result.orientation, false, false)
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            Timber.e("Error loading image resource: %s", e.message)
            showToast(R.string.ERROR_LOADING_RESOURCE)
            HLGssVideoManager.exitPhotoMode()
            bitmap = null
        } catch (e: BitmapScalingException) {
            e.printStackTrace()
            Timber.e("Error loading image resource: %s", e.message)
            showToast(R.string.ERROR_LOADING_RESOURCE)
            HLGssVideoManager.exitPhotoMode()
            bitmap = null
        }
        // This also runs after a load failure, with a null bitmap and photo mode already exited.
        sharePhoto(bitmap, shareMode)
    }

    /**
     * Creates a file provider URI for the given photo file and stores it as the current photo URI.
     *
     * @param file the photo file
     * @return an URI to the photo file
     */
    fun createPhotoUri(file: File): Uri {
        // The authority must match the provider declared as "<package>.hl.fileprovider".
        // getUriForFile throws IllegalArgumentException for files outside its configured paths.
        // This also replaces the uri later read by loadSharedPhoto.
        photoUri = FileProvider.getUriForFile(this, "$packageName.hl.fileprovider", file)
        return photoUri
    }

    /**
     * Sync the action bar UI state to the UI
     *
     * @param actionBarUiState the action bar UI state we're syncing to the UI
     */
    fun updateActionBarUi(actionBarUiState: SecondaryActionBarUiState) {
        inCallBinding.barButtonQuickKnowledge.visibility = if (actionBarUiState.qkoButtonUiState.visible) View.VISIBLE else View.GONE
        inCallBinding.barButtonEditQuickKnowledge.visibility = if (actionBarUiState.editQkoButtonUiState.visible) View.VISIBLE else View.GONE
        inCallBinding.barButtonEditQuickKnowledge.isSelected = actionBarUiState.editQkoButtonUiState.selected
        inCallBinding.telestrationMenuContainer.visibility =
            if (actionBarUiState.annotationButtonUiState.visible) View.VISIBLE else View.GONE

        inCallBinding.telestrationButton.isSelected = actionBarUiState.annotationButtonUiState.selected

        // Update tool icon to reflect current tool
        inCallBinding.annotationToolButton.isSelected = actionBarUiState.annotationButtonUiState.selected
        // With no tool selected, the pen icon is shown.
        val toolIcon = ContextCompat.getDrawable(this, getToolIconRes(actionBarUiState.annotationTool ?: TelestrationTool.PEN))
        inCallBinding.annotationToolButton.setImageDrawable(toolIcon)

        // Update tint color to reflect current color
        inCallBinding.telestrationButton.imageTintList = ColorStateList.valueOf(Color.parseColor(
            actionBarUiState.annotationColor?.hex ?: "#ffffff",
        ))
    }

    companion object {
        fun applyMirrorX(e: ParticipantImageMirrorXEvent) {
            RenderModel.setParticipantMirrorX(e.participantId, e.isMirrorX)
        }

        fun applyMirrorY(e: ParticipantImageMirrorYEvent) {
            RenderModel.setParticipantMirrorY(e.participantId, e.isMirrorY)
        }

        fun applyVideoEffect(e: ParticipantVideoEffectEvent) {
            RenderModel.setParticipantVideoEffect(e.participantId, e.videoEffect)
        }

        private fun releasePlayer(player: MediaPlayer, placeholderPlayer: MediaPlayer?) {
            player.release()
        }

        private fun onPasswordEditorAction(
            activity: InCallActivity,
            etPassword: AppCompatEditText,
            currentPdfPasswordDialog: AlertDialog,
            v: TextView,
            actionId: Int,
            event: KeyEvent?,
        ): Boolean {
            // Only the Done action is consumed. Other editor actions return false and keep their
            // default handling.
            return if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The typed password is stored before the attempt, so a later retry reuses it.
                activity.inCallViewModel.currentOverlayId = etPassword.text.toString()
                if (activity.inCallViewModel.localUri != null && !activity.tryOpenPdf(
                            activity.inCallViewModel.localUri,
                            activity.inCallViewModel.currentOverlayId,
                        )
                ) {
                    activity.showToast(R.string.INCORRECT_PASSWORD)
                    // The field is cleared after a wrong password, so the next attempt starts
                    // empty.
                    etPassword.setText("")
                } else {
                    currentPdfPasswordDialog.dismiss()
                    activity.observeDocumentExit()
                }
                true
            } else {
                false
            }
        }

        private fun onPasswordSubmitClick(
            activity: InCallActivity,
            etPassword: AppCompatEditText,
            currentPdfPasswordDialog: AlertDialog,
            view: View,
        ) {
            // Same flow as the Done key, but started from the submit button.
            activity.inCallViewModel.currentOverlayId = etPassword.text.toString()
            if (!activity.tryOpenPdf(activity.inCallViewModel.localUri, activity.inCallViewModel.currentOverlayId)) {
                activity.showToast(R.string.INCORRECT_PASSWORD)
                etPassword.setText("")
            } else {
                currentPdfPasswordDialog.dismiss()
                activity.observeDocumentExit()
            }
        }

        private fun onScreenShareResult(
            activity: InCallActivity,
            result: ActivityResult,
        ) {

            // Media projection needs a foreground service declaring the media projection type, so
            // the call service is promoted again before the controller handles the result. Nothing
            // is promoted below Android R, on a cancelled result, or when the service is unbound.
            if (result.resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val notificationType = activity.callNotificationType
                // 4 is the id of the call notification
                if (notificationType > 0) {
                    activity.inCallService?.startForeground(
                        4,
                        getNotification(activity, activity.appNameRepository.appName),
                        notificationType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
                    )
                } else {
                    activity.inCallService?.startForeground(
                        4,
                        getNotification(activity, activity.appNameRepository.appName),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
                    )
                }
            }
            // This always runs, whatever the result code and SDK level, so the controller also
            // sees cancellations.
            activity.screenSharingController?.handleActivityResult(result)
        }

        /**
         * Returning false lets the touch fall through to other handlers. True consumes it, even
         * when there is no renderer rect to route to.
         */
        private fun onRendererTouch(activity: InCallActivity, view: View, event: MotionEvent): Boolean {
            // Ignore touch events when not in regular call mode or in edit QKO mode
            if (HLGssVideoManager.localRoleType.value == RoleType.FACE_TO_FACE) {
                return false
            }
            if (activity.inCallViewModel.currentTool == TelestrationMode.EDIT_QKO) {
                return false
            }
            if (activity.inCallViewModel.screenSharingActiveLive.value == true) {
                return false
            }

            val rendererRect = activity.callView?.rendererRect
            if (rendererRect == null) {
                Timber.e("On touch event while rendererRect is null")
                return true
            }
            activity.gestureRouter.handleTouch(event, rendererRect)
            return true
        }

        private fun onDocShareBarClick(activity: InCallActivity, view: View) {
            val hlGssV = HLGssVideoManager

            // Photo mode and document sharing are checked independently, so both are exited if
            // both are active.
            if (hlGssV.isPhotoMode) {
                hlGssV.exitPhotoMode()
            }
            if (hlGssV.isDocSharing) {
                hlGssV.documentExit()
            }
        }
    }
}
