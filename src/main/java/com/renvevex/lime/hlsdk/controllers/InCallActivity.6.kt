package com.renvevex.lime.hlsdk.controllers

import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.pip.PictureInPictureController
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingHost
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.misc.ViewUtils
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.views.ParticipantAdapter
import com.renvevex.lime.hlsdk.views.ParticipantLayout
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarHost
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

    internal var cameraEnabled = false

    private var pageIndex = 0

    lateinit var inCallViewModel: InCallViewModel

    internal var isCameraVisible = false

    internal var actionBarVisible = false

    internal var lastUpdateTime: Long = 0L

    internal var callView: RenderSurfaceView? = null

    private var alertDialog: AlertDialog? = null
    private var alertDialog2: AlertDialog? = null

    private var pipController: PictureInPictureController? = null
    internal lateinit var inCallNotificationManager: InCallNotificationController

    private lateinit var gestureRouter: TouchGestureHandler

    private var pdfiumCore: PdfiumCore? = null

    internal var renderFrame: ParticipantLayout? = null
    internal var adapter: ParticipantAdapter? = null
    internal var bluetoothViewModel: BluetoothViewModel? = null
    internal var docSharingMode = DocSharingMode.DOC_SHARING_OFF
    /**
     * Runnables posted to this handler run on the main thread, even when posted from background
     * threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val activityResultLauncher: ActivityResultLauncher<Intent>

    private var gestureEnabled = false

    private val serviceConnection: ServiceConnection

    companion object

    private fun onLocalParticipantClick(view: View) {
        inCallViewModel.selectParticipant(inCallViewModel.localParticipantId)
    }

    override fun hide() {
        // The log label does not match the action. This PiP callback toggles the microphone.
        Timber.d("PiP control: toggleMicControl")
        onMicOnOffClick(null)
    }

    override fun onStart2() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallYes"))
        inCallViewModel.sendUserLog(LogLevel.INFO, "user touched YES to confirm hangup.")
        endCall(CallEndReason.LOCAL_HUNGUP, false)
    }

    override fun onAddParticipant() {
        EventBus.getDefault().post(AnalyticsEvent("Whiteboard"))
        // load new whiteboard
        val image = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888)
        val mCanvas = Canvas(image)
        mCanvas.drawColor(Color.WHITE)

        // Existing gestures are cleared before the new page loads, so old annotations do not carry
        // over onto the whiteboard.
        inCallViewModel.clearAllGestures()
        loadSharedPhoto(image, ShareMode.Whiteboard)
    }

    override fun getOptions(): Array<String> {
        // With no sharing session this gives an empty array, never null.
        return getSharingSession()?.getShareOptions() ?: arrayOf()
    }

    override fun onResume2() {
        pictureWorkerView.loadingOverlay.visibility = View.INVISIBLE
    }

    override fun onHide() {
        inCallViewModel.loadingState.value = true
    }

    override fun onRefresh() {
        EventBus.getDefault().post(AnalyticsEvent("ArrowOnOff"))
        onToolSelected(TelestrationTool.ARROW)
    }

    override fun onClose() {
        EventBus.getDefault().post(AnalyticsEvent("2DPinOnOff"))
        onToolSelected(TelestrationTool.PIN)
    }

    override fun onShowParticipants() {
        EventBus.getDefault().post(AnalyticsEvent("GiveHelpOnPhoto"))
        giveHelpOnPhoto()
    }

    override fun onStop2() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallForAll"))
        inCallViewModel.sendUserLog(LogLevel.INFO, "user touched END_CALL_FOR_ALL to confirm hangup.")
        endCallForEveryone()
    }

    override fun onHold() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallYes"))
        Timber.d("onHangup")
        inCallViewModel.sendUserLog(LogLevel.INFO, "user touched YES to confirm hangup.")
        endCall(CallEndReason.LOCAL_HUNGUP, false)
    }

    override fun showControls() {
        // guards against minimizing more than once
        if (!isCameraVisible) {
            Timber.d("onMinimizeCall")
            // The flag is set before the call view is paused and video stopped. A second call then
            // returns without running finish() again.
            isCameraVisible = true
            callView?.onPause()
            inCallViewModel.stopCameraAndVideo()
            finish()
        }
    }

    override fun onRetry() {
        EventBus.getDefault()
            .post(AnalyticsEvent("EndCallNo"))
        inCallViewModel.sendUserLog(LogLevel.INFO, "user touched NO to cancel hangup.")
    }

    override fun onHideParticipants() {
        EventBus.getDefault().post(AnalyticsEvent("DocumentSharing"))
        startDocSharing()
    }

    private fun onKnowledgeOverlayClick(v: View) {
       inCallViewModel.docControlsStateLive.value?.let { d ->
           if (d.editQkoButtonUiState.isShown && d.editQkoButtonUiState.isOn) {
               // The analytics event is only posted when the edit button is shown and on, so this
               // click turns select mode off. The click is still forwarded when the state is null.
               EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_select_mode", "disabled"))
           }
       }
       onTelestrationMenuSelected(v)
    }

    private fun resetGestureRouter() {
        gestureRouter.releaseTelestration()
    }

    private fun onBackToLiveClick(view: View) {
        inCallViewModel.backToLastLiveVideo()
    }

    private fun onClearAnnotationsClick(view: View) {
        clearAnnotations()
    }

    private fun onMicClick(view: View) {
        onMicOnOffClick(view)
    }

    private fun onCameraClick(view: View) {
        toggleCameraControl()
    }

    private fun onPageControlsClick(view: View) {
        showPageControls()
    }

    private fun onDocSharingClick(view: View) {
        toggleDocSharing()
    }

    private fun onStopDocSharingClick(view: View) {
        stopDocSharing()
    }

    private fun onDocPickerClick(view: View) {
        showDocPicker()
    }

    private fun onAudioOffClick(view: View) {
        inCallViewModel.setAudioOn(false)
    }

    fun loadDocumentPage(pageNumber: Int) {
        if (inCallViewModel.isDocSharing && inCallViewModel.isCurrentUserDocSharingPresenter) {
            pictureWorkerView.loadingTextView.setText(R.string.loading_image)
            ViewUtils.setVisibility(progressView, 0)

            // The page is opened off the UI thread. The loading text and progress view are set
            // first so they show while it runs. If this device is not presenting a shared
            // document, nothing happens.
            Thread { openDocumentPage(pageNumber) }.start()
        }
    }

    override fun onOpenChat() {
        inCallViewModel.releaseBluetooth()
        // The reference is dropped after release, so later code sees no Bluetooth view model.
        bluetoothViewModel = null
    }

    override fun onShow() {
        inCallViewModel.loadingState.value = false
    }

    override fun hidePanel() {
        EventBus.getDefault().post(AnalyticsEvent("PencilOnOff"))
        onToolSelected(TelestrationTool.PEN)
    }

   override fun startSharing() {
       inCallViewModel.screenSharingStart()
   }

   override fun stopSharing() {
       inCallViewModel.screenSharingStop()
   }

    override fun onFlipCamera() {
        EventBus.getDefault().post(AnalyticsEvent("GiveHelpOnPhoto"))
        launchFilePicker(this)
    }

    override fun isMuted(): Boolean {
        return cameraEnabled
    }

    private fun onShareMenuClick(view: View) {
        showShareMenu()
    }

    private fun onClearAllClick(view: View) {
        EventBus.getDefault().post(AnalyticsEvent("ClearAll"))
        gestureRouter.clearAll()
        inCallViewModel.clearAllAnnotations()
    }

    // switches to AUDIO_PLUS, or leaves it when it is already active
    private fun onAudioPlusClick(view: View) {
        if (inCallViewModel.callQualityStatus == HLCallQuality.Status.AUDIO_PLUS) {
            inCallViewModel.resetCallQuality()
        } else {
            inCallViewModel.setCallQuality(HLCallQuality.Status.AUDIO_PLUS)
        }
    }

    private fun onCallMenuClick(view: View) {
        showCallMenu()
    }

    private fun onSelfViewClick(view: View) {
        inCallViewModel.selectParticipant(inCallViewModel.localParticipantId)
    }

    private fun onKnowledgeSelectClick(view: View) {
        val state = inCallViewModel.docControlsStateLive.value
        // This is the opposite case to the disable event. It is posted only when the state is
        // known and the edit button is off. A null state skips the event but still opens quick
        // knowledge.
        if (state != null && !state.editQkoButtonUiState.isOn) {
            EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_select_mode", "enabled"))
        }
        showQuickKnowledge()
    }

    private fun onCancelUploadClick(view: View) {
        inCallViewModel.cancelResourceUpload()
    }

    private fun onRecordClick(view: View) {
        EventBus.getDefault().post(
            AnalyticsEvent(
                if (inCallViewModel.isRecordingEnabled) "stop_recoding_clicked" else "start_recording_clicked"
            )
        )
        inCallViewModel.toggleRecordingRequest()
    }

    private fun showDocumentPasswordDialog() {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(getText(R.string.DOCUMENT_PASSWORD_PROMPT))
        val text = AppCompatEditText(this)
        text.inputType = 128 // TYPE_TEXT_VARIATION_PASSWORD
        text.transformationMethod = PasswordTransformationMethod.getInstance()
        text.imeOptions = 268435456 // IME_FLAG_NO_EXTRACT_UI
        builder.setView(text)
        // No listener is given here, so the dialog does not close by itself on OK. The click
        // handler is attached after show(), because the dialog's buttons are only available once
        // it is shown. That leaves dismissal to submitDocumentPassword.
        builder.setPositiveButton(android.R.string.ok, null)
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
        alertDialog = builder.create()
        alertDialog?.let { dialog ->
            dialog.window?.setSoftInputMode(32) // SOFT_INPUT_ADJUST_PAN
            dialog.show()
            // Returning true consumes the keyboard action, so the IME "done" key submits the same
            // way the OK button does.
            text.setOnEditorActionListener { _, _, _ ->
                submitDocumentPassword(text, dialog)
                true
            }
            // BUTTON_POSITIVE
            dialog.getButton(-1).setOnClickListener { submitDocumentPassword(text, dialog) }
        }
    }

    fun setPageImage(pos: Int) {
        // The id is looked up by name, so pos 3 resolves "page3". A view with that id must exist
        // and be an AppCompatImageView, or the cast throws.
        val view = findViewById<View>(resources.getIdentifier("page$pos", "id", packageName))
        (view as AppCompatImageView).setImageResource(R.drawable.ic_baseline_color_donut_filled)
    }

    override fun show2() {
        // This is the PiP counterpart of the camera button. It toggles the camera.
        Timber.d("PiP control: toggleCameraControl")
        toggleCameraControl()
    }

    private fun onParticipantListClick(view: View) {
        openParticipantList()
    }

    private fun onStopScreenShareClick(view: View) {
        // Capture is stopped locally before the view model is told that sharing has ended.
        getScreenSharingController()?.stopCapture()
        stopSharing()
    }

    private fun onDocSharingButtonClick(view: View) {
        toggleDocSharing()
    }

    private fun refreshViewNow() {
        refreshView()
    }
}
