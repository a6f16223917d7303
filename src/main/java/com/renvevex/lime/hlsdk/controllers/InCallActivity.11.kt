package com.renvevex.lime.hlsdk.controllers

import android.Manifest
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.pip.PictureInPictureController
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingHost
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.misc.InCallNotificationUtil
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRoomClearedEvent
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.views.ParticipantAdapter
import com.renvevex.lime.hlsdk.views.ParticipantLayout
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarHost
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class InCallActivity : InCallActivity2(), ActionBarHost, HLDialogFragment.HLDialogListener, BackPressHandler,
    ImageUriListener, ScreenLifecycle, Pausable, ParticipantActionsListener, OptionsListener,
    PanelListener, CallStatusListener, ControlsListener, ScreenSharingHost, PipController {
    companion object

    @Inject
    lateinit var appNameRepository: AppNameRepository

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var inCallViewModel: InCallViewModel

    private var cameraEnabled = false

    /**
     * Updated by the pager callback to the selected participant page.
     */
    private var pageIndex = 0

    /**
     * Whether this activity is registered with the event bus.
     */
    private var eventBusRegistered = false

    var inCallService: InCallService? = null
    private var actionBarVisible = false

    private var lastUpdateTime: Long = 0

    /**
     * Our render surface where video streams will be drawn.
     */
    private var callView: RenderSurfaceView? = null
    private var alertDialog: AlertDialog? = null
    private var previousDialog: AlertDialog? = null
    private var alertDialog2: AlertDialog? = null

    private var pipController: PictureInPictureController? = null

    private lateinit var inCallNotificationManager: InCallNotificationController

    /**
     * Gesture handler implementation
     */
    private lateinit var gestureRouter: TouchGestureHandler
    private var pdfiumCore: PdfiumCore? = null

    private lateinit var renderFrame: ParticipantLayout
    private lateinit var adapter: ParticipantAdapter
    private var docSharingMode = DocSharingMode.DOC_SHARING_OFF

    /**
     * This handler posts work from bus threads to the main thread and runs the delayed dismissal
     * of reception requests.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Compared against the gesture router's state by syncGestureTool().
     */
    private var gestureEnabled = false

    private lateinit var serviceConnection: ServiceConnection

    /**
     * Passes the gesture router's current tool to the view model when its state differs from [gestureEnabled].
     */
    fun syncGestureTool() {
        // The tool is pushed only when the cached flag and the router's face-to-face state
        // disagree, and [gestureEnabled] is not updated here.
        if (gestureEnabled != gestureRouter.isNotFaceToFace()) {
            inCallViewModel.setTool(gestureRouter.getTool())
        }
    }

    fun openDocumentPicker() {
        // Below API 29 the picker needs storage permission first. When it is missing, this call
        // only requests it (request code 1) and opens no picker.
        if (Build.VERSION.SDK_INT < 29 && !PermissionsUtil.checkStoragePermissions(this)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "application/pdf")
            // Request code 101 identifies the PDF pick in the activity result.
            startActivityForResult(intent, 101)
        }
    }

    fun setClickListeners() {
        inCallBinding.docShareBarButton.setOnClickListener { v: View -> onDocShareBarClick(v) }
        inCallBinding.clearAllButton.setOnClickListener { v: View -> onClearAllClick(v) }
        inCallBinding.pageControlButton.setOnClickListener { v: View -> onPageControlClick(v) }
        inCallBinding.pageControlTapButton.setOnClickListener { v: View -> onPageControlTap(v) }
        inCallBinding.gestureButton.setOnClickListener { v: View -> onGestureClick(v) }
        inCallBinding.docButton.setOnClickListener { v: View -> onDocClick(v) }
        inCallBinding.overlayButton.setOnClickListener { v: View -> onOverlayClick(v) }
        inCallBinding.hangUpButton.setOnClickListener { v: View -> onHangUpClick(v) }
        inCallBinding.cameraControlButton.setOnClickListener { v: View -> onCameraControlClick(v) }
        inCallBinding.recordButton.setOnClickListener { v: View -> onRecordClick(v) }
        inCallBinding.participantButton.setOnClickListener { v: View -> onParticipantClick(v) }
        inCallBinding.redrawButton.setOnClickListener { v: View -> onRedrawClick(v) }
        inCallBinding.knowledgeOverlayButton.setOnClickListener { v: View -> onKnowledgeOverlayClick(v) }
        inCallBinding.toggleUiButton.setOnClickListener { v: View -> onToggleUiClick(v) }
        inCallBinding.resetButton.setOnClickListener { v: View -> onViewModelReset(v) }
        inCallBinding.minimizeButton.setOnClickListener { v: View -> onMinimizeClick(v) }
        inCallBinding.flagButton.setOnClickListener { v: View -> onFlagClick(v) }
        inCallBinding.secondaryPageControlButton.setOnClickListener { v: View -> onSecondaryPageControlClick(v) }
        inCallBinding.secondaryGestureButton.setOnClickListener { v: View -> onSecondaryGestureClick(v) }
        inCallBinding.secondaryDocButton.setOnClickListener { v: View -> onSecondaryDocClick(v) }
        inCallBinding.screenSharingLayout.stopScreenSharingButton.setOnClickListener { v: View ->
            onStopScreenSharingClick(v)
        }
        inCallBinding.secondaryRecordButton.setOnClickListener { v: View -> onSecondaryRecordClick(v) }
        inCallBinding.shareBar.getMoreShareOptions().setOnClickListener { view: View ->
            onMoreShareOptionsClick(
                view,
            )
        }
        inCallBinding.shareBar.getShareMyCameraButton().setOnClickListener { v: View ->
            onShareMyCameraClick(v)
        }
        inCallBinding.secondaryOverlayButton.setOnClickListener { v: View -> onSecondaryOverlayClick(v) }
    }

    fun showEndCallForAllDialog() {
        // The non-null assertion assumes newAlert always returns a fragment here.
        val dialogFragment = HLDialogFragment.newAlert(
            null,
            getString(R.string.end_call_for_all_message),
        )!!
        showDialog(
            dialogFragment,
            "remove_all_participant_tag",
        )
    }

    fun checkPermissions() {
        // All four permissions must be granted to skip the request. Below Android S only audio and
        // camera are requested, because BLUETOOTH_CONNECT is an API 31 permission.
        val hasPermissions = PermissionsUtil.checkMicrophonePermission(this) &&
            PermissionsUtil.checkCameraPermission(this) &&
            PermissionsUtil.checkBluetoothConnectPermission(this) &&
            PermissionsUtil.checkReadPhoneStatePermission(this)
        if (!hasPermissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.READ_PHONE_STATE,
                    ),
                    8,
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                    8,
                )
            }
        }
        // The permission request is asynchronous, so media is enabled from what is granted right
        // now, whether or not a request was just shown.
        setMediaEnabled(PermissionsUtil.checkCameraPermission(this), PermissionsUtil.checkMicrophonePermission(this))
    }

    fun showGiverCameraControlHint() {
        Timber.d(">>ANDRSDK-1177 showGiverCameraControlHint")
        // The "merge" tag check keeps repeated calls from stacking a second MergeDialog.
        if (supportFragmentManager.findFragmentByTag("merge") == null) {
            inCallBinding.cameraControlButton.isSelected = true
            val mergeDialog = MergeDialog()
            mergeDialog.show(supportFragmentManager, "merge")
        }
    }

    fun showWaitingAloneDialog() {
        // The dialog is built once and reused, so repeated calls show the same instance instead of
        // creating new ones.
        if (previousDialog == null) {
            previousDialog = MaterialAlertDialogBuilder(this)
                .setMessage("Waiting for someone to join the call")
                .setPositiveButton(R.string.hangup_menu_leave_call, this::onPositiveClick)
                .setNegativeButton(R.string.minimize_call, this::onNegativeClick)
                .setNeutralButton(R.string.waiting_alone_dialog_dismiss, this::onNeutralClick)
                .create()
        }
        previousDialog?.show()
    }

    fun setupViewPager() {
        // On the first call renderFrame is not yet initialized, so only a previous frame is
        // cleared.
        if (::renderFrame.isInitialized) {
            renderFrame.removeAllViews()
        }
        val frame = ParticipantLayout(this)
        renderFrame = frame
        adapter = ParticipantAdapter(this, 2, frame)
        inCallBinding.participantPager.adapter = adapter

        inCallBinding.participantPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                pageIndex = position

                // ViewPager2 keeps its pages in an internal RecyclerView that is its first child.
                val recyclerView = inCallBinding.participantPager.getChildAt(
                    0,
                ) as RecyclerView
                val holder =
                    recyclerView.findViewHolderForAdapterPosition(position) as ParticipantAdapter.ViewHolder?

                adapter.updateItems(
                    inCallViewModel.participants
                        .size,
                )

                // The holder is null when the page is not laid out yet, so the adapter is asked to
                // rebind that position instead.
                if (holder != null) {
                    holder.bind()
                } else {
                    adapter.notifyItemChanged(position)
                }
            }
        })
    }

    fun dismissMergeFragment() {
        val mergeFrag =
            supportFragmentManager.findFragmentByTag(
                "merge",
            )
        if (mergeFrag != null) {
            (mergeFrag as DialogFragment).dismiss()
        }
    }

    /**
     * Notification id 4 is reused, so each call replaces the same foreground notification.
     */
    fun updateForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val type = getCallNotificationType()
            // From Android R a service type is passed. When no camera or microphone permission is
            // granted (-1), the service is not moved to the foreground.
            if (type > 0) {
                inCallService?.startForeground(
                    4,
                    InCallNotificationUtil.build(this, appNameRepository.getAppName()),
                    type,
                )
            }
        } else {
            inCallService?.startForeground(
                4,
                InCallNotificationUtil.build(this, appNameRepository.getAppName()),
            )
        }
    }

    fun toggleCameraEnabled() {
        cameraEnabled = !cameraEnabled
        refreshView()
    }

    fun getSharingSession(): CameraControls? {
        return inCallService?.cameraController
    }

    fun unregisterEventBus() {
        // The flag keeps the bus registration and this state in step, so a second call does
        // nothing.
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this)
            eventBusRegistered = false
        }
    }

    fun createImagePickerIntent(): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        return intent
    }

    fun deselectToolbarButtons() {
        inCallBinding.pageControlButton.isSelected = false
        inCallBinding.overlayButton.isSelected = false
        inCallBinding.hangUpButton.isSelected = false
        inCallBinding.optionsButton.isSelected = false
        inCallBinding.cameraControlButton.isSelected = false
    }

    /**
     * Foreground service type for the granted camera and microphone permissions, or -1 when neither is granted.
     */
    fun getCallNotificationType(): Int {
        // Both granted gives the two flags ORed together, for example MICROPHONE or CAMERA. One
        // granted gives that single flag.
        return if (PermissionsUtil.checkCameraPermission(this)) {
            if (PermissionsUtil.checkMicrophonePermission(this)) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
        } else if (PermissionsUtil.checkMicrophonePermission(this)) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            -1
        }
    }

    fun refreshRenderSurface() {
        // The var is copied to a local so the null check holds across the call.
        val view = callView
        if (view != null) {
            inCallService?.updateImageTypesForRenderSurface(view)
        }
    }

    fun getBarViews(): Array<View> {
        return arrayOf(
            inCallBinding.barPrimary,
            inCallBinding.barSecondary,
            inCallBinding.screenSharingLayout.stopScreenSharingButton,
            inCallBinding.shareBar.getShareMyCameraButton(),
            inCallBinding.shareBar.getMoreShareOptions(),
        )
    }

    fun getScreenSharingController(): ScreenSharingController? {
        return inCallService?.screenSharingController
    }

    fun setupAndRefreshPager() {
        setupViewPager()
        updateRenderLayout()
    }

    fun isChatBoxVisible(): Boolean {
        val fragment = supportFragmentManager.findFragmentByTag("ChatBoxFragment")
        // A fragment that is found but hidden or detached counts as not visible.
        return fragment != null && fragment.isVisible
    }

    /** Whether the in-call stats view is visible */
    fun isStatsViewVisible(): Boolean =
        findViewById<View>(R.id.in_call_stats_view).visibility == View.VISIBLE

    fun toggleCameraControl() {
        EventBus.getDefault().post(AnalyticsEvent("SwitchCamera"))
        switchCamera()
    }

    fun toggleDocSharing() {
        inCallViewModel.requestCameraOn()
    }

    fun toggleRecording() {
        // Capture is stopped on the camera controls before the view model is told to turn the
        // camera off.
        getSharingSession()?.stopCapture()
        inCallViewModel.requestCameraOff()
    }

    @Subscribe
    fun handleFeaturesUpdatedEvent(event: FeaturesUpdatedEvent) {
        Timber.d("received updated features list: %s", event.features)
        refreshRenderSurface()
    }

    @Subscribe
    fun handleGssSessionAlertEvent(event: GssSessionAlertEvent) {
        showAlertDialog(
            resources.getString(android.R.string.dialog_alert_title),
            event.message,
        )
    }

    /**
     * The sticky event is removed after use so a later registration does not apply the same
     * refresh twice.
     */
    @Subscribe(sticky = true)
    fun handleGssStateRefreshedEvent(event: GssStateRefreshedEvent) {
        docSharingMode = event.oldDocSharingMode
        refreshCallState()
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * The open request dialog is dismissed only when it belongs to the user whose request was
     * canceled, so a newer request from someone else stays up.
     */
    @Subscribe(sticky = true)
    fun handleReceptionRequestCanceled(event: ReceptionRequestCanceledEvent) {
        val receptionRequestFragment =
            supportFragmentManager.findFragmentByTag("reception_request")
        if (receptionRequestFragment != null &&
            (receptionRequestFragment as HLDialogFragment).participant == event.userId
        ) {
            (receptionRequestFragment as DialogFragment).dismiss()
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe
    fun handleReceptionRequested(event: ReceptionRequestedEvent) {
        val dialogFragment = HLDialogFragment.newReceptionVideoRequest(
            event.user.displayName,
            event.user.avatarUrl,
            event.user.userId,
        )!!
        showDialog(dialogFragment, "reception_request")
        // The request dialog closes itself after 40000 ms (40 s) if nobody answers it.
        mainHandler.postDelayed(
            { dialogFragment.dismissDialogByTag("reception_request") },
            40000L,
        )
    }

    @Subscribe
    fun handleReceptionRoomClearedEvent(event: ReceptionRoomClearedEvent?) {
        val receptionRequestFragment =
            supportFragmentManager.findFragmentByTag("reception_request")
        if (receptionRequestFragment != null) {
            (receptionRequestFragment as DialogFragment).dismiss()
        }
    }

    fun switchCamera() {
        getSharingSession()?.switchCamera()
    }

    override fun isTorched(): Boolean {
        // A null session is reported as not torched.
        return getSharingSession()?.isTorched == true
    }

    fun startDocSharing() {
        Timber.d("onDocumentSharing")
        openDocumentPicker()
    }

    fun showEndCallDialog() {
        HLClient.hlGaldrClient.sendUserLogEvent(
            LogLevel.INFO,
            "user touched hang up in call",
        )
        EndCallDialogFragment(this)
            .show(supportFragmentManager, "endcall_tag")
        // The hang-up button stays selected while the end-call dialog is shown.
        inCallBinding.hangUpButton.isSelected = true
    }

    fun showImageUnfrozenNotification() {
        refreshRenderSurface()
        inCallNotificationManager.showMessage(
            getString(R.string.imageUnfrozenHeader),
            NotificationColorType.INFO,
        )
    }

    @Subscribe
    fun onAllTelestrationCleared(event: TelestrationClearedEvent?) {
        // Without a thread mode the subscriber runs on the posting thread, so the UI work is moved
        // to the main looper.
        mainHandler.post { giveHelpOnPhoto() }
    }

    fun onApChooseDocument(view: View?) {
        openDocumentPicker()
    }

    fun onApChoosePhoto(view: View?) {
        launchFilePicker(this)
    }

    fun onApStartVideo(view: View?) {
        if (PermissionsUtil.checkCameraPermission(this)) {
            inCallViewModel.requestCameraOn()
        } else {
            // Request code 9 separates this camera-only request from the call-wide request code 8.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                9,
            )
        }
    }

    fun onApTakePhoto(view: View?) {
        giveHelpOnPhoto()
    }

    override fun onBackPressed() {
        Timber.v("onBackPressed")

        val fragment = supportFragmentManager.findFragmentById(
            R.id.settings_fragment_container,
        )
        // The settings fragment gets the first chance to consume back.
        if (fragment is InCallSettingsFragment && fragment.onBackPressed()) {
            return
        }
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        // Back-stack entries are popped first. Only at the root does back offer to end the call.
        if (backStackEntryCount > 0) {
            super.onBackPressed()
        } else {
            HLClient
                .hlGaldrClient
                .sendUserLogEvent(
                    LogLevel.DEBUG,
                    "InCallActivity.onBackPressed()",
                )
            showEndCallDialog()
        }
    }

    /**
     * Sticky, so a call that ended before this activity registered is still delivered, and handled
     * on the main thread because it touches views and finishes the activity.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onCallFinished(event: CallFinishedEvent) {
        Timber.d(">>>> onCallDidEnd: %s", event.callEndReason)
        when (event.callEndReason) {
            CallEndReason.EXCEPTION -> showCallEndMessage(R.string.OPENTOK_ERROR)

            CallEndReason.ENDED ->
                showCallEndMessage(R.string.CALL_ENDED, appNameRepository.getAppName())

            CallEndReason.USER_REMOVED ->
                showCallEndMessage(R.string.REMOVED_BY_HOST, appNameRepository.getAppName())

            CallEndReason.NO_EXPERTS -> showCallEndMessage(R.string.NO_EXPERTS_AVAILABLE)
            else -> showCallEndMessage(R.string.CONTACT_HUNG_UP)
        }

        // The service is stopped and the render surface paused and released before finish(), so
        // nothing keeps drawing into a closing activity.
        stopService(Intent(this, HLClient.inCallService))
        callView?.onPause()
        callView = null
        // Removing the sticky event keeps a later InCallActivity from receiving this end-of-call
        // event on registration and finishing at once.
        EventBus.getDefault().removeStickyEvent(event)
        finish()
    }
}
