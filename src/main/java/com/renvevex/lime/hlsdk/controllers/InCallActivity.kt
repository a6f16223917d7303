/*
 * Runs the call screen. It starts and binds the in-call service, hands itself to that service's
 * camera and screen-sharing controllers, and undoes all of this in onDestroy. Call state reaches
 * the views two ways: as live data from HLGssVideoManager and InCallViewModel, wired up in
 * observeViewModel, and as EventBus events, registered at the end of onCreate. That state then
 * drives the binding's views, the render surface and the participant pager. Taps, dialog answers
 * keyed by fragment tag, activity results and permission results are each routed by tag or request
 * code into view model or manager calls. onConfigurationChanged inflates a new binding and replays
 * the current state through syncWithViewModel, so every view update must be safe to run again on
 * fresh views.
 */
package com.renvevex.lime.hlsdk.controllers

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Html
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.helplightning.camera.FrozenState
import com.renvevex.libballyhooj.deferred.AnyCallback
import com.renvevex.libballyhooj.gss.models.RejectedReason
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.Feature
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.pip.PictureInPictureController
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingHost
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusStates
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusStates.AudioPlusMode
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusStates.AudioPlusState
import com.renvevex.lime.hlsdk.controllers.state.BarUiState.SecondaryActionBarUiState
import com.renvevex.lime.hlsdk.controllers.state.OnScreenStates
import com.renvevex.lime.hlsdk.controllers.state.OnScreenStates.OnScreenUiState
import com.renvevex.lime.hlsdk.controllers.state.PrimaryActionBarStates
import com.renvevex.lime.hlsdk.controllers.state.PrimaryActionBarStates.PrimaryActionBarUiState
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.core.android_util.ExtensionUtils
import com.renvevex.lime.hlsdk.databinding.InCallBinding
import com.renvevex.lime.hlsdk.di.SdkComponentHolder
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.events.NewSubscriberEvent
import com.renvevex.lime.hlsdk.events.ReturnToCallEvent
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.message.datasource.ChatBoxFragment
import com.renvevex.lime.hlsdk.misc.ClickUtils
import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.Util
import com.renvevex.lime.hlsdk.misc.extensions.copyToCache
import com.renvevex.lime.hlsdk.misc.extensions.setMargins
import com.renvevex.lime.hlsdk.misc.extensions.setTextSizeFromRes
import com.renvevex.lime.hlsdk.misc.getNotification
import com.renvevex.lime.hlsdk.misc.image.BitmapLoader
import com.renvevex.lime.hlsdk.misc.image.BitmapScalingException
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.ProgressEntry
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStats
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamReceivedEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRoomClearedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ShouldTakeFrozenImageEvent
import com.renvevex.lime.hlsdk.models.renderer.RenderModel
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantVideoEffectEvent
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.services.InCallServiceBinder
import com.renvevex.lime.hlsdk.views.ColorOption
import com.renvevex.lime.hlsdk.views.ParticipantLayout
import com.renvevex.lime.hlsdk.views.ParticipantPagerAdapter
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarHost
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationDismissType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationKillEvent
import com.shockwave.pdfium.PdfiumCore
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Objects
import java.util.Optional
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Call screen activity. It hosts the render surface, binds to the in-call service and receives
 * call events from EventBus. It implements the listener interfaces of the call's UI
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
    /**
     * Drives the debug stats panel. refreshView shows the stats list while this is true,
     * toggleCameraEnabled flips it, isMuted reports it, and the isCameraOn observer compares the
     * new camera value against it.
     */
    var cameraEnabled = false
    /**
     * Filled by the injection at the start of onCreate. Its app name is used in toasts and in the
     * foreground call notification.
     */
    @Inject
    lateinit var appNameRepository: AppNameRepository
    /**
     * Injected factory, used once in onCreate to obtain inCallViewModel for this activity.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Assigned in onCreate right after super.onCreate. Almost every method reads it, so nothing
     * that touches it may run before that point.
     */
    lateinit var inCallViewModel: InCallViewModel
    /**
     * Set only by showControls, just before it finishes the activity. It makes showControls run
     * once, and it stops onPause and onDestroy from pausing callView again after showControls
     * already paused it.
     */
    var isCameraVisible = false
    /**
     * Set when onServiceConnected receives the binder and cleared in onDestroy. Until then it is
     * null, so every use goes through a safe call, and getSharingSession and
     * getScreenSharingController return null.
     */
    var inCallService: InCallService? = null
    /**
     * Cleared in onCreate and set when the result for permission request code 8 arrives.
     */
    var isInForeground = false
    /**
     * Used as a one-shot latch by handleDisabledFeaturesUpdatedEvent. Once an upgrade notice has
     * been shown it is true, and later disabled-feature events show nothing more.
     */
    var actionBarVisible = false
    /**
     * Elapsed-realtime stamp of the last undo done by showPageControls.
     */
    var lastUpdateTime: Long = 0
    /**
     * Our render surface where video streams will be drawn.
     */
    var callView: RenderSurfaceView? = null
    /**
     * The activity's own copy of the role. applyRoleType writes it, and onPause writes it only
     * when a sharing session exists, storing null once the call is no longer active.
     */
    var localRoleType: RoleType? = null
    /**
     * Kept so that showToast can cancel the previous toast before it shows the next one, which
     * leaves at most one toast from this screen on screen.
     */
    var toast: Toast? = null
    var notificationManager: NotificationManager? = null
    /**
     * Dismissed by applyRoleType when the role switches to face-to-face.
     */
    var participantDialog: AlertDialog? = null
    /**
     * Holds the PDF password dialog built by showDocumentPasswordDialog, so that applyRoleType can
     * dismiss it on a switch to face-to-face.
     */
    var alertDialog: AlertDialog? = null
    /**
     * The waiting-alone dialog. showWaitingAloneDialog builds it once and reuses it, and
     * showWaitingAloneTimeOutDialog dismisses it when it opens the time-out dialog, so the two
     * never stack.
     */
    var previousDialog: AlertDialog? = null
    /**
     * The waiting-alone time-out dialog. While it is non-null, further countdown values only
     * rewrite its message. The warningTimeRemaining observer dismisses it and sets it back to null
     * when the value becomes null.
     */
    var alertDialog2: AlertDialog? = null
    /**
     * Created in onCreate. onUserLeaveHint asks it to enter picture-in-picture, updateActionBar
     * enables it only while the camera button is visible, and onDestroy disposes it only when
     * finishing.
     */
    lateinit var pipController: PictureInPictureController
    /**
     * Banner controller bound to the current binding's notification layout. onConfigurationChanged
     * creates a new one because the old layout is thrown away there.
     */
    internal lateinit var inCallNotificationManager: InCallNotificationController
    /**
     * Gesture handler implementation
     */
    lateinit var gestureRouter: TouchGestureHandler
    // for quick knowledge object sharing
    lateinit var photoUri: Uri
    /**
     * Created in onCreate from the application context. tryOpenPdf and the page renders use it to
     * open the picked PDF.
     */
    lateinit var pdfiumCore: PdfiumCore
    // Live View Display
    lateinit var renderFrame: ParticipantLayout
    /**
     * Pager adapter over renderFrame. setupViewPager replaces it each time it runs, and every
     * layout update feeds it the participant count.
     */
    lateinit var adapter: ParticipantPagerAdapter
    /**
     * Handle returned by the telestration toolbar when it is shown. setupTelestrationView resets
     * it before showing a new menu, and onOpenChat sets it to null. A non-null value after a
     * layout rebuild makes onConfigurationChanged set the view model's prompt flag again.
     */
    var bluetoothViewModel: Resettable? = null
    /**
     * Last doc sharing mode this screen has applied. setDocSharingMode compares against it to tell
     * a fresh start from DOC_SHARING_OFF apart from a switch between modes.
     * handleGssStateRefreshedEvent overwrites it with the event's old mode before refreshing.
     */
    private var docSharingMode: DocSharingMode = DocSharingMode.DOC_SHARING_OFF
    /**
     * Main-thread handler for posted and delayed work, such as the reception request timeout.
     * onDestroy removes all its callbacks so none of them run against a destroyed screen.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards EventBus registration so that register and unregister each run at most once per
     * pairing; EventBus rejects a second register of the same subscriber.
     */
    var eventBusRegistered = false
    /**
     * True from bindService in onStart until unbindService in onDestroy.
     */
    private var serviceBound = false
    /**
     * Index of the face-to-face page on screen, with four participants per page. clampPageIndex
     * keeps it inside the participant count, and bindParticipantStreams turns it into a stream
     * range.
     */
    var pageIndex = 0
    /**
     * Compared against the gesture router's state by syncGestureTool().
     */
    var gestureEnabled = false
    /**
     * Latch for applyDefaultTool, so that the role's starting pen color is applied only once per
     * activity instance.
     */
    var defaultToolApplied = false

    /**
     * Registered as a field initializer because androidx requires result launchers to be
     * registered before the activity reaches STARTED. onEndCall launches the screen sharing
     * controller's intent through it, and onScreenShareResult receives the answer.
     */
    private val activityResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            onScreenShareResult(this, result)
        }

    /**
     * Connection to the in-call service. attach hands it the activity in the same expression that
     * creates it, before onStart passes it to bindService.
     */
    private val serviceConnection = object : ServiceConnection {
        lateinit var activity: InCallActivity
        // Runs on the main thread once bindService has connected. It gives the binder this
        // activity, stores the service, wires the controllers that only exist now, re-applies the
        // current role, and finally promotes the service to the foreground with the call
        // notification.
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            // The cast holds only while the bound service returns an InCallServiceBinder. Any
            // other binder throws ClassCastException here.
            val binder: InCallServiceBinder = service as InCallServiceBinder
            binder.setInCallActivity(activity)
            inCallService = binder.service

            // On a first launch, the attachToControllers call in onCreate ran while inCallService
            // was still null, so the controllers are wired here.
            this@InCallActivity.attachToControllers(this@InCallActivity)
            // With no role known yet, role setup is left to the localRoleType observer.
            HLGssVideoManager.localRoleType.value?.let {
                this@InCallActivity.applyRoleType(it)
                this@InCallActivity.clearAllGestures()
            }
            updateForegroundNotification()
        }
        // Stores the activity and returns this same object, so that the field initializer can
        // create, configure and assign the connection in one expression.
        fun attach(a: InCallActivity): ServiceConnection {
            activity = a
            return this
        }
        // Only logs. inCallService keeps its value until onDestroy clears it.
        override fun onServiceDisconnected(name: ComponentName?) {
            Timber.d("onServiceDisconnected")
        }
    }.attach(this)

    /**
     * Reports whether the gesture router is in the middle of a touch gesture.
     */
    override fun isActive(): Boolean = gestureRouter.isTouchActive()

    override fun getHostActivity(): ComponentActivity = this



    /**
     * On a layout rebuild this reuses the existing router by calling setup; on first use it
     * creates one. It then hands the router to the view model and builds the touch listener. The
     * listener is only stored here: onResume and onConfigurationChanged attach it to the input
     * frame.
     */
    fun initGestureRouter() {
        if (::gestureRouter.isInitialized) {
            gestureRouter.setup(this)
        } else {
            gestureRouter = TouchGestureHandler(this)
        }
        // The view model reads gesture state from this router, so the router has to be assigned
        // before updateUiState recomputes the UI.
        inCallViewModel!!.gestureRouter = gestureRouter
        inCallViewModel!!.updateUiState()
        onTouchListener = View.OnTouchListener { view: View, event: MotionEvent ->
            onRendererTouch(this, view, event)
        }
    }

    /**
     * Brings the screen in line with a refreshed or newly joined session. It covers the surface,
     * doc sharing or tool, a stale receiver freeze, the waiting overlay, telestration drawings,
     * the photo transform, disabled features and the AR label. The sticky state-refreshed and
     * session-joined events call it.
     */
    fun refreshCallState() {
        // Both flags are read before any of the refresh steps below can change the manager's
        // state.
        val isFrozen = inCallViewModel.hlGssVideoManager.isFrozen
        val isPhotoMode = inCallViewModel.hlGssVideoManager.isPhotoMode
        refreshRenderSurface()
        // While a document is shared, the mode change is replayed from docSharingMode, the mode
        // recorded before the refresh. Otherwise only the gesture tool is synchronized.
        if (inCallViewModel.hlGssVideoManager.isDocSharing) {
            inCallViewModel!!.notifyDocSharingChanged("", docSharingMode)
        } else {
            syncGestureTool()
        }
        // A receiver left frozen outside photo mode is unfrozen. After a refresh, a receiver
        // therefore keeps a frozen field only in photo mode.
        if (inCallViewModel.hlGssVideoManager.localRoleType.value == RoleType.RECEIVER && isFrozen && !isPhotoMode) {
            inCallViewModel.hlGssVideoManager.freezeField(false)
        }
        // The first frame is treated as ready once it has arrived, or when the local receiver
        // waits on a helper whose camera is off.
        if (!inCallViewModel.hlGssVideoManager.firstFrameReceived) {
            val helperId = inCallViewModel.hlGssVideoManager.helperId
            if (!inCallViewModel.hlGssVideoManager.isParticipantCameraOn(
                    helperId
                )
            ) {
                if (inCallViewModel.hlGssVideoManager.localRoleType.value == RoleType.RECEIVER) {
                    this.onFirstFrameReady(FirstFrameReadyEvent())
                }
            }
        } else {
            this.onFirstFrameReady(FirstFrameReadyEvent())
        }
        // Local models are cleared before the session's drawings are redrawn, so the same
        // annotation is not drawn twice.
        TelestrationManager.getInstance().clearTelestrationModels()
        inCallViewModel.hlGssVideoManager.drawTelestrationFromState()
        inCallViewModel!!.updateUiState()
        // A matrix the session state cannot supply raises IllegalArgumentException. It is logged
        // so the remaining refresh steps still run.
        try {
            inCallViewModel!!.applyPhotoTransformFromGss()
        } catch (ex: IllegalArgumentException) {
            Timber.e(ex, "Error setting matrix from GSS")
        }
        logDisabledFeatures()
        clearAllGestures()
    }

    /**
     * Shows the stats view and observes the manager's debug stats list. On each update it fills
     * the list view with the recent packet loss lines of every non-null entry, in list order.
     */
    fun startDebugStats() {
        Timber.d("andrsdk-161 display on")
        inCallBinding.inCallStatsView.root.visibility = View.VISIBLE
        inCallViewModel.hlGssVideoManager.debugStatsLiveDataList
            .observe(this) { list: List<CallStats?>? ->
                if (list == null) {
                    return@observe
                }
                // The first entry is used only for the logged resolution; a null entry logs
                // "null".
                val first = list[0]
                val statsList = ArrayList<String?>()
                for (stats in list) {
                    stats?.let { statsList.addAll(it.recentPacketLossLines) }
                }
                // A new adapter is built for every update from the combined lines.
                val adapter = ArrayAdapter(
                    applicationContext, android.R.layout.simple_list_item_1,
                    statsList
                )
                inCallBinding.inCallStatsView.statsListView.setAdapter(adapter)
                val resolution = first?.resolution ?: "null"
                Timber.d("ANDRSDK-1212 DebugStats resolution: %s", resolution)
            }
    }

    /**
     * Shows the draw-on-document prompt only while a document is shared and the mode is
     * MARKUP_MODE. Called when markup mode starts on a page that already exists.
     */
    fun showMarkupPrompt() {
        if (inCallViewModel.hlGssVideoManager
                .isDocSharing) {
            if (inCallViewModel.hlGssVideoManager.docSharingMode.value == DocSharingMode.MARKUP_MODE) {
                inCallNotificationManager.showMessage(
                    getString(R.string.YOU_CAN_DRAW_DOCUMENT_MODE), NotificationColorType.PROMPT
                )
            }
        }
    }

    /**
     * Logs the session's disabled features. On API 24 and above, it also replays a non-empty list
     * through handleDisabledFeaturesUpdatedEvent, so a state refresh can show the same upgrade
     * notice an event would. Below API 24 only the log runs.
     */
    fun logDisabledFeatures() {
        Timber.d("ANDR-854 disabledFeatures: %s", inCallViewModel.hlGssVideoManager.gssSessionState!!.disabledFeatures)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val disabledFeatures = Optional.ofNullable(inCallViewModel.hlGssVideoManager.gssSessionState!!)
                .map { obj: GssSessionState -> obj.disabledFeatures }
            disabledFeatures.ifPresent { features: List<Feature?> ->
                if (features.isNotEmpty()) {
                    handleDisabledFeaturesUpdatedEvent(
                        DisabledFeaturesUpdatedEvent(features.filterNotNull())
                    )
                }
            }
        }
    }

    /**
     * Builds the telestration toolbar from the router's color, its tool (PEN when it has none) and
     * the view model's loaded flag, then shows it once the container is laid out. Runs every time
     * the on-screen state reports the menu as shown.
     */
    fun setupTelestrationView() {
        // The handle of the menu shown last is reset before a new toolbar replaces it.
        bluetoothViewModel?.onReset()
        val root: ConstraintLayout = inCallBinding.root
        val color = Color.parseColor(
            gestureRouter!!
                .colorOption()?.colorHex
        )
        var tool = gestureRouter!!.tool()
        if (tool == null) {
            tool = TelestrationTool.PEN
        }
        // A missing state or telestration entry counts as not loaded.
        val loaded = inCallViewModel!!.state.value?.let { it.telestration?.loaded } ?: false
        val telestrationTool = TelestrationToolbar(root, color, tool, loaded)
        telestrationTool.setListener(this)
        // Posted so the root's width and height are read later in the message queue, and so the
        // menu is anchored on the telestration view once it is measured.
        inCallBinding.telestrationMenuContainer?.post {
            bluetoothViewModel = telestrationTool.show(inCallBinding.telestrationMenuContainer)
            // Exclusion rects are set only on API 30 and above; older devices get the menu without
            // them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return@post
            }
            // The rect spans the whole root, so edge swipes while the menu is up are offered to
            // the app instead of to system gesture navigation.
            val gestureExclusionRect =
                Rect(0, 0, root.width, root.height)
            val definition = ArrayList<Rect>()
            definition.add(gestureExclusionRect)
            root.systemGestureExclusionRects = definition
        }
    }

    /**
     * Checks that a camera and a microphone both exist and are permitted, and pushes any change to
     * the view model and the manager. Returns the string id of the matching warning, or 0 when
     * both are available. Example: a working camera without microphone permission returns
     * no_microphone_detected.
     */
    fun getDeviceCheckMessage(): Int {
        val hasCamera = packageManager.hasSystemFeature(
            PackageManager.FEATURE_CAMERA_ANY
        ) && PermissionsUtil.checkCameraPermission(this)
        val hasMic = packageManager.hasSystemFeature(
            PackageManager.FEATURE_MICROPHONE
        ) && PermissionsUtil.checkMicrophonePermission(this)
        // The permission update runs only when a result differs from the view model's stored
        // hasMicrophone or hasCamera.
        if (inCallViewModel!!.hasMicrophone != hasMic || inCallViewModel!!.hasCamera != hasCamera) {
            onPermissionsChanged(hasCamera, hasMic)
        }
        // Checked in order: both missing, then the microphone missing, then the camera missing.
        // The code 8 permission handler treats 0 as the signal to dismiss the permissions dialog.
        return if (!inCallViewModel!!.hasMicrophone && !inCallViewModel!!.hasCamera) R.string.no_camera_and_microphone_detected else if (!inCallViewModel!!.hasMicrophone) R.string.no_microphone_detected else if (!inCallViewModel!!.hasCamera) R.string.no_camera_detected else 0
    }

    /**
     * Registers a callback on the deferred that documentExit returns. When it fires, the companion
     * startDocSharing loads the picked document. Called once a picked PDF has opened, with or
     * without a password.
     */
    fun observeDocumentExit() {
        inCallViewModel.hlGssVideoManager.documentExit().addCallback(AnyCallback { o1 ->
            startDocSharing(this, o1)
        })
    }

    /**
     * Only the presenter of a shared document switches it back to navigation mode. For anyone else
     * the tap does nothing.
     */
    fun resetDocumentNavigation() {
        if (inCallViewModel.hlGssVideoManager.isDocSharing) {
            if (inCallViewModel.hlGssVideoManager.isCurrentUserDocSharingPresenter()) {
                inCallViewModel.hlGssVideoManager.documentSetNavigationMode()
            }
        }
    }


    /**
     * Shows the debug stats while cameraEnabled is true and hides the stats view otherwise.
     */
    fun refreshView() {
        if (cameraEnabled) {
            startDebugStats()
        } else {
            inCallBinding.inCallStatsView.root.visibility = View.GONE
        }
    }

    /**
     * Records PHOTO_MODE_FREEZE in the view model only. Both freeze events end up here.
     */
    fun freezePhotoMode() {
        inCallViewModel.photoMode = PhotoMode.PHOTO_MODE_FREEZE
    }

    /**
     * Current PDF page while a document is shared, otherwise null. onConfigurationChanged uses
     * null to skip reloading a document.
     */
    val currentDocPage: Int?
        get() {
            var docPage: Int? = null
            if (HLGssVideoManager.isDocSharing) {
                docPage = inCallBinding.pdfView.getCurrentPage()
            }

            return docPage
        }

    /**
     * Refreshes the doc controls state, then updates the AR processing label. The label is shown
     * with the session's tracking status while AR telestration is on and the screen is not in
     * picture-in-picture, and hidden otherwise.
     */
    fun clearAllGestures() {
        inCallViewModel.refreshDocControlsState()

        if (HLGssVideoManager.isArTelestrationEnabled && !isInPipModeActive()) {
            inCallBinding.arProcessingLayout.setVisibility(View.VISIBLE)
            val gssSessionState: GssSessionState = HLGssVideoManager.gssSessionState
            val arTrackingStatus: SessionArTrackingStatus? =
                gssSessionState.sessionArTrackingStatus
            // AR_TRACKING_FAILED and other statuses leave the label text and ellipsis as they
            // were.
            when (arTrackingStatus) {
                SessionArTrackingStatus.AR_TRACKING_SUCCESS -> {
                    inCallBinding.threeDLabel.setText(R.string.three_d)
                    inCallBinding.threeDProcessingEllipsis.setVisibility(View.GONE)
                }
                SessionArTrackingStatus.AR_TRACKING_FAILED -> {
                }
                SessionArTrackingStatus.AR_TRACKING_TRYING_AGAIN -> {
                    inCallBinding.threeDLabel.setText(R.string.three_d_processing)
                    inCallBinding.threeDProcessingEllipsis.setVisibility(View.VISIBLE)
                }
                null -> Timber.e("Error finding button")
                else -> {
                }
            }
        } else {
            inCallBinding.arProcessingLayout.visibility = View.GONE
        }
    }

    /**
     * While a document is shared, the surface is refreshed and the waiting overlay is dropped as
     * if a first frame had arrived, because the screen then shows the document rather than video.
     */
    fun checkDocSharing() {
        if (HLGssVideoManager.isDocSharing) {
            refreshRenderSurface()
            onFirstFrameReady(FirstFrameReadyEvent())
        }
    }

    /**
     * More than one remote participant gives MULTI_PARTY. Zero or one gives TWO_PARTY.
     */
    fun getLayoutMode(): ParticipantLayout.PartyMode {
        var mode: ParticipantLayout.PartyMode = ParticipantLayout.PartyMode.TWO_PARTY
        if (HLGssVideoManager.remoteParticipants.size > 1) {
            mode = ParticipantLayout.PartyMode.MULTI_PARTY
        }
        return mode
    }

    /**
     * Steps pageIndex down until its first slot, pageIndex*4+1, fits inside the participant count,
     * stopping at 0. Example: with 5 participants and pageIndex 2, 9 > 5 lowers it to 1; then 5 >
     * 5 is false, so page 1 stays. With no participants it ends at 0.
     */
    fun clampPageIndex() {
        val remoteCount = HLGssVideoManager.participants.size
        var isDone = false
        while (!isDone) {
            if (pageIndex * 4 + 1 > remoteCount) {
                pageIndex--
            } else {
                isDone = true
            }
            if (pageIndex < 0) {
                pageIndex = 0
                isDone = true
            }
        }
    }

    /**
     * Returns FACE_TO_FACE while the manager has no role.
     */
    fun getLocalRole(): RoleType {
        return HLGssVideoManager.localRoleType.value ?: return RoleType.FACE_TO_FACE
    }

    /**
     * Shows the mic-off icon only when the camera controls state says the microphone button is
     * off. With no state yet, the mic-on icon is shown.
     */
    fun updateMicIcon() {
        val canMute = inCallViewModel.cameraControlsStateLive.value?.microphoneButtonUiState?.isOn ?: true
        var iconId: Int = if (!canMute) {
            R.drawable.hltheme_ic_mic_off
        } else {
            R.drawable.hltheme_ic_mic_on
        }
        val icon: Drawable? = ContextCompat.getDrawable(this, iconId)
        inCallBinding.micButton.setImageDrawable(icon)
    }

    /**
     * Restarts the render surface by pausing and resuming it. In face-to-face it also rebuilds the
     * page layout so the new streams are bound.
     */
    fun refreshRenderer() {
        val currView: RenderSurfaceView? = callView
        if (currView != null) {
            currView.onPause()
            currView.onResume()
        }
        if (HLGssVideoManager.localRoleType.value == RoleType.FACE_TO_FACE) {
            updateRenderLayout()
        }
    }

    /**
     * Configures the primary render layout
     */
    fun updateRenderLayout() {
        // Face-to-face pauses the shared surface, switches the stream service and lays
        // participants out four per page, with up to three page dots. Every other role draws
        // through the single callView in COOP mode with the custom renderer. Source preview hides
        // the pager entirely.
        val localRole: RoleType? = HLGssVideoManager.localRoleType.value
        if (localRole == RoleType.FACE_TO_FACE) {
            if (callView != null) {
                callView!!.onPause()
            }

            val videoStreamService = HLGssVideoManager.videoStreamService
            videoStreamService?.let {
                Timber.d("andrsdk-398 switching to basic")
                // Per its log line, this call is how the stream service is switched to basic
                // rendering for face-to-face.
                it.onSessionError()
            }

            // Page dots are needed only beyond one page of four participants.
            if (HLGssVideoManager.participants.size > 4) {
                inCallBinding.f2fNavigationContainer.setVisibility(View.VISIBLE)
                // Example: 9 participants give ceil(9 / 4.0) = 3 pages, so page0 to page2 are
                // shown; 5 participants give 2 pages, which hides page2.
                val numPages: Int = Math.ceil((HLGssVideoManager.participants.size / 4.0f).toDouble()).toInt()
                // Only the dots page0 to page2 exist, so at most three pages are indicated.
                // onPageScrolled first resets each dot to the unfilled icon, then setPageImage
                // fills the current one.
                for (i in 0..2) {
                    val pageId = "page$i"
                    val id: Int = getResources().getIdentifier(pageId, "id", getPackageName())
                    val v: View = findViewById(id)
                    if (i + 1 > numPages) {
                        v.visibility = View.GONE
                    } else {
                        v.visibility = View.VISIBLE
                    }
                    onPageScrolled(i)
                }
                setPageImage(inCallBinding.renderFrameViewPager.getCurrentItem())
            } else {
                inCallBinding.f2fNavigationContainer.visibility = View.GONE
            }

            // Clamped before binding, so the requested stream range starts inside the participant
            // list.
            clampPageIndex()
            bindParticipantStreams()
            adapter.updateItems(HLGssVideoManager.participants.size)
        } else {
            inCallBinding.f2fNavigationContainer.visibility = View.GONE

            // The surface is created lazily and kept across role changes. endCall, onCallFinished
            // and onDestroy set it back to null.
            if (callView == null) {
                callView = RenderSurfaceView(this, gestureRouter)
            }

            if (callView != null) {
                callView!!.onResume()
            }

            renderFrame.bindRenderSurface(callView, ParticipantLayout.PartyMode.COOP)
            adapter.updateItems(HLGssVideoManager.participants.size)
            HLGssVideoManager.switchToCustomRenderer()
        }
        // Source preview shows its own preview view, so the pager is hidden for that role only.
        inCallBinding.renderFrameViewPager.setVisibility(if (localRole == RoleType.SOURCE_PREVIEW) View.GONE else View.VISIBLE)
    }

    /**
     * Requests the streams for the current page with the bounds pageIndex*4 and pageIndex*4+3, so
     * page 1 passes 4 and 7.
     */
    fun bindParticipantStreams() {
        renderFrame.updateParticipantStreams(
            HLGssVideoManager.getParticipantStreams(
                pageIndex * 4,
                pageIndex * 4 + 3
            ),
            getLayoutMode()
        )
    }

    /**
     * With camera permission, this starts a camera app that writes into a new temporary file
     * exposed through the FileProvider. Without permission it requests CAMERA with code 3, and a
     * grant calls this method again.
     */
    fun giveHelpOnPhoto() {
        if (PermissionsUtil.checkCameraPermission(this)) {
            // we got permission
            // launching Implicit Intent for camera using MediaStore.ACTION_IMAGE_CAPTURE
            val takePictureIntent: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val imageFile: File = MediaUtils.getInstance().createTempImageFile(this)
            createPhotoUri(imageFile)
            // createPhotoUri stores the provider URI in photoUri. Only a non-empty URI is handed
            // to the camera app.
            if (photoUri != Uri.EMPTY) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                val resInfoList: List<ResolveInfo> = getPackageManager().queryIntentActivities(
                    takePictureIntent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
                // Each app that can handle the capture intent gets read and write access to the
                // URI, because the camera app writes the photo through it.
                for (resolveInfo in resInfoList) {
                    val packageName: String = resolveInfo.activityInfo.packageName
                    grantUriPermission(
                        packageName,
                        photoUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
                try {
                    // The camera state machine is marked busy before the app is left.
                    // onActivityResult clears it for code 300, and a missing camera app clears it
                    // at once.
                    HLGssVideoManager.cameraStateMachine.setExternalCameraActive(true)
                    startActivityForResult(takePictureIntent, 300)
                } catch (e: ActivityNotFoundException) {
                    Timber.e(e, "No camera app installed")
                    HLGssVideoManager.cameraStateMachine.setExternalCameraActive(false)
                }
            }
        } else {
            // asking for the camera permission from the user
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 3)
        }
    }


    // Subscribes the screen to the view model's and the video manager's live data.
    fun observeViewModel() {
        // All observers are bound to this activity's lifecycle. onCreate is the only caller, and
        // onConfigurationChanged replays values through syncWithViewModel instead. Here each
        // countdown value becomes the bar count of the network indicator.
        inCallViewModel.countdownSecondsLive.observe(this) { newValue ->
            inCallBinding.networkIndicatorView.setNumberOfBars(newValue!!)
        }

        // A null state is ignored.
        inCallViewModel.uiStateLive.observe(this) { state ->
            updateOnScreenUi(state ?: return@observe)
        }

        inCallViewModel.showAudioPlusPromptLive.observe(this) { toggleAudioPlusModeDialog(it!!) }
        // Role changes go through the companion applyRoleType, which also refreshes the AR label.
        HLGssVideoManager.localRoleType.observe(this) { applyRoleType(this, it!!) }
        HLGssVideoManager.unseenChatCount.observe(this) { setBadgeCount(it!!) }
        updateMicIcon()
        HLGssVideoManager.callQuality.observe(this) { updateCallQuality(it!!) }
        inCallViewModel.shareControlsStateLive.observe(this) { updateAudioPlusControls(it!!) }
        HLGssVideoManager.photoMode.observe(this) { setPhotoMode(it!!) }
        HLGssVideoManager.docSharingMode.observe(this) { setDocSharingMode(it!!) }

        // Only a non-null resource triggers the doc sharing check.
        HLGssVideoManager.docSharingResource.observe(this) { doc ->
            doc?.let {
                checkDocSharing()
            }
        }

        HLGssVideoManager.gssResourceTransmissionState.observe(this) { gssResourceTransmissionState ->
            onResourceTransmissionStateChanged(gssResourceTransmissionState)
        }
        // Drives only the upload cancel button.
        HLGssVideoManager.shouldShowCancelButton().observe(this) { setCallControlsVisible(it!!) }

        // Shows one pending banner, using its message when it has one and its resource key
        // otherwise. It then clears the slot and asks the view model for the next one, so banners
        // queue through the view model one at a time.
        inCallViewModel.pendingNotificationLive.observe(this) { e ->
            e?.let {
                val text = if (it.getMessage().isEmpty()) getString(it.getResourceKey()) else it.getMessage()
                inCallNotificationManager.showMessage(
                        text,
                        it.getColorType(),
                        it.getDismissType(),
                        it.getKillEvent())

                with(inCallViewModel) {
                    pendingNotification.value = null
                    showNextNotification()
                }
            }
        }

        // A kill event closes banners of that kind. The slot is cleared so the same event is not
        // handled twice.
        inCallViewModel.callQualityNotificationLive.observe(this) { event ->
            event?.let {
                inCallNotificationManager.dispatchKillEvent(it)
                inCallViewModel.callQualityNotification.value = null
            }
        }

        // While loading, the record view uses the moved top margin, and the normal one otherwise.
        // Only the start and top margins are set; end and bottom become 0.
        inCallViewModel.loadingStateLive.observe(this) { loading ->
            val params = inCallBinding.recordView.layoutParams as ViewGroup.MarginLayoutParams
            val start = resources.getDimension(R.dimen.rec_view_margin_start).toInt()
            val top = resources.getDimension(
                    if (loading!!) R.dimen.rec_view_margin_top_moved else R.dimen.rec_view_margin_top)
                    .toInt()
            params.setMargins(start, top, 0, 0)
            inCallBinding.recordView.layoutParams = params
            inCallBinding.recordView.requestLayout()
        }

        // The primary and secondary action bar states share the method name updateActionBar, and
        // Kotlin picks the overload by state type.
        inCallViewModel.cameraControlsStateLive.observe(this) { updateActionBar(it!!) }
        inCallViewModel.docControlsStateLive.observe(this) { updateActionBar(it!!) }
        inCallViewModel.micControlsStateLive.observe(this) { updateOnScreenButtons(it!!) }

        // The refresh is skipped only when the new value equals cameraEnabled and the session
        // reports NOT_FROZEN. With no session the comparison is false, so the surface is
        // refreshed.
        HLGssVideoManager.isCameraOn.observe(this) {
            if (it == cameraEnabled && getSharingSession()?.getFrozenState() == FrozenState.NOT_FROZEN) return@observe
            refreshRenderSurface()
        }

        // Shows or hides the self screen-sharing banner and starts or stops capture on the sharing
        // session to match.
        inCallViewModel.selfScreenSharingVisible.observe(this) { isChanged ->
            inCallBinding.screenSharingView.root.visibility =
                    if (isChanged!!) View.VISIBLE else View.GONE

            if (!isChanged) getSharingSession()?.stopScreenShare() else getSharingSession()?.startScreenShare()
        }

        // True opens the merge hint dialog. False replays the doc sharing exit with the mode
        // currently applied.
        inCallViewModel.cancelButtonVisible.observe(this) { shouldShowDialog ->
            Timber.d(">>ANDRSDK-1177 shouldShowMergerDialogLiveData: %s", shouldShowDialog)
            if (shouldShowDialog!!) {
                showGiverCameraControlHint()
            } else onDocSharingExited(docSharingMode)
        }

        // Each one-shot slot below is reset to null or false once handled, so a re-delivered value
        // is not acted on twice. A picked PDF goes through the same validation and password path
        // as a result with code 101.
        inCallViewModel.pdfUriLive.observe(this) { uri ->
            uri?.let {
                onImageSelected(it)
                inCallViewModel.pdfUri.value = null
            }
        }

        // Images arriving here are loaded and shared with ShareMode.QuickKnowledge.
        inCallViewModel.imageUriLive.observe(this) { uri ->
            uri?.let {
                loadSharedPhoto(it, ShareMode.QuickKnowledge)
                inCallViewModel.imageUri.value = null
            }
        }

        // Selects the QKO with this id in the overlay container.
        inCallViewModel.selectedOverlayIdLive.observe(this) { id ->
            id?.let {
                inCallBinding.qkoSelectContainer.selectByUid(it)
                inCallViewModel.selectedOverlayId.value = null
            }
        }

        // A changed photo transform makes the overlay container redraw its QKOs.
        inCallViewModel.photoTransformChangedLive.observe(this) { isTransformed ->
            if (isTransformed!!) {
                inCallBinding.qkoSelectContainer.refreshQko()
                inCallViewModel.photoTransformChanged.value = false
            }
        }

        // Shows the Bluetooth switch error once, then clears the flag.
        inCallViewModel.bluetoothErrorLive.observe(this) { error ->
            if (error!!) {
                Util.showAlertDialog(
                        getString(R.string.bluetooth_switch_error_title),
                        getString(R.string.bluetooth_switch_error_message),
                        this)
                inCallViewModel.bluetoothErrorFlag.value = false
            }
        }

        // Resets the shared photo matrix in the manager, then clears the flag.
        inCallViewModel.resetMatrixFlagLive.observe(this) { resetMatrix ->
            if (resetMatrix!!) {
                HLGssVideoManager.resetPhotoTransformMatrix(true)
                inCallViewModel.resetMatrixFlag.value = false
            }
        }

        // The message is a string resource id, shown through showToast.
        inCallViewModel.snackbarMessageLive.observe(this) { message ->
            message?.let {
                showToast(it)
                inCallViewModel.snackbarMessage.value = null
            }
        }

        // The first-page flag also shows or hides the unstable network dialog. The companion
        // onAudioPlusDismissed clears the flag.
        inCallViewModel.isFirstDocPage.observe(this) { isFirst ->
            if (isFirst!!) toggleAudioPlusModeDialog(true) else toggleAudioPlusModeDialog(false)
        }

        inCallViewModel.run {
            // A value opens the time-out dialog or updates its remaining time. Null closes it and
            // forgets it, so the next value builds a new dialog.
            HLGssVideoManager.warningTimeRemaining.observe(this@InCallActivity) { seconds ->
                seconds?.let(::showWaitingAloneTimeOutDialog) ?: run {
                    alertDialog2?.dismiss()
                    alertDialog2 = null
                }
            }
        }
    }


    /**
     * Shows at most one upgrade notice per screen: a dialog when this client is out of date, or a
     * banner when another participant's client is. The latch is set only when one of them is
     * shown, so events where neither applies leave a later event free to show it.
     */
    @Subscribe
    fun handleDisabledFeaturesUpdatedEvent(disabledFeaturesUpdatedEvent: DisabledFeaturesUpdatedEvent) {
        Timber.d("received updated disabled features list: %s", disabledFeaturesUpdatedEvent.disabledFeatures)
        if (disabledFeaturesUpdatedEvent.disabledFeatures.isEmpty()) {
            return
        }
        // we should show the alert dialog for the first disabled features we get only
        if (actionBarVisible) {
            return
        }
        if (HLGssVideoManager.shouldShowCurrentUserNeedsUpgradeMessage()) {
            Timber.d("current user needs to upgrade")
            actionBarVisible = true
            showAlertDialog(
                this@InCallActivity.resources.getString(android.R.string.dialog_alert_title),
                resources.getString(R.string.this_client_out_of_date)
            )
        } else if (HLGssVideoManager.shouldShowOtherUserNeedsUpgradeMessage()) {
            Timber.d("other user needs to upgrade")
            actionBarVisible = true
            inCallNotificationManager.showMessage(
                getString(R.string.other_client_out_of_date),
                NotificationColorType.ALERT
            )
        }
    }

    /**
     * When another participant takes a photo lock, the local router releases its own lock of that
     * type.
     */
    @Subscribe
    fun handlePhotoLockAcquiredEvent(photoLockAcquiredEvent: PhotoLockAcquiredEvent) {
        if (photoLockAcquiredEvent.participant != HLGssVideoManager.localParticipant) {
            gestureRouter.releaseLockForType(photoLockAcquiredEvent.lockType)
        }
    }

    /**
     * Names the holder of the first lock in the session's map, or Anonymous when the participant
     * is not found. A missing or empty map shows nothing.
     */
    @Subscribe
    fun handlePhotoLockDeniedEvent(photoLockDeniedEvent: PhotoLockDeniedEvent) {
        val gssSession = HLGssVideoManager.gssSessionState
        val photoLocks = gssSession.photoLocks
        if (photoLocks == null || photoLocks.isEmpty()) {
            return
        }
        // Only the first map entry is used. With several locks, which one that is depends on the
        // map's iteration order.
        val participantId = photoLocks.entries.iterator().next().key
        val participantName = HLGssVideoManager.getParticipantFromId(participantId)?.name ?: "Anonymous"
        val alertMessage = getString(R.string.userLockDescription, participantName)
        inCallNotificationManager.showMessage(alertMessage, NotificationColorType.ALERT)
    }

    /**
     * Clears the unread count and adds the chat fragment over the settings container, on a back
     * stack entry named chat. onBackPressed therefore pops the chat before it would offer to end
     * the call.
     */
    fun openChatBox() {
        // reset the unread message count when the chat window is opened
        HLGssVideoManager.resetChatCount()
        supportFragmentManager.beginTransaction()
            .add(
                R.id.settings_fragment_container, ChatBoxFragment.newInstance(
                    HLGssVideoManager.localParticipant.userId as String
                ), "ChatBoxFragment"
            )
            .addToBackStack("chat")
            .commit()
    }

    /**
     * Shows the save error and leaves photo mode.
     */
    fun handleSaveImageError() {
        showToast(R.string.error_saving_image)
        HLGssVideoManager.exitPhotoMode()
    }

    /**
     * With an activity, the camera controller gets it and screen sharing uses it as host. With
     * null, only the screen sharing host is cleared; the camera controller is not called.
     */
    fun attachToControllers(inCallActivity: InCallActivity?) {
        inCallActivity?.let { inCallService?.cameraController?.setInCallActivity(it) }
        inCallService?.screenSharingController?.host = inCallActivity
    }

    /**
     * Toggles the frozen state of the field; in face-to-face mode the gesture router handles it instead.
     */
    fun toggleFreeze() {
        // Only face-to-face takes a different path, applying the router's lock. Every other role,
        // receivers included, ends in freezeField with the frozen flag read at the start, flipped.
        val isFrozen = HLGssVideoManager.isFrozen
        if (HLGssVideoManager.localRoleType.value == RoleType.RECEIVER &&
            getSharingSession()?.getFrozenState() != FrozenState.FREEZING) {
            HLGssVideoManager.freezeField(!isFrozen)
            return
        }
        if (HLGssVideoManager.localRoleType.value == RoleType.FACE_TO_FACE) {
            gestureRouter.applyLock()
            return
        }
        HLGssVideoManager.freezeField(!isFrozen)
    }

    /**
     * Returns the router's current tool for the settings UI.
     */
    override fun getSettings(): TelestrationTool? = gestureRouter.getGestureCallback()

    /**
     * Routes results by request code: 300 for the camera capture, 100 for a library photo, 101 for
     * a picked document, and 1984 to the sharing session. The camera state is cleared before the
     * call check, so it is reset even when the call has already ended.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 300) {
            HLGssVideoManager.cameraStateMachine.active = false
        }
        // Results that arrive after the call ended are logged and dropped.
        if (!HLGssVideoManager.isActive) {
            Timber.d(
                "cannot process activity result for request %s, result %s, data %s - call has ended",
                requestCode,
                resultCode,
                data
            )
            return
        }

        // results for requests started by the sharing session are handed back to it
        if (requestCode == 1984) {
            getSharingSession()?.onActivityResult(
                this,
                requestCode,
                resultCode,
                data
            )
        }

        // Only RESULT_OK goes on. Codes 100 and 300 share a photo, 101 opens the document and
        // returns, and any other code, 1984 included, returns without sharing.
        val shareMode: ShareMode
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                shareMode = ShareMode.LibraryPhoto
            } else if (requestCode == 300) {
                shareMode = ShareMode.CapturePhoto
            } else if (requestCode == 101) {
                // Any failure, including a missing data URI, is logged and the picked document is
                // dropped.
                try {
                    val stream = data?.data
                        ?: throw NullPointerException("Data is null, but shouldn't be")
                    onImageSelected(stream)
                } catch (e: Exception) {
                    Timber.e(e)
                }

                return
            } else {
                return
            }

            // For code 300 the data URI does not matter: loadSharedPhoto reads photoUri, the file
            // URI stored before the capture started.
            val imageUri = data?.data
            loadSharedPhoto(imageUri, shareMode)
        }
    }

    /**
     * Receiver, helper and face-to-face roles get a banner on freezing and on unfreezing. Other
     * roles get none, and an unknown role only logs.
     */
    @Subscribe
    fun onCallDidFreezeTaskField(callDidFreezeTaskFieldEvent: CallDidFreezeTaskFieldEvent) {
        // show a notification when the field has been frozen
        if (callDidFreezeTaskFieldEvent.isFrozen) {
            when (HLGssVideoManager.localRoleType.value) {
                RoleType.RECEIVER, RoleType.HELPER, RoleType.FACE_TO_FACE -> {
                    val imageFrozen = getString(R.string.imageFrozenHeader)
                    inCallNotificationManager.showMessage(imageFrozen, NotificationColorType.INFO)
                }
                null -> Timber.d("No action")
                else -> Unit
            }
        } else {
            when (HLGssVideoManager.localRoleType.value) {
                RoleType.RECEIVER, RoleType.HELPER, RoleType.FACE_TO_FACE -> {
                    // show a notification for leaving the freeze state
                    val imageUnfrozen = getString(R.string.imageUnfrozenHeader)
                    inCallNotificationManager.showMessage(imageUnfrozen, NotificationColorType.INFO)
                }
                null -> Timber.d("No action")
                else -> Unit
            }
        }
    }

    /**
     * Rebuilds the view tree for the new configuration without recreating the activity. It saves
     * the document page and the selected QKO, inflates a new binding and banner controller,
     * restores those two, then redoes the gesture router, pager, layout, state, listeners and
     * fragments. Anything that holds views of the old binding must be rebuilt here.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getSharingSession()?.onConfigurationChanged()

        // Get information on the document if present.
        val docNum = currentDocPage
        // Read from the old binding before it is replaced.
        val quadrantId = inCallBinding.qkoSelectContainer.qkoController.getSelectedUid()

        // Re-inflate the layout for the new configuration
        val tempBinding = InCallBinding.inflate(layoutInflater, null, false)
        // From here on inCallBinding points at the new views, and any reference to the old ones is
        // stale.
        inCallBinding = tempBinding
        inCallNotificationManager =
            InCallNotificationController(inCallBinding.notificationLayout, this)

        // Re-attach
        this.setContentView(inCallBinding.root)

        // Reload document if necessary.
        if (docNum != null)
            // enterDoc false reloads the saved page without reporting a new document to the view
            // model.
            loadDocument(false, docNum)

        // Restore the position of any QKO views.
        if (quadrantId != null)
            inCallViewModel.sendObtainQkoPosition(quadrantId)

        initGestureRouter()
        // The touch listener has to be attached to the new input frame, since the old frame went
        // away with the old layout.
        inCallBinding.inputFrame.setOnTouchListener(this.onTouchListener)

        setupViewPager()
        updateRenderLayout()
        syncWithViewModel()
        setClickListeners()

        // A non-null menu handle means the telestration toolbar was up, so the prompt flag is set
        // to have the view model show it again.
        if (bluetoothViewModel != null) {
            inCallViewModel.setUiPromptFlag()
        }

        // Re-apply the current share controls state
        inCallViewModel.shareControlsStateLive.value?.let {
            updateAudioPlusControls(it)
        }

        // reconstruction of the certain fragments when device rotate
        supportFragmentManager.findFragmentById(R.id.settings_fragment_container)
            ?.also {
                // Removing and re-adding the same instance makes the fragment rebuild its view
                // inside the new container. State loss is allowed so this also works after the
                // state has been saved.
                supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
                supportFragmentManager.beginTransaction().add(R.id.settings_fragment_container, it)
                    .commitAllowingStateLoss()
            }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-applies picture-in-picture visibility to the new bar views.
            onPictureInPictureChanged(isInPictureInPictureMode)
        }
    }

    /**
     * Order matters here. Injection comes first so injected fields exist before anything reads
     * them, and night mode is set before super.onCreate. The view model is fetched before any step
     * reads it, and EventBus registers last, when views, router and pager exist, because sticky
     * events are delivered during registration.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        Timber.v("onCreate")

        // DI
        SdkComponentHolder.sdkComponent.getActivityComponentFactory().create().inject(this)

        // Setting the local night mode before super.onCreate lets the delegate apply it while the
        // activity is created instead of recreating it afterwards.
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        super.onCreate(savedInstanceState)
        inCallViewModel = ViewModelProvider(this, viewModelFactory).get(InCallViewModel::class.java)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        pdfiumCore = PdfiumCore(applicationContext)

        isInForeground = false
        // On a first launch inCallService is still null, so this wires nothing; onServiceConnected
        // repeats it once the service is bound.
        attachToControllers(this@InCallActivity)
        getSharingSession()?.onActivityCreated(this, savedInstanceState)
        inCallNotificationManager =
            InCallNotificationController(inCallBinding.notificationLayout, this)
        pipController = PictureInPictureController(this, this)

        setClickListeners()
        observeViewModel()

        // Requests any missing startup permission with code 8. The result handler reruns the
        // device check and pushes the new grants.
        checkPermissions()

        // Pushes the current camera and microphone grants when at least one of them is granted.
        if (PermissionsUtil.checkMicrophonePermission(this) ||
            PermissionsUtil.checkCameraPermission(this)) {
            onPermissionsChanged(PermissionsUtil.checkCameraPermission(this), PermissionsUtil.checkMicrophonePermission(this))
        }

        HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.INFO, "entered in call screen.")

        // The router must exist before setupViewPager runs and before the view model is given it
        // just below.
        initGestureRouter()
        setupViewPager()

        // Give gesture router to session immediately after it has been created.
        inCallViewModel.gestureRouter = gestureRouter
        inCallViewModel.updateUiState()

        val showNetworkView = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("debug_mode", false)
        // The debug_mode preference only ever makes the network indicator visible here.
        if (showNetworkView) {
            inCallBinding.networkIndicatorView.visibility = View.VISIBLE
        }
        refreshView()
        // Registered after views, router and pager exist, because sticky events such as
        // GssStateRefreshedEvent are delivered during registration and use all of them.
        registerEventBus()

        // Reopen the shared document if necessary.
        if (HLGssVideoManager.isDocSharing) {
            // The view model's page number starts at 1 and loadDocument's default page at 0. With
            // no state, page 1 is assumed and becomes index 0.
            val page = inCallViewModel.uiStateLive.value?.docSharingControls?.currentPage ?: 1
            loadDocument(false, (page - 1))
        }

        // Tells the view model to skip its synthetic default.
        inCallViewModel.skipSyntheticDefault()
    }

    /**
     * Animates the waiting-for-video layout once the first video frame is received.
     */
    @Subscribe
    fun onFirstFrameReady(
        @Suppress("UNUSED_PARAMETER")
        firstFrameReadyEvent: FirstFrameReadyEvent
    ) {
        // Also called directly with a new event whenever the overlay should go away without a real
        // frame: doc sharing, the freeze and GHOP photo modes, audio plus, and a receiver whose
        // helper's camera is off.
        HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.DEBUG, "onFirstFrameReady")
        ClickUtils.animateView(waitingForVideosLayout, 1000L, 195)
    }



  @Subscribe
  fun onImageMirrorXEvent(event: ParticipantImageMirrorXEvent) {
    // The mirror flag is applied through the surface's queueEvent rather than directly. With no
    // surface the event is dropped.
    Timber.d(
        "onImageMirrorXEvent: local = ${HLGssVideoManager.localParticipant.participantId == event.participantId} mirrored: ${event.isMirrorX}")
    callView?.queueEvent {
      applyMirrorX(event)
    }
  }

  @Subscribe
  fun onParticipantAdded(event: ParticipantAddedEvent) {
    // Face-to-face shows a plain banner and rebuilds the layout for the newcomer. Other roles only
    // show a banner, choosing the no_tof text when AR telestration is on and the newcomer reports
    // no AR channels.
    Timber.d(">>andrsdk-410 onParticipantAdded")
    val name = event.stateParticipant.name
    val videoManager = HLGssVideoManager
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
    // Every role gets the left banner; only face-to-face also rebuilds the page layout.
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
    // Detaches the touch listener so no gestures arrive while paused, and pauses the surface
    // unless showControls already did. The sharing session's pause hook and the role snapshot run
    // only when a session exists.
    Timber.v("onPause")
    super.onPause()
    getSharingSession()?.run{
      onActivityPaused(this@InCallActivity)
      // Null while the call is inactive, so no stale role is kept.
      localRoleType =
          if (HLGssVideoManager.isActive) HLGssVideoManager.localRoleType.value else null
    }
    val touchLayer = inCallBinding.inputFrame
    touchLayer.setOnTouchListener(null)

    if (!isCameraVisible) {
      callView?.onPause()
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    // Each request code has its own block and the codes do not overlap, so one result runs one
    // branch.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // check which permissions were granted
    val permList = PermissionsUtil.getGrantedPermissions(permissions, grantResults)

    // for the in-call permissions, will only care if video permission is denied
    if (requestCode == 9 && !permList.contains(Manifest.permission.CAMERA)) {
      // Code 9 comes from onApStartVideo. Only a denied camera is handled: it explains that video
      // cannot start, and a grant does nothing further here.
      val title = getString(R.string.permsExplanationAlertTitle)
      val message = getString(
          R.string.permsExplanationStartVideoSubheader,
          getString(applicationInfo.labelRes)
      )
      showAlertDialog(title, message)
    }

    // Codes 0 and 1 need storage and code 3 needs the camera. If it is denied, the message names
    // document sharing for 1
    // and photo help for 0 and 3, and photo mode is left in every case. If it is granted, 0 opens
    // the file picker, 1 the document picker, and 3 gives help on a photo only when the camera was
    // granted in the same result.
    if (requestCode == 0 ||
        requestCode == 1 ||
        requestCode == 3
    ) {

      // The storage codes 0 and 1 check WRITE_EXTERNAL_STORAGE and code 3 checks CAMERA, matching
      // what launchFilePicker, openDocumentPicker and giveHelpOnPhoto request.
      if (!permList.contains(if (requestCode == 3) Manifest.permission.CAMERA else Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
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
        showDialog(title, message, "storage_perms_alert")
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
    // Code 2 plays the capture animation whatever was granted.
    if (requestCode == 2) {
      playCaptureAnimation()
    }

    // Code 8 is the startup request from checkPermissions. It reruns the device check, shows or
    // removes the permissions dialog, and pushes fresh grants to the manager and the view model.
    if (requestCode == 8) {
      isInForeground = true
      val message = getDeviceCheckMessage()
      if (message == 0) {
        dismissDialogByTag("in_call_permissions")
      } else {
        // No new dialog is shown while the activity is finishing.
        if (!isFinishing) {
          showDialog(PermissionsDialogFragment.FACTORY.create(message), "in_call_permissions", true)
        }
      }

      val audioPerm = PermissionsUtil.checkMicrophonePermission(this@InCallActivity)
      val videoPerm = PermissionsUtil.checkCameraPermission(this@InCallActivity)
      // The manager takes the microphone first and the camera second, as in onPermissionsChanged.
      HLGssVideoManager.onMicOrCamPermissionsChanged(audioPerm, videoPerm)
      inCallViewModel.cameraPermissionGranted = videoPerm
      inCallViewModel.micPermissionGranted = audioPerm
      // The sharing session is told only when CAMERA was granted in this result.
      if (permList.contains(Manifest.permission.CAMERA)) {
        getSharingSession()?.notifyCameraPermissionGranted()
      }
    }

    // Code 6 is the microphone request from requestMicrophonePermission. A grant replays the mic
    // tap, so the user's toggle takes effect without a second tap.
    if (requestCode == 6) {
      if (permList.contains(Manifest.permission.RECORD_AUDIO)) {
        onMicOnOffClick(null)
        dismissDialogByTag("in_call_permissions")
      } else {
        val message = getDeviceCheckMessage()
        showDialog(PermissionsDialogFragment.FACTORY.create(message), "in_call_permissions", true)
      }
    }
  }

  /**
   * Reattaches the touch listener and resumes the surface and the mini view. While the call runs,
   * it resumes the sharing session and checks the reception list and devices. Otherwise it closes
   * the screen, using a waiting sticky CallFinishedEvent when there is one and ending with UNKNOWN
   * when there is not.
   */
  override fun onResume() {
    Timber.v("onResume")
    super.onResume()

    val touchLayer = inCallBinding.inputFrame
    touchLayer.setOnTouchListener(onTouchListener)

    callView?.onResume()
    inCallViewModel.restoreMiniView()

    val videoManager = HLGssVideoManager
    if (videoManager.isInCall) {
      getSharingSession()?.onActivityResumed(this)
      videoManager.checkReceptionList()
      // getDeviceCheckMessage also pushes permission changes made while the screen was paused to
      // the view model and manager.
      val message = getDeviceCheckMessage()
    } else { // case where localCall is not running
      val finished =
          EventBus.getDefault().getStickyEvent(CallFinishedEvent::class.java)
      if (finished != null) {
        onCallFinished(finished)
        // Removed after handling, the same way onCallFinished removes it when EventBus delivers
        // it.
        EventBus.getDefault().removeStickyEvent(finished)
      } else {
        endCall(CallEndReason.UNKNOWN, false)
      }
    }
  }

  /**
   * Performs an undo: stops the current gesture, undoes the last telestration in the session,
   * tells the view model and analytics, and stamps lastUpdateTime.
   */
  fun showPageControls() {
    gestureRouter.onStop()
    HLGssVideoManager.telestrationUndo()

    inCallViewModel.onTelestrationUndone()
    EventBus.getDefault().post(AnalyticsEvent("UndoTelestration"))


    lastUpdateTime = SystemClock.elapsedRealtime()
  }

  /**
   * Replays the current value of each source observed in observeViewModel onto freshly inflated
   * views. The observers do not fire again just because the views changed.
   */
  fun syncWithViewModel() {
    inCallViewModel.uiStateLive.value?.let { updateOnScreenUi(it) }
    inCallViewModel.showAudioPlusPromptLive.value?.let { toggleAudioPlusModeDialog(it) }
    HLGssVideoManager.localRoleType.value?.let {
      applyRoleType(it)
      clearAllGestures()
    }
    HLGssVideoManager.unseenChatCount.value?.let { setBadgeCount(it) }
    updateMicIcon()
    HLGssVideoManager.callQuality.value?.let { updateCallQuality(it) }
    inCallViewModel.shareControlsStateLive.value?.let { updateAudioPlusControls(it) }
    HLGssVideoManager.photoMode.value?.let { setPhotoMode(it) }
    // Replayed only when it differs from the mode already applied, so the start of sharing is not
    // announced a second time.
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
    inCallViewModel.micControlsStateLive.value?.let { updateOnScreenButtons(it) }
    val selfScreenVisible = inCallViewModel.screenSharingActiveLive.value == true
    inCallBinding.screenSharingView.root.visibility =
        if (selfScreenVisible) View.VISIBLE else View.GONE
  }

  // Renders the given document page and sets it as the markup image of the call
  fun loadDocumentPage(page: Int) {
    // Nothing is rendered while finishing or after the call has ended.
    if (!isFinishing && HLGssVideoManager.isActive) {
      try {
        // The PDF view stops taking clicks during markup and is made clickable again here only if
        // rendering fails.
        inCallBinding.pdfView.isClickable = false
        // Renders with the document URI and password held by the view model. Callers pass the PDF
        // view's zero-based page plus one, and setDocSharingMode passes 1 for the first page.
        val bitmap = MediaUtils.getInstance().renderPdfPage(
            page,
            this,
            pdfiumCore,
            inCallViewModel.documentUri,
            inCallViewModel.documentPassword
        )
        // The manager returns a deferred. Success reapplies the current tool to the page, and
        // failure is logged and rethrown.
        val deferred = HLGssVideoManager.documentSetMarkupMode(page, bitmap)
        deferred.addCallback { restoreToolAfterLoad(this@InCallActivity, it) }
        deferred.addErrback { rethrowLoadError(this@InCallActivity, it) }
        // When the manager already holds a page, the surface is refreshed on the UI thread to draw
        // it.
        if (HLGssVideoManager.hasCurrentDocSharingPage()) {
          runOnUiThread { pushDocSharingBitmap(this@InCallActivity) }
        }
      } catch (e: IllegalStateException) {
        // A page that cannot be rendered makes the PDF view clickable again and leaves document
        // mode.
        inCallBinding.pdfView.isClickable = true
        Timber.e(e, "error opening file")
        HLGssVideoManager.documentExit()
      }
    }
  }


    private fun onLocalParticipantClick(view: View) {
        inCallViewModel.selectParticipant(inCallViewModel.localParticipantId)
    }

    /**
     * Picture-in-picture control: toggles the microphone the same way the mic button does.
     */
    override fun hide() {
        Timber.d("PiP control: toggleMicControl")
        onMicOnOffClick(null)
    }

    /**
     * Confirms the hang-up for this participant only, with endForAll false.
     */
    override fun onStart2() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallYes"))
        inCallViewModel.sendUserLog(LogLevel.INFO, "user touched YES to confirm hangup.")
        endCall(CallEndReason.LOCAL_HUNGUP, false)
    }

    /**
     * Shares a white bitmap as a new whiteboard. 160 by 90 pixels keeps a 16:9 shape.
     */
    override fun onAddParticipant() {
        EventBus.getDefault().post(AnalyticsEvent("Whiteboard"))
        // load new whiteboard
        val image = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888)
        val mCanvas = Canvas(image)
        mCanvas.drawColor(Color.WHITE)

        // Existing gestures are cleared before the board is uploaded.
        inCallViewModel.clearAllGestures()
        sharePhoto(image, ShareMode.Whiteboard)
    }

    /**
     * Camera names for the options list, or an empty array when no sharing session exists.
     */
    override fun getOptions(): Array<String> {
        return getSharingSession()?.getCameraNames() ?: arrayOf()
    }

    override fun onResume2() {
        inCallBinding.waitingForVideos.visibility = View.INVISIBLE
    }

    /**
     * Setting loadingState moves the record view through the loadingStateLive observer; onShow
     * sets it back.
     */
    override fun onHide() {
        inCallViewModel.loadingState.value = true
    }

    /**
     * Logs the analytics event and selects the ARROW tool.
     */
    override fun onRefresh() {
        EventBus.getDefault().post(AnalyticsEvent("ArrowOnOff"))
        onToolSelected(TelestrationTool.ARROW)
    }

    /**
     * Logs the analytics event and selects the PIN tool.
     */
    override fun onClose() {
        EventBus.getDefault().post(AnalyticsEvent("2DPinOnOff"))
        onToolSelected(TelestrationTool.PIN)
    }

    override fun onShowParticipants() {
        EventBus.getDefault().post(AnalyticsEvent("GiveHelpOnPhoto"))
        giveHelpOnPhoto()
    }

    /**
     * Confirms the hang-up for everyone, with endForAll true.
     */
    override fun onStop2() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallForAll"))
        inCallViewModel.sendUserLog(LogLevel.INFO, "user touched END_CALL_FOR_ALL to confirm hangup.")
        endCall(CallEndReason.LOCAL_HUNGUP, true)
    }

    /**
     * The same hang-up as onStart2 with an extra log. The time-out dialog and onHoldFromDialog
     * also end the call through it.
     */
    override fun onHold() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallYes"))
        Timber.d("onHangup")
        inCallViewModel.sendUserLog(LogLevel.INFO, "user touched YES to confirm hangup.")
        endCall(CallEndReason.LOCAL_HUNGUP, false)
    }

    /**
     * Minimizes the call: pauses the surface, stops camera and video, and finishes this activity
     * while the call itself keeps running. onDestroy also calls it when the call is not finished;
     * the guard then makes the second call do nothing.
     */
    override fun showControls() {
        // guards against minimizing more than once
        if (!isCameraVisible) {
            Timber.d("onMinimizeCall")
            isCameraVisible = true
            callView?.onPause()
            inCallViewModel.stopCameraAndVideo()
            finish()
        }
    }

    /**
     * Declining the hang-up only logs, and the call goes on.
     */
    override fun onRetry() {
        EventBus.getDefault()
            .post(AnalyticsEvent("EndCallNo"))
        inCallViewModel.sendUserLog(LogLevel.INFO, "user touched NO to cancel hangup.")
    }

    override fun onHideParticipants() {
        EventBus.getDefault().post(AnalyticsEvent("DocumentSharing"))
        startDocSharing()
    }

    /**
     * Logs leaving QKO select mode when the edit button is shown and on, then opens the
     * telestration tool.
     */
    private fun onKnowledgeOverlayClick(v: View) {
       inCallViewModel.docControlsStateLive.value?.let { d ->
           if (d.editQKOButtonUiState.isShown && d.editQKOButtonUiState.isOn) {
               EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_select_mode", "disabled"))
           }
       }
       onTelestrationMenuSelected(v)
    }

    /**
     * Drops the router's telestration; onAllTelestrationCleared posts it to the main thread.
     */
    private fun resetGestureRouter() {
        gestureRouter.releaseTelestration()
    }

    private fun onBackToLiveClick(view: View) {
        inCallViewModel.backToLastLiveVideo()
    }

    private fun onClearAnnotationsClick(view: View) {
        onClearAllClick(view)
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
        inCallViewModel.exitPhotoOrDocSharing()
    }

    private fun onDocPickerClick(view: View) {
        openDocumentPicker()
    }

    private fun onAudioOffClick(view: View) {
        inCallViewModel.setAudioOn(false)
    }

    override fun onOpenChat() {
        inCallViewModel.releaseBluetooth()
        // The closed menu is dropped, so a rebuilt layout asks for no menu.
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

    /**
     * Opens the image picker. Below Android 10 it first asks for storage with code 0.
     */
    override fun onFlipCamera() {
        EventBus.getDefault().post(AnalyticsEvent("GiveHelpOnPhoto"))
        launchFilePicker(this)
    }

    /**
     * Reports the cameraEnabled flag that toggleCameraEnabled flips.
     */
    override fun isMuted(): Boolean {
        return cameraEnabled
    }

    private fun onShareMenuClick(view: View) {
        onShareMenuSelected()
    }

    /**
     * Clears annotations locally through the router and in the session through the view model.
     */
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
        onMainMenuSelected()
    }

    private fun onSelfViewClick(view: View) {
        inCallViewModel.selectParticipant(inCallViewModel.localParticipantId)
    }

    /**
     * Logs entering select mode only when the edit QKO button is off, then starts QKO selection.
     */
    private fun onKnowledgeSelectClick(view: View) {
        val state = inCallViewModel.docControlsStateLive.value
        if (state != null && !state.editQKOButtonUiState.isOn) {
            EventBus.getDefault().post(AnalyticsEvent("knowledge_overlay_select_mode", "enabled"))
        }
        onQuickKnowledgeSelected()
    }

    private fun onCancelUploadClick(view: View) {
        inCallViewModel.cancelResourceUpload()
    }

    /**
     * The analytics name reflects the action about to happen: stop when recording is on, start
     * otherwise.
     */
    private fun onRecordClick(view: View) {
        EventBus.getDefault().post(
            AnalyticsEvent(
                if (inCallViewModel.isRecordingEnabled) "stop_recoding_clicked" else "start_recording_clicked"
            )
        )
        inCallViewModel.toggleRecordingRequest()
    }

    /**
     * Asks for the PDF password. Both the keyboard's Done action and the OK button retry the open
     * with the typed text. A wrong password clears the field and keeps the dialog open.
     */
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
        // it is shown. That leaves dismissal to onPasswordSubmitClick.
        builder.setPositiveButton(android.R.string.ok, null)
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
        // Kept in alertDialog so that a switch to face-to-face can dismiss it.
        alertDialog = builder.create()
        alertDialog?.let { dialog ->
            dialog.window?.setSoftInputMode(32) // SOFT_INPUT_ADJUST_PAN
            dialog.show()
            // The listener always returns true, so every editor action is consumed even when it is
            // not Done.
            text.setOnEditorActionListener { v, actionId, event ->
                onPasswordEditorAction(this, text, dialog, v, actionId, event)
                true
            }
            // BUTTON_POSITIVE
            dialog.getButton(-1).setOnClickListener { onPasswordSubmitClick(this, text, dialog, it) }
        }
    }

    /**
     * Finds the dot through the id name page<pos>, so pos has to be 0, 1 or 2.
     */
    fun setPageImage(pos: Int) {
        val view = findViewById<View>(resources.getIdentifier("page$pos", "id", packageName))
        (view as AppCompatImageView).setImageResource(R.drawable.ic_baseline_color_donut_filled)
    }

    /**
     * Picture-in-picture control: switches the camera the same way the camera button does.
     */
    override fun show() {
        Timber.d("PiP control: toggleCameraControl")
        toggleCameraControl()
    }

    private fun onParticipantListClick(view: View) {
        onParticipantMenuSelected()
    }

    /**
     * Stops the controller's projection first, then tells the view model that sharing stopped.
     */
    private fun onStopScreenShareClick(view: View) {
        getScreenSharingController()?.stopScreenSharing()
        stopSharing()
    }

    private fun onDocSharingButtonClick(view: View) {
        toggleDocSharing()
    }

    private fun refreshViewNow() {
        refreshView()
    }





    /**
     * On the first call, opens a dialog that cannot be cancelled; later calls only rewrite its
     * remaining time. Extend asks the manager for more meeting time and leave hangs up through
     * onHold. The plain waiting-alone dialog is closed first so the two are not stacked.
     */
    fun showWaitingAloneTimeOutDialog(remainingTime: Int) {
        if (alertDialog2 == null) {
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


    /**
     * The background is refreshed only when showing. In picture-in-picture the button stays hidden
     * whatever show says.
     */
    fun updateScreenCaptureButton(show: Boolean) {
        if (show) {
            val drawable = ClickUtils.getScreenCaptureBackground(this)
            drawable?.let {
                inCallBinding.onScreenScreenCaptureButton.background = it
            }
        }

        inCallBinding.onScreenScreenCaptureButton.visibility = if (isInPipModeActive() || !show) View.GONE else View.VISIBLE
    }

    /**
     * Reads the first four bytes and compares them with the PDF header marker. A missing,
     * unreadable or shorter stream counts as not a PDF.
     */
    fun isPdfUri(imageUri: Uri): Boolean {
        var magic: String? = null
        val data = ByteArray(4)

        try {
            val `is` = contentResolver.openInputStream(imageUri)
            if (`is` != null) {
                // A single read may return fewer than four bytes, and such a result is treated as
                // not a PDF.
                val n = `is`.read(data)
                `is`.close()
                if (n == 4) {
                    magic = String(data, Charsets.UTF_8)
                }
            }
        } catch (_: IOException) {
            // Error while reading file
        }
        return TextUtils.equals(magic, "%PDF")
    }



    /**
     * updateRenderLayout calls this for every dot before the current page's dot is filled, so each
     * dot first gets the unfilled icon.
     */
    fun onPageScrolled(pos: Int) {
        // Marks the page indicator view for this position.
        val paperId = "page${pos}"
        val resId = resources.getIdentifier(paperId, "id", packageName)

        findViewById<AppCompatImageView>(resId).setImageResource(R.drawable.ic_baseline_color_donut)
    }

    /**
     * Zero or a negative count hides the badge.
     */
    fun setBadgeCount(unreadCount : Int) {
        if (unreadCount > 0) {
            inCallBinding.chatBadgeText.visibility = View.VISIBLE
            inCallBinding.chatBadgeText.text = unreadCount.toString()
        } else {
            inCallBinding.chatBadgeText.visibility = View.GONE
        }
    }

    /**
     * Index 0 when there is no sharing session.
     */
    override fun getSelectedIndex(): Int {
        return getSharingSession()?.getActiveCameraIndex() ?: 0
    }


    /**
     * Controls only the upload cancel button, which follows shouldShowCancelButton.
     */
    fun setCallControlsVisible(visible: Boolean) {
        inCallBinding.uploadCancelButton.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * On API 26 and above it hides the bars and the mini view in picture-in-picture, resizes and
     * moves the screen sharing label, and rebinds face-to-face streams for the new size. Below API
     * 26 it does nothing.
     */
    fun onPictureInPictureChanged(isPipModeActive: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (barView in getBarViews()) {
                barView.visibility = if (isPipModeActive) View.GONE else View.VISIBLE
            }

            renderFrame.showPiPView = !isPipModeActive

            inCallBinding.screenSharingView.nowScreenSharingLabel.setTextSizeFromRes(
                if (isPipModeActive) R.dimen.screen_sharing_label_pip_text_size
                else R.dimen.screen_sharing_label_text_size
            )
            inCallBinding.screenSharingView.nowScreenSharingLabel.setMargins(
                top = resources.getDimensionPixelSize(
                    if (isPipModeActive) R.dimen.screen_sharing_label_pip_top_offset
                    else R.dimen.screen_sharing_label_top_offset
                )
            )

            if ((getLocalRole() == RoleType.FACE_TO_FACE)) bindParticipantStreams()
        }

    }

    /**
     * Goes through onNegativeClick, so the tag's negative action runs as well. For merge, that
     * exits the camera collision before dismissing, which is what updateCallQuality relies on.
     */
    fun dismissDialog(tag: String) {
        val dialogFragment = supportFragmentManager.findFragmentByTag(tag)
        if (dialogFragment != null) onNegativeClick(dialogFragment as HLDialogFragment)
    }

    /**
     * Safe to call repeatedly: it shows the unstable network dialog only when none exists under
     * its tag, and hides it only when one does.
     */
    fun toggleAudioPlusModeDialog(toShow: Boolean) {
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



    /**
     * True starts the debug stats; false hides the stats view by id.
     */
    override fun setAudioOn(isAudioOn: Boolean) {
        if (isAudioOn) {
            startDebugStats()
        } else {
            findViewById<View>(R.id.in_call_stats_view).visibility = View.GONE
        }
    }

    override fun onPause2() {
        inCallBinding.waitingForVideos.visibility = View.VISIBLE
    }


    /**
     * Dispatches on the dialog's tag. It ends the call for all, applies the chosen quality, closes
     * the unstable network prompt, or requests the helper role for merge. Any other tag is treated
     * as a reception request and the user is admitted. The dialog is dismissed in every case.
     */
    override fun onPositiveClick(dialogFragment: HLDialogFragment) {
        Timber.d(">>>ANDRSDK-734 onDialogPositiveClick")
        if (TextUtils.equals(dialogFragment.tag, REMOVE_ALL_PARTICIPANT)) {
            endCall(CallEndReason.LOCAL_HUNGUP, true)
        } else if (TextUtils.equals(dialogFragment.tag, CALL_QUALITY_SELECTION_DIALOG_TAG)) {
            val hlCallStatus = dialogFragment.quality
            HLGssVideoManager.setCallQuality(hlCallStatus)
        } else if (TextUtils.equals(dialogFragment.tag, UNSTABLE_NETWORK_DIALOG_TAG)) {
            inCallViewModel.showAudioPlusPrompt.value = false
        } else if (dialogFragment.tag.equals("merge", ignoreCase = false)) {
            inCallViewModel.requestHelperRole()
        } else {
            // This branch expects a reception request dialog that carries a user id.
            val userId = dialogFragment.userId
            HLGssVideoManager.allowReceptionUser(userId!!)
        }
        dialogFragment.dismiss()
    }


    /**
     * Switches the local role to face-to-face through the view model.
     */
    override fun onMuteClicked() {
        inCallViewModel.switchToFaceToFaceRole()
    }

    override fun onEndCall() {
        // Before launching screen sharing, check whether the screen is already being shared.
        if (inCallViewModel.screenSharingActiveLive.value == true) {
            showToast(R.string.already_sharing_your_screen)
        } else {
            EventBus.getDefault().post(AnalyticsEvent("Share Screen"))
            getScreenSharingController()?.let {
                // The result comes back through the launcher to onScreenShareResult.
                activityResultLauncher.launch(it.intent)
            }
        }
    }

    /**
     * Nothing changes while the session's photo mode is FREEZE. Otherwise true shows the loading
     * overlay and false hides it at once.
     */
    fun setPhotoLoading(loading: Boolean) {
        if (HLGssVideoManager.getGssSessionState().photoMode == PhotoMode.PHOTO_MODE_FREEZE) return
        if (loading) {
            inCallBinding.waitingForVideoText.setText(R.string.loading_photo)
            ClickUtils.showOverlay(waitingForVideosLayout, 195)
        } else ClickUtils.hideOverlay(waitingForVideosLayout, 0L, 195)
    }

    /**
     * Shows the camera button as on or off.
     */
    fun onVideoStateChanged(isVideoOn: Boolean) {
        inCallBinding.cameraToggleButton.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                if (isVideoOn) R.drawable.hltheme_ic_camera_front_on else R.drawable.hltheme_ic_camera_front_off
            )
        )
    }

    /**
     * Bounds the position to 0..2, one per page dot, then clamps it to the participant count.
     * Example: position 5 becomes 2; with 6 participants, 2*4+1 = 9 > 6 brings it back to 1.
     */
    fun onPageChanged(position: Int) {
        pageIndex = Math.max(Math.min(position, 3 - 1), 0)
        clampPageIndex()
        updateRenderLayout()
    }

    /**
     * Switches to the telestration tool, sets the prompt flag and marks the tool image selected.
     */
    fun onTelestrationMenuSelected(view: View?) {
        Timber.d("onTelestrationMenuSelected")
        inCallViewModel.setTool(TelestrationMode.TELESTRATION_TOOL)
        inCallViewModel.setUiPromptFlag()
        inCallBinding.annotationToolImage.isSelected = true
    }

    /**
     * Skipped while finishing. dismissIfShown closes any dialog already shown under the same tag
     * first.
     */
    fun showDialog(title: Int, msg: Int, tag: String, dismissIfShown: Boolean = false) {
        if (!isFinishing) {
            val dialogFragment = HLDialogFragment.newAlert(title, msg)
            showDialog(dialogFragment, tag, dismissIfShown)
        }
    }

    /**
     * Skipped while finishing; OK only closes the dialog.
     */
    fun showAlertDialog(title: String, msg: String) {
        if (!isFinishing) {
            MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .create()
                .show()
        }
    }

    /**
     * Records whether the router allows transformations. In navigation mode it first loads the
     * current PDF page for markup, zero-based page plus one, so the new tool draws on it.
     */
    fun onToolSelected(tool: TelestrationTool) {
        gestureEnabled = gestureRouter.isTransformationEnabled()
        if (HLGssVideoManager.inNavigationMode())
            loadDocumentPage(inCallBinding.pdfView.currentPage + 1)
        inCallViewModel.setTelestrationTool(tool)
    }

    /**
     * Applies the role and refreshes the AR label.
     */
    fun onRoleChanged(roleType: RoleType) {
        applyRoleType(roleType)
        clearAllGestures()
    }

    /**
     * String variant of the alert, also skipped while finishing.
     */
    fun showDialog(title: String, msg: String, tag: String) {
        if (!isFinishing) {
            val dialogFragment = HLDialogFragment.newAlertString(title, msg)
            showDialog(dialogFragment, tag)
        }
    }

    /**
     * Every role except helper closes a pending merge dialog. Face-to-face also ends gestures,
     * hides photo loading, resets the photo matrix and closes the participant and password
     * dialogs. The preview, layout, surface and default tool then follow the role.
     */
    fun applyRoleType(newRoleType: RoleType) {
        if (newRoleType != RoleType.HELPER) {
            val dialog = supportFragmentManager.findFragmentByTag("merge") as HLDialogFragment?
            dialog?.dismiss()
        }

        // Stores the manager's current role, which may already differ from newRoleType.
        this.localRoleType = HLGssVideoManager.localRoleType.value
        if (newRoleType == RoleType.FACE_TO_FACE) {
            gestureRouter.applyAndFinish()
            setPhotoLoading(false)
            HLGssVideoManager.resetPhotoTransformMatrix(false)
            participantDialog?.dismiss()
            alertDialog?.dismiss()
        }
        inCallBinding.videoSourcePreview.visibility = if (newRoleType == RoleType.SOURCE_PREVIEW) {
            View.VISIBLE
        } else {
            View.GONE
        }

        updateRenderLayout()
        refreshRenderSurface()
        // The default tool follows the manager's role, not the argument.
        HLGssVideoManager.localRoleType.value?.let { applyDefaultTool(it) }
    }


    // pick the initial pen color for the local role, only once
    fun applyDefaultTool(role: RoleType) {
        // Roles without telestration are skipped and do not use up the latch, so the first drawing
        // role still gets its color.
        if (!defaultToolApplied && role != RoleType.FACE_TO_FACE && role != RoleType.SOURCE_PREVIEW) {
            when (role) {
                RoleType.HELPER -> gestureRouter.setToolAndColor(TelestrationTool.PEN, ColorOption.YELLOW)
                RoleType.RECEIVER -> gestureRouter.setToolAndColor(TelestrationTool.PEN, ColorOption.RED)
                RoleType.OBSERVER -> gestureRouter.setToolAndColor(TelestrationTool.PEN, ColorOption.BLUE)
                else -> {}
            }
            // Set for any drawing role, including roles that have no color case above.
            defaultToolApplied = true
        }
    }

    /**
     * OFF runs the exit path with the mode being left. A start from OFF announces sharing to
     * anyone but the presenter. Navigation mode suspends gestures and, for a presenter starting
     * fresh, uploads page 1. Markup mode enables markup when allowed and prompts when a page
     * exists. docSharingMode is written last, so every check sees the previous mode.
     */
    fun setDocSharingMode(newMode: DocSharingMode) {
        if (newMode == DocSharingMode.DOC_SHARING_OFF) {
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
                    // The upload runs only while the session reports page 0.
                    if (HLGssVideoManager.gssSessionState.docSharingCurrentPage == 0) {
                        try {
                            // Page 1 is rendered with currentOverlayId as the password, the same
                            // value the password dialog stores.
                            val bitmap = MediaUtils.getInstance().renderPdfPage(
                                1, this, pdfiumCore, inCallViewModel.localUri, inCallViewModel.currentOverlayId
                            )
                            inCallViewModel.uploadDocumentPage(1, bitmap)
                        } catch (e: IllegalStateException) {
                            Timber.e(e, "couldn't open file")
                            HLGssVideoManager.documentExit()
                        }
                    }
                }
            } else if (newMode == DocSharingMode.MARKUP_MODE) {

                // gestureEnabled holds the router's transformation flag as recorded at the last
                // tool selection.
                if (gestureEnabled) {
                    gestureRouter.enableMarkup()
                }

                // if this is already a doc sharing page, show the prompt to draw on it.
                if (HLGssVideoManager.hasCurrentDocSharingPage()) {
                    showMarkupPrompt()
                }
            }

            // Refreshes the doc controls and AR label after any non-OFF change.
            clearAllGestures()
        }

        docSharingMode = newMode
    }


    override fun setSelectedIndex(position: Int) {
        getSharingSession()?.setSelectedIndex(position)
    }

    /**
     * Below Android 10 storage permission comes first, requested with code 0, whose grant calls
     * this method again. From Android 10 the picker opens at once with code 100, started from the
     * activity passed in.
     */
    fun launchFilePicker(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionsUtil.checkStoragePermissions(this)) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0
            )
        } else {
            activity.startActivityForResult(createImagePickerIntent(), 100)
        }
    }

    /**
     * Does nothing when no DialogFragment has that tag.
     */
    fun dismissDialogByTag(tag: String) {
        (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismiss()
    }

    /**
     * Stops drawing, leaves the session with the given reason, stops the in-call service and
     * finishes. endForAll is passed to the manager to end the call for everyone.
     */
    fun endCall(
        reason: CallEndReason, endForAll: Boolean
    ) {
        Timber.d("endCall")

        callView?.onPause()
        callView = null

        HLGssVideoManager.leaveVideoSessionFromInCallActivity(reason, endForAll)
        stopService(Intent(this, HLClient.inCallService))
        finish()
    }

    /**
     * Refreshes the surface and syncs the tool. A banner is shown only when the mode left was not
     * DOC_SHARING_OFF; a null mode counts as on.
     */
    fun onDocSharingExited(oldDocSharingMode: DocSharingMode?) {

        refreshRenderSurface()

        if (oldDocSharingMode != DocSharingMode.DOC_SHARING_OFF) {
            val messageText = resources.getString(R.string.exitDocShare)
            inCallNotificationManager.showMessage(messageText, NotificationColorType.INFO)
        }

        syncGestureTool()
    }

    /**
     * OFF runs the exit path with the mode being left, which the view model still holds at that
     * point. Freeze and GHOP refresh the surface and drop the waiting overlay. The new mode is
     * stored last.
     */
    fun setPhotoMode(photoMode: PhotoMode) {
        when (photoMode) {
            PhotoMode.PHOTO_MODE_OFF -> {
                onPhotoModeExited(inCallViewModel.photoMode)
            }

            PhotoMode.PHOTO_MODE_FREEZE, PhotoMode.PHOTO_MODE_GHOP -> {
                refreshRenderSurface()
                onFirstFrameReady(FirstFrameReadyEvent())
            }

            else -> {}
        }
        inCallViewModel.photoMode = photoMode
    }

    /**
     * Freeze exit tells helpers and observers; GHOP exit tells helpers, receivers and observers.
     * Every exit then hides the loading overlay, applies the router's lock and refreshes the
     * surface.
     */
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

                    null -> {
                        Timber.e("Error finding button")
                    }

                    else -> {}
                }
            }

            else -> {}
        }
        setPhotoLoading(false)
        gestureRouter.applyLock()
        refreshRenderSurface()
    }

    /**
     * Shows or hides the chat, erase and undo buttons, updates the tool and QKO buttons, and sets
     * the overlay container's pointer selection.
     */
    fun updateActionBar(actionBarUiState: SecondaryActionBarUiState) {
        inCallBinding.chatButtonLayout.isVisible = actionBarUiState.chatButtonUiState.isVisible
        inCallBinding.annotationEraseButton.isVisible = actionBarUiState.eraseButtonUiState.isVisible
        inCallBinding.annotationUndoButton.isVisible = actionBarUiState.undoButtonUiState.isVisible
        updateActionBarUi(actionBarUiState)

        // update edit qko button selected state
        inCallBinding.qkoSelectContainer.qkoPointerSelected = actionBarUiState.editQKOButtonUiState.isOn
    }

    /**
     * Returns the router's primary transform lock as the overlay color.
     */
    override fun getOverlay(): ColorOption = gestureRouter.getPrimaryTransformLock()

    /**
     * Logs the analytics event and sets the chosen quality in the manager.
     */
    override fun onCallQualityChanged(callQuality: HLCallQuality.Status) {
        EventBus.getDefault().post(AnalyticsEvent("CallQuality"))
        HLGssVideoManager.setCallQuality(callQuality)
    }

    /**
     * Logs the color's analytics name and makes it the telestration color.
     */
    override fun showPanel(color: ColorOption) {
        EventBus.getDefault().post(AnalyticsEvent(color.analyticsName))
        inCallViewModel.setTelestrationColor(color)
    }

    /**
     * Tools without their own blank icon use the arrow icon.
     */
    @get:DrawableRes
    val TelestrationTool.blankIcon: Int
        get() = when (this) {
            TelestrationTool.PIN -> R.drawable.hltheme_ic_telestration_2d_pin_blank
            TelestrationTool.PEN -> R.drawable.hltheme_ic_telestration_pen_blank
            TelestrationTool.ARROW -> R.drawable.hltheme_ic_telestration_arrow_blank
            else -> R.drawable.hltheme_ic_telestration_arrow_blank
        }

    /**
     * Loads the cached document into the PDF view at defaultPage, counted from 0, with the stored
     * password. With enterDoc the page count is reported as a new document; page changes are
     * always reported counting from 1. Nothing loads once the activity is finishing or destroyed.
     */
    fun loadDocument(enterDoc: Boolean = true, defaultPage: Int = 0) {
        if (!isDestroyed && !isFinishing) {
            inCallBinding.pdfView.fromUri(inCallViewModel.localUri).scrollHandle(null).defaultPage(defaultPage)
                .password(inCallViewModel.currentOverlayId)
                .onLoad { pageCount ->
                    if (enterDoc) {
                        inCallViewModel.onDocumentLoaded(pageCount)
                    }
                }
                .onPageChange { page, pageCount -> inCallViewModel.onPageChanged(page + 1, pageCount) }
                .spacing(4)
                .load()
        }
    }


    /**
     * The two removal dialogs do nothing, and the unstable network dialog drops the quality to
     * 720p and hides the prompt. Merge exits the camera collision, and any other tag denies a
     * reception request. The dialog is always dismissed.
     */
    override fun onNegativeClick(dialogFragment: HLDialogFragment) {
        Timber.d(">>>ANDRSDK-734 onDialogNegativeClick")
        when {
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
        dialogFragment.dismiss()
    }

    /**
     * Torch control: toggles only when the torch state differs from the requested one. With no
     * session, null differs from either value, so it toggles.
     */
    override fun setVideoOn(checked: Boolean) {
        EventBus.getDefault().post(AnalyticsEvent("Torch"))
        if (getSharingSession()?.isTorched != checked) {
            onFlashlightSelected()
        }
    }

    /**
     * Without permission it asks with code 6, whose grant replays this tap. When the view model
     * reports the microphone as muted, it shows the disconnect_other_calls toast instead of
     * toggling.
     */
    fun onMicOnOffClick(v: View?) {
        EventBus.getDefault().post(AnalyticsEvent("MicOnOff"))
        if (!PermissionsUtil.checkMicrophonePermission(this)) {
            requestMicrophonePermission()
        } else if (inCallViewModel.isMicMuted) {
            showToast(R.string.disconnect_other_calls, appNameRepository.appName)
        } else {
            inCallViewModel.toggleMicrophone()
        }
    }

    /**
     * Closes the share menu and makes the chosen participant the receiver. The cast requires the
     * share dialog to be present.
     */
    override fun onParticipantSelected(stateParticipant: StateParticipant) {
        val fragment = supportFragmentManager.findFragmentByTag("share") as DialogFragment
        fragment.dismiss()
        inCallViewModel.switchToReceiverRole(stateParticipant.participantId)
    }

    /**
     * Tests the password by opening and closing the document with Pdfium; true means it opened.
     * Only IOException is caught, and callers treat false as a wrong or missing password.
     */
    private fun tryOpenPdf(uri: Uri?, userInput: String?): Boolean {
        return try {
            // A null uri or descriptor throws NullPointerException, which this method does not
            // catch.
            val fd = Objects.requireNonNull(contentResolver.openFileDescriptor(Objects.requireNonNull(uri), "r"))
            // use closes the descriptor even when opening the document throws.
            fd.use { pdfiumCore.closeDocument(pdfiumCore.newDocument(it, userInput)) }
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
            // Works on a cached copy of the picked file; a copy that fails as null lands in the
            // catch below.
            inCallViewModel.localUri = data.copyToCache(this)
            if (!isPdfUri(inCallViewModel.localUri!!)) {
                showToast(R.string.INVALID_FILE_TYPE)
            } else {
                // A failed first open asks for the password. The password handlers below
                // retry with the typed text stored in currentOverlayId.
                if (!tryOpenPdf(inCallViewModel.localUri, inCallViewModel.currentOverlayId)) showDocumentPasswordDialog(
                ) else observeDocumentExit()
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            showToast(R.string.ERROR_LOADING_RESOURCE)
        }
    }

    /**
     * Clean up, then load the bitmap from the photo uri (SVG or raster image),
     * correct its orientation and share it.
     *
     * @param data          uri of the photo or QKO
     * @param shareMode Object type that is being shared
     */
    private fun loadSharedPhoto(data: Uri?, shareMode: ShareMode) {
        // clean up
        inCallViewModel.exitPhotoOrDocSharing()
        // Ends as null on any handled failure, and sharePhoto then reports the image-not-found
        // dialog.
        var bitmap: Bitmap?
        try {
            // if the QKO
            if (shareMode == ShareMode.LibraryPhoto || shareMode == ShareMode.QuickKnowledge) {
                // Library and QuickKnowledge shares use the given URI. Camera captures keep the
                // photoUri stored by createPhotoUri.
                photoUri = data ?: throw NullPointerException("Data is null, but shouldn't be")
            }

            // SVGs are rasterized directly. Other images are decoded, then turned upright.
            if (ExtensionConstants.isImageSVGMimeType(
                    ExtensionUtils.getImageMimeType(this, photoUri)
                )
            ) {
                bitmap = MediaUtils.getInstance().svgUriToBitmap(this, photoUri)
            } else {
                bitmap = BitmapLoader.loadBitmap(this, photoUri)
                val result = BitmapLoader.readOrientation(bitmap, this, photoUri)
                // The orientation found by readOrientation turns the photo upright before it is
                // shared.
                bitmap = BitmapLoader.applyOrientation(result.bitmap, result.orientation, false, false)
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
        sharePhoto(bitmap, shareMode)
    }

    /**
     * Creates a file provider URI for the given photo file and stores it as the current photo URI.
     *
     * @param file the photo file
     * @return an URI to the photo file
     */
    fun createPhotoUri(file: File): Uri {
        // The authority is the package name followed by .hl.fileprovider, which must match a
        // provider declared for the app, or getUriForFile throws.
        photoUri = FileProvider.getUriForFile(this, "$packageName.hl.fileprovider", file)
        return photoUri
    }

    /**
     * Sync the action bar UI state to the UI
     *
     * @param actionBarUiState the action bar UI state we're syncing to the UI
     */
    fun updateActionBarUi(actionBarUiState: SecondaryActionBarUiState) {
        // The tool icon falls back to PEN and the tint to white when the state has none.
        inCallBinding.quickKnowledgeButton.visibility = if (actionBarUiState.qKOButtonUiState.isShown) View.VISIBLE else View.GONE
        inCallBinding.editQuickKnowledgeButton.visibility = if (actionBarUiState.editQKOButtonUiState.isShown) View.VISIBLE else View.GONE
        inCallBinding.editQuickKnowledgeButton.isSelected = actionBarUiState.editQKOButtonUiState.isOn
        inCallBinding.telestrationMenuContainer.visibility =
            if (actionBarUiState.annotationButtonUiState.isShown) View.VISIBLE else View.GONE

        inCallBinding.telestrationSelectedBackground.isSelected = actionBarUiState.annotationButtonUiState.isOn

        // Update tool icon to reflect current tool
        inCallBinding.annotationToolImage.isSelected = actionBarUiState.annotationButtonUiState.isOn
        val toolIcon = ContextCompat.getDrawable(this, (actionBarUiState.annotationTool ?: TelestrationTool.PEN).blankIcon)
        inCallBinding.annotationToolImage.setImageDrawable(toolIcon)

        // Update tint color to reflect current color
        inCallBinding.telestrationSelectedBackground.imageTintList = ColorStateList.valueOf(Color.parseColor(
            actionBarUiState.annotationColor?.colorHex ?: "#ffffff",
        ))
    }


    /**
     * With dismissIfShown, an existing dialog under the tag is closed first.
     */
    fun showDialog(dialogFragment: HLDialogFragment, tag: String, dismissIfShown: Boolean = false) {
        if (dismissIfShown) {
            dismissDialogByTag(tag)
        }
        val fm = supportFragmentManager
        dialogFragment.show(fm, tag)
    }

    /**
     * Cancels the previous toast even while finishing, and formats with subString when one is
     * given.
     */
    fun showToast(msg: Int, subString: String? = null) {
        toast?.cancel()

        if (!isFinishing) {
            val sb: CharSequence = subString?.let { getString(msg, it) } ?: getString(msg)
            toast = Toast.makeText(this, sb, Toast.LENGTH_LONG).also {
                it.show()
            }
        }

    }

    /**
     * A bitmap is uploaded as a resource with the given mode. Null leaves photo mode and shows the
     * image-not-found dialog.
     */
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

    /**
     * Lays out the audio plus panel: the document button for non-receivers, the photo button pairs
     * by selected source, the switch and label by showControls and showTitle, the start video
     * button, and the status text by mode. The sharing buttons are hidden in picture-in-picture.
     */
    fun updateAudioPlusControls(stateMachine: AudioPlusState) {
        Timber.d(">>>>showAudioPlusSourceSelectionDialog changed: %s", stateMachine)

        val canShareContent = !isInPipModeActive() && HLGssVideoManager.localRoleType.value != RoleType.RECEIVER
        inCallBinding.chooseDocumentButton.visibility = if (canShareContent) View.VISIBLE else View.GONE

        // One button of each solid/stroke pair is shown, and the selected action is the solid one.
        if (stateMachine.isTakePhotoSelected) {
            inCallBinding.choosePhotoSolidButton.visibility = View.GONE
            inCallBinding.choosePhotoStrokeButton.visibility = if (!isInPipModeActive()) View.VISIBLE else View.GONE
            inCallBinding.takePhotoSolidButton.visibility = if (!isInPipModeActive()) View.VISIBLE else View.GONE
            inCallBinding.takePhotoStrokeButton.visibility = View.GONE
        } else {
            inCallBinding.choosePhotoSolidButton.visibility = if (!isInPipModeActive()) View.VISIBLE else View.GONE
            inCallBinding.choosePhotoStrokeButton.visibility = View.GONE
            inCallBinding.takePhotoSolidButton.visibility = View.GONE
            inCallBinding.takePhotoStrokeButton.visibility = if (!isInPipModeActive()) View.VISIBLE else View.GONE
        }

        if (stateMachine.showControls) {
            // show audio plus controls
            inCallBinding.audioPlusSwitch.visibility = View.VISIBLE
            inCallBinding.audioPlusModeLabel.visibility = View.VISIBLE

            // A clickable label is drawn at half opacity.
            if (stateMachine.labelClickable) {
                inCallBinding.audioPlusModeLabel.alpha = 0.5f
                inCallBinding.audioPlusModeLabel.setOnClickListener { view -> onAudioPlusClick(view) }
            } else {
                inCallBinding.audioPlusModeLabel.alpha = 1f
                inCallBinding.audioPlusModeLabel.setOnClickListener(null)
            }
            // Touches are always consumed; they only act while the label is clickable
            inCallBinding.audioPlusModeLabel.setOnTouchListener { v, _ ->
                if (stateMachine.labelClickable) {
                    v.performClick()
                    inCallViewModel.onAudioPlusLabelTouched()
                }
                true
            }
        } else {
            // INVISIBLE keeps the switch's space, so the surrounding layout does not move.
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
        inCallBinding.startVideoButton.visibility = if (showStartVideo) View.VISIBLE else View.GONE

        // set label
        val label = inCallBinding.sourceSelectionText
        // The helper texts use the receiver name; a null name falls back to the camera-disabled
        // text.
        val receiverName = inCallViewModel.receiverName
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
                // For AUDIO_PLUS_ON_HELPER, the label text is parsed as HTML.
                val labelText = if (inCallViewModel.receiverName != null) {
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

    /**
     * AUDIO_PLUS drops the waiting overlay, closes any merge dialog through its negative path and
     * labels the retry button for video. Any other status hides the prompt and labels the button
     * for returning to audio plus.
     */
    fun updateCallQuality(callQuality: HLCallQuality) {
        Timber.d("ANDRSDK-1111 callQuality changed: %s", callQuality.status)

        if (callQuality.status == HLCallQuality.Status.AUDIO_PLUS) {
            // simulate first frame ready event
            onFirstFrameReady(FirstFrameReadyEvent())
            dismissDialog("merge")
            inCallBinding.btnMergeCallRetry.setText(R.string.retry_video_connection)
        } else {
            inCallViewModel.showAudioPlusPrompt.value = false
            inCallBinding.btnMergeCallRetry.setText(R.string.return_to_audio_plus)

        }
    }

    /**
     * Builds the banner text from the resource kind, or from the sender's name while downloading.
     * It opens a permanent banner when a transfer starts at progress 0 and updates the bar on
     * every change, marking it done when no longer transmitting.
     */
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

        // If several participants match, the last one wins; no match leaves the name empty.
        for (p in HLGssVideoManager.participants) {
            if (TextUtils.equals(p.userId.toString(), gssResourceTransmissionState.senderId)) {
                senderName = p.name
            }
        }
        val message = if (gssResourceTransmissionState.status == ProgressEntry.UploadStatus.DOWNLOADING) {
            getString(R.string.RECEIVING_PHOTO, senderName)
        } else {
            title
        }
        if (gssResourceTransmissionState.isTransmitting) {
            // no progress yet
            if (gssResourceTransmissionState.progress == 0) {
                // Shown only at progress 0, so each transfer opens one banner and later updates
                // only move its bar.
                inCallNotificationManager.showMessage(
                    message,
                    NotificationColorType.INFO,
                    NotificationDismissType.PERMANENT,
                    NotificationKillEvent.TRANSMITTING_PHOTO_OR_DOCUMENT,
                )
            }
        }

        inCallNotificationManager.updateProgress(
            gssResourceTransmissionState.progress,
            !gssResourceTransmissionState.isTransmitting
        )
    }

    /**
     * Most on-screen controls are hidden in picture-in-picture, while the PDF view and mode
     * buttons follow the state alone. The PDF view becomes INVISIBLE rather than GONE, keeping its
     * size.
     */
    fun updateOnScreenUi(inCallOnScreenUiState: InCallOnScreenUiState) {
        inCallBinding.shareCameraButton.visibility =
            if (!isInPipModeActive() && inCallOnScreenUiState.isShareMyCameraShown) View.VISIBLE else View.GONE
        inCallBinding.docSharingControls.visibility =
            if (!isInPipModeActive() && inCallOnScreenUiState.docSharingControls.isShown) View.VISIBLE else View.GONE
        inCallBinding.recordView.visibility =
            if (!isInPipModeActive() && inCallOnScreenUiState.recButtonState.isShown) View.VISIBLE else View.GONE
        inCallBinding.clearSharedContentButtonHolder.visibility =
            if (!isInPipModeActive() && inCallOnScreenUiState.isClearSharedContentButtonShown) View.VISIBLE else View.GONE
        inCallBinding.callQualityButtonContainer.visibility =
            if (!isInPipModeActive() && inCallOnScreenUiState.isOnScreenCallQualityButtonShown) View.VISIBLE else View.GONE
        inCallBinding.pdfView.visibility =
            if (inCallOnScreenUiState.docSharingControls.isPdfViewShown) View.VISIBLE else View.INVISIBLE
        inCallBinding.navigationModeButton.visibility =
            if (inCallOnScreenUiState.docSharingControls.isNavigationModeButtonShown) View.VISIBLE else View.GONE
        inCallBinding.markupModeButton.visibility =
            if (inCallOnScreenUiState.docSharingControls.isMarkupModeButtonShown) View.VISIBLE else View.GONE
        inCallBinding.docSharingPageNumber.text = inCallOnScreenUiState.docSharingControls.docSharingPageNumberText

        // Every state emission with the menu flag rebuilds the telestration toolbar.
        if (inCallOnScreenUiState.isTelestrationMenuShown) {
            setupTelestrationView()
        }

        inCallBinding.recordView.isEnabled = inCallOnScreenUiState.recButtonState.isEnabled
        inCallBinding.recordView.isSelected = inCallOnScreenUiState.recButtonState.isOn
        inCallBinding.backToLiveVideoButton.visibility =
            if (!isInPipModeActive() && inCallOnScreenUiState.isBackToLiveVideoShown) View.VISIBLE else View.GONE
    }

    /**
     * The parameters come camera first, but the manager is called with the microphone first.
     */
    fun onPermissionsChanged(camPermissions: Boolean, micPermissions: Boolean) {
        HLGssVideoManager.onMicOrCamPermissionsChanged(micPermissions, camPermissions)
        inCallViewModel.cameraPermissionGranted = camPermissions
        inCallViewModel.micPermissionGranted = micPermissions
    }

    /**
     * Sets the visibility of the six primary buttons and their active tints, then refreshes the
     * mic icon, the camera icon and whether picture-in-picture is allowed.
     */
    fun updateActionBar(actionBarUiState: PrimaryActionBarUiState) {
        inCallBinding.mainMenuButton.visibility =
            if (actionBarUiState.mainButtonUiState.isVisible) View.VISIBLE else View.GONE
        inCallBinding.shareButtonLayout.visibility =
            if (actionBarUiState.shareButtonUiState.isVisible) View.VISIBLE else View.GONE
        inCallBinding.mergeButtonLayout.visibility =
            if (actionBarUiState.mergeButtonUiState.isVisible) View.VISIBLE else View.GONE
        inCallBinding.participantsMenuButton.visibility =
            if (actionBarUiState.participantButtonUiState.isVisible) View.VISIBLE else View.GONE
        inCallBinding.cameraToggleButton.visibility =
            if (actionBarUiState.cameraButtonUiState.isVisible) View.VISIBLE else View.GONE
        inCallBinding.micButton.visibility =
            if (actionBarUiState.microphoneButtonUiState.isVisible) View.VISIBLE else View.GONE

        // An active share button gets the surface-color background with a dark gray icon; an
        // inactive one gets the accent background with a surface-color icon.
        inCallBinding.shareImage.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                this,
                when (actionBarUiState.shareButtonUiState.isActive) {
                    true -> R.color.colorOnSurface
                    false -> R.color.inCallAccentColor
                }
            )
        )
        // The merge button uses fixed white or dark gray backgrounds.
        inCallBinding.mergeImage.backgroundTintList = ColorStateList.valueOf(
            when (actionBarUiState.mergeButtonUiState.isActive) {
                true -> 0xFFFFFFFF.toInt()
                false -> 0xFF444444.toInt()
            }
        )
        inCallBinding.shareImage.setColorFilter(
            when (actionBarUiState.shareButtonUiState.isActive) {
                true -> Color.DKGRAY
                else -> ContextCompat.getColor(this, R.color.colorOnSurface)
            }
        )
        inCallBinding.mergeImage.setColorFilter(
            when (actionBarUiState.mergeButtonUiState.isActive) {
                true -> Color.DKGRAY
                else -> ContextCompat.getColor(this, R.color.colorOnSurface)
            }
        )

        updateMicIcon()
        onVideoStateChanged(actionBarUiState.cameraButtonUiState.isActive)
        pipController.setPipEnabled(actionBarUiState.cameraButtonUiState.isVisible)
    }

    /**
     * Shows the freeze and camera swap buttons outside picture-in-picture and colors freeze white
     * with a dark icon while it is active.
     */
    fun updateOnScreenButtons(it: OnScreenUiState) {
        inCallBinding.onScreenFreezeButton.visibility =
            if (!isInPipModeActive() && it.freezeButtonState.isVisible) View.VISIBLE else View.GONE
        inCallBinding.onScreenCameraSwapButton.visibility =
            if (!isInPipModeActive() && it.cameraSwapButtonState.isVisible) View.VISIBLE else View.GONE
        updateScreenCaptureButton(it.screenCaptureButtonState.isVisible)

        inCallBinding.onScreenFreezeButton.backgroundTintList = ColorStateList.valueOf(
            when (it.freezeButtonState.isActive) {
                true -> 0xFFFFFFFF.toInt()
                false -> 0xFF444444.toInt()
            }
        )

        inCallBinding.onScreenFreezeButton.setColorFilter(
            when (it.freezeButtonState.isActive) {
                true -> Color.DKGRAY
                else -> Color.WHITE
            }
        )
    }

    /**
     * Only the first call registers, per the guard flag.
     */
    fun registerEventBus() {
        if (!eventBusRegistered) {
            EventBus.getDefault().register(this)
            eventBusRegistered = true
        }
    }

    /**
     * Requests RECORD_AUDIO with code 6 only when it is missing.
     */
    fun requestMicrophonePermission() {
        if (!PermissionsUtil.checkMicrophonePermission(this)) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO), 6
            )
        }
    }


    /**
     * Passes the gesture router's current tool to the view model when its state differs from [gestureEnabled].
     */
    fun syncGestureTool() {
        // Example: gestureEnabled true against a router reporting false means they differ, so the
        // router's tool is sent to the view model.
        if (gestureEnabled != gestureRouter.isNotFaceToFace()) {
            inCallViewModel.setTool(gestureRouter.getTool())
        }
    }

    /**
     * Below API 29 it asks for storage with code 1, whose grant reopens the picker. Otherwise it
     * asks for a PDF through GET_CONTENT with code 101.
     */
    fun openDocumentPicker() {
        if (Build.VERSION.SDK_INT < 29 && !PermissionsUtil.checkStoragePermissions(this)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "application/pdf")
            startActivityForResult(intent, 101)
        }
    }

    /**
     * Binds every button of the current binding. It must run again after each re-inflation, as
     * onConfigurationChanged does. Several buttons share a handler, such as both buttons of each
     * photo pair and the three page dots.
     */
    fun setClickListeners() {
        inCallBinding.docShareBarButton.setOnClickListener { v: View -> onDocShareBarClick(this, v) }
        inCallBinding.clearAllButton.setOnClickListener { v: View -> onClearAllClick(v) }
        inCallBinding.pageControlButton.setOnClickListener { v: View -> onPageControlsClick(v) }
        inCallBinding.pageControlTapButton.setOnClickListener { v: View -> onPageControlsClick(v) }
        inCallBinding.gestureButton.setOnClickListener { v: View -> onTelestrationMenuSelected(v) }
        inCallBinding.docButton.setOnClickListener { v: View -> onDocSharingClick(v) }
        inCallBinding.overlayButton.setOnClickListener { v: View -> onKnowledgeSelectClick(v) }
        inCallBinding.hangupMenuButton.setOnClickListener { v: View -> showEndCallDialog() }
        inCallBinding.cameraToggleButton.setOnClickListener { v: View -> onCameraClick(v) }
        inCallBinding.recordButton.setOnClickListener { v: View -> onRecordClick(v) }
        inCallBinding.participantsMenuButton.setOnClickListener { v: View -> onParticipantListClick(v) }
        inCallBinding.redrawButton.setOnClickListener { v: View -> refreshViewNow() }
        inCallBinding.knowledgeOverlayButton.setOnClickListener { v: View -> onKnowledgeOverlayClick(v) }
        inCallBinding.toggleUiButton.setOnClickListener { v: View -> onCallMenuClick(v) }
        inCallBinding.resetButton.setOnClickListener { v: View -> onBackToLiveClick(v) }
        inCallBinding.minimizeButton.setOnClickListener { v: View -> showControls() }
        inCallBinding.flagButton.setOnClickListener { v: View -> onAudioPlusClick(v) }
        inCallBinding.secondaryPageControlButton.setOnClickListener { v: View -> onPageControlsClick(v) }
        inCallBinding.secondaryGestureButton.setOnClickListener { v: View -> onTelestrationMenuSelected(v) }
        inCallBinding.secondaryDocButton.setOnClickListener { v: View -> onDocSharingButtonClick(v) }
        inCallBinding.screenSharingView.stopScreenSharingButton.setOnClickListener { v: View ->
            onStopScreenShareClick(v)
        }
        inCallBinding.secondaryRecordButton.setOnClickListener { v: View -> onRecordClick(v) }
        inCallBinding.videoSourcePreview.getMoreShareOptions().setOnClickListener { view: View ->
            onShareMenuClick(
                view,
            )
        }
        inCallBinding.videoSourcePreview.getShareMyCameraButton().setOnClickListener { v: View ->
            onSelfViewClick(v)
        }
        inCallBinding.secondaryOverlayButton.setOnClickListener { v: View -> onKnowledgeSelectClick(v) }
        inCallBinding.micButton.setOnClickListener { v: View -> onMicClick(v) }
        inCallBinding.chatButtonLayout.setOnClickListener { v: View -> onOpenChatClick(this, v) }
        inCallBinding.shareButtonLayout.setOnClickListener { v: View -> onShareMenuClick(v) }
        inCallBinding.mainMenuButton.setOnClickListener { v: View -> onCallMenuClick(v) }
        inCallBinding.onScreenFreezeButton.setOnClickListener { v: View -> onFreezeClick(this, v) }
        inCallBinding.onScreenScreenCaptureButton.setOnClickListener { v: View -> onScreenCaptureSelected() }
        inCallBinding.onScreenCameraSwapButton.setOnClickListener { v: View -> onCameraClick(v) }
        inCallBinding.annotationEraseButton.setOnClickListener { v: View -> onClearAnnotationsClick(v) }
        inCallBinding.annotationUndoButton.setOnClickListener { v: View -> onPageControlsClick(v) }
        inCallBinding.clearSharedContentButton.setOnClickListener { v: View -> onStopDocSharingClick(v) }
        inCallBinding.chooseDocumentButton.setOnClickListener { v: View -> onDocPickerClick(v) }
        inCallBinding.choosePhotoSolidButton.setOnClickListener { v: View -> onApChoosePhoto(v) }
        inCallBinding.choosePhotoStrokeButton.setOnClickListener { v: View -> onApChoosePhoto(v) }
        inCallBinding.takePhotoSolidButton.setOnClickListener { v: View -> onApTakePhoto(v) }
        inCallBinding.takePhotoStrokeButton.setOnClickListener { v: View -> onApTakePhoto(v) }
        inCallBinding.startVideoButton.setOnClickListener { v: View -> onApStartVideo(v) }
        inCallBinding.shareCameraButton.setOnClickListener { v: View -> onLocalParticipantClick(v) }
        inCallBinding.uploadCancelButton.setOnClickListener { v: View -> onCancelUploadClick(v) }
        inCallBinding.editQuickKnowledgeButton.setOnClickListener { v: View -> onEditQuickKnowledgeSelected() }
        inCallBinding.quickKnowledgeButton.setOnClickListener { v: View -> onKnowledgeSelectClick(v) }
        inCallBinding.markupModeButton.setOnClickListener { v: View -> onEnterMarkupMode(v) }
        inCallBinding.navigationModeButton.setOnClickListener { v: View -> onEnterNavigationMode(v) }
        inCallBinding.btnMergeCallRetry.setOnClickListener { v: View -> onAudioPlusClick(v) }
        inCallBinding.backToLiveVideoButton.setOnClickListener { v: View -> onBackToLiveClick(v) }
        inCallBinding.navigateF2fLeft.setOnClickListener { v: View -> onF2FNavigationClickHandler(v) }
        inCallBinding.navigateF2fRight.setOnClickListener { v: View -> onF2FNavigationClickHandler(v) }
        inCallBinding.page0.setOnClickListener { v: View -> onF2FNavigationClickHandler(v) }
        inCallBinding.page1.setOnClickListener { v: View -> onF2FNavigationClickHandler(v) }
        inCallBinding.page2.setOnClickListener { v: View -> onF2FNavigationClickHandler(v) }
    }

    /**
     * The tag equals REMOVE_ALL_PARTICIPANT, so OK ends the call for everyone.
     */
    fun showEndCallForAllDialog() {
        val dialogFragment = HLDialogFragment.newAlertWithCancel(
            null,
            getString(R.string.end_call_for_all_message),
        )!!
        showDialog(
            dialogFragment,
            "remove_all_participant_tag",
        )
    }

    /**
     * When any of the four checks fails, it requests microphone and camera with code 8, plus
     * Bluetooth connect and phone state on Android 12 and above. It then pushes the current grants
     * at once, without waiting for the result.
     */
    fun checkPermissions() {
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
        onPermissionsChanged(PermissionsUtil.checkCameraPermission(this), PermissionsUtil.checkMicrophonePermission(this))
    }

    /**
     * Shows the merge dialog only when none exists under its tag, and marks the camera button
     * selected.
     */
    fun showGiverCameraControlHint() {
        Timber.d(">>ANDRSDK-1177 showGiverCameraControlHint")
        if (supportFragmentManager.findFragmentByTag("merge") == null) {
            inCallBinding.cameraToggleButton.isSelected = true
            val mergeDialog = MergeDialog()
            mergeDialog.show(supportFragmentManager, "merge")
        }
    }

    /**
     * Built once and shown again on later calls. Its neutral button only closes it.
     */
    fun showWaitingAloneDialog() {
        if (previousDialog == null) {
            previousDialog = MaterialAlertDialogBuilder(this)
                .setMessage("Waiting for someone to join the call")
                .setPositiveButton(R.string.hangup_menu_leave_call) { _, _ -> endCall(CallEndReason.LOCAL_HUNGUP, false) }
                .setNegativeButton(R.string.minimize_call) { _, _ -> showControls() }
                .setNeutralButton(R.string.waiting_alone_dialog_dismiss, null)
                .create()
        }
        previousDialog?.show()
    }

    /**
     * Replaces the participant layout and the adapter, and registers a page callback that records
     * the page and rebinds it.
     */
    fun setupViewPager() {
        if (::renderFrame.isInitialized) {
            renderFrame.removeAllViews()
        }
        val frame = ParticipantLayout(this)
        renderFrame = frame
        adapter = ParticipantPagerAdapter(this, 2, frame)
        inCallBinding.renderFrameViewPager.adapter = adapter

        inCallBinding.renderFrameViewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Page selection sets pageIndex directly, without the clamp that onPageChanged
                // applies.
                pageIndex = position

                // ViewPager2 keeps its pages in an internal RecyclerView as child 0, which is how
                // the bound holder is found.
                val recyclerView = inCallBinding.renderFrameViewPager.getChildAt(
                    0,
                ) as RecyclerView
                val holder =
                    recyclerView.findViewHolderForAdapterPosition(position) as ParticipantPagerAdapter.ViewHolder?

                adapter.updateItems(
                    inCallViewModel.participants
                        .size,
                )

                // A page without a holder yet is rebound through the adapter instead.
                if (holder != null) {
                    holder.bind()
                } else {
                    adapter.notifyItemChanged(position)
                }
            }
        })
    }

    /**
     * Dismisses directly, skipping the negative action that dismissDialog would run.
     */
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
     * On Android 11 and above, the service goes foreground only with a type matching the granted
     * camera or microphone; with neither granted it is not promoted. Older versions use the call
     * without a type.
     */
    fun updateForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val type = getCallNotificationType()
            if (type > 0) {
                inCallService?.startForeground(
                    4,
                    getNotification(this, appNameRepository.appName),
                    type,
                )
            }
        } else {
            inCallService?.startForeground(
                4,
                getNotification(this, appNameRepository.appName),
            )
        }
    }

    /**
     * Flips cameraEnabled and shows or hides the stats to match.
     */
    fun toggleCameraEnabled() {
        cameraEnabled = !cameraEnabled
        refreshView()
    }

    /**
     * Null until the service is bound, and callers treat null as no session.
     */
    fun getSharingSession(): CameraControls? {
        return inCallService?.cameraController
    }

    fun unregisterEventBus() {
        if (eventBusRegistered) {
            EventBus.getDefault().unregister(this)
            eventBusRegistered = false
        }
    }

    /**
     * Image picker intent; its result arrives with code 100.
     */
    fun createImagePickerIntent(): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        return intent
    }

    /**
     * Called when a menu dialog closes, clearing the selected state that was set when it opened.
     */
    fun deselectToolbarButtons() {
        inCallBinding.pageControlButton.isSelected = false
        inCallBinding.overlayButton.isSelected = false
        inCallBinding.hangupMenuButton.isSelected = false
        inCallBinding.mainMenuButton.isSelected = false
        inCallBinding.cameraToggleButton.isSelected = false
    }

    /**
     * Foreground service type for the granted camera and microphone permissions, or -1 when neither is granted.
     */
    fun getCallNotificationType(): Int {
        // Example: both granted give MICROPHONE and CAMERA combined as bits; only the microphone
        // gives MICROPHONE. -1 makes updateForegroundNotification skip promotion and
        // onScreenShareResult use media projection alone.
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

    /**
     * The service decides which image types the surface draws. Without a surface or a service
     * nothing happens.
     */
    fun refreshRenderSurface() {
        val view = callView
        if (view != null) {
            inCallService?.updateImageTypesForRenderSurface(view)
        }
    }

    /**
     * Views hidden in picture-in-picture and shown again afterwards.
     */
    fun getBarViews(): Array<View> {
        return arrayOf(
            inCallBinding.primaryBarFrame,
            inCallBinding.secondaryBarFrame,
            inCallBinding.screenSharingView.stopScreenSharingButton,
            inCallBinding.videoSourcePreview.getShareMyCameraButton(),
            inCallBinding.videoSourcePreview.getMoreShareOptions(),
        )
    }

    fun getScreenSharingController(): ScreenSharingController? {
        return inCallService?.screenSharingController
    }

    /**
     * Rebuilds the pager, then lays participants into it.
     */
    fun setupAndRefreshPager() {
        setupViewPager()
        updateRenderLayout()
    }

    /**
     * onWindowFocusChanged leaves the system bars alone while the chat is visible.
     */
    fun isChatBoxVisible(): Boolean {
        val fragment = supportFragmentManager.findFragmentByTag("ChatBoxFragment")
        return fragment != null && fragment.isVisible
    }

    /** Whether the in-call stats view is visible */
    fun isStatsViewVisible(): Boolean =
        findViewById<View>(R.id.in_call_stats_view).visibility == View.VISIBLE

    /**
     * Logs the analytics event and switches the session's camera.
     */
    fun toggleCameraControl() {
        EventBus.getDefault().post(AnalyticsEvent("SwitchCamera"))
        switchCamera()
    }

    /**
     * Only asks the view model to turn the camera on.
     */
    fun toggleDocSharing() {
        inCallViewModel.requestCameraOn()
    }

    /**
     * Stops capture on the session and asks the view model to turn the camera off.
     */
    fun toggleRecording() {
        getSharingSession()?.stopCapture()
        inCallViewModel.requestCameraOff()
    }

    @Subscribe
    fun handleFeaturesUpdatedEvent(event: FeaturesUpdatedEvent) {
        Timber.d("received updated features list: %s", event.features)
        // A change in features only refreshes the surface.
        refreshRenderSurface()
    }

    @Subscribe
    fun handleGssSessionAlertEvent(event: GssSessionAlertEvent) {
        // The alert uses the platform's alert title and the event's message.
        showAlertDialog(
            resources.getString(android.R.string.dialog_alert_title),
            event.message,
        )
    }

    /**
     * Sticky, so an event posted before registration is delivered when onCreate registers.
     * docSharingMode is set to the pre-refresh mode first so refreshCallState replays the doc
     * sharing change from it. The event is removed so it is handled once.
     */
    @Subscribe(sticky = true)
    fun handleGssStateRefreshedEvent(event: GssStateRefreshedEvent) {
        docSharingMode = event.oldDocSharingMode
        refreshCallState()
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * Closes the reception dialog only when it belongs to the user who cancelled.
     */
    @Subscribe(sticky = true)
    fun handleReceptionRequestCanceled(event: ReceptionRequestCanceledEvent) {
        val receptionRequestFragment =
            supportFragmentManager.findFragmentByTag("reception_request")
        if (receptionRequestFragment != null &&
            (receptionRequestFragment as HLDialogFragment).userId == event.userId
        ) {
            (receptionRequestFragment as DialogFragment).dismiss()
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * Shows the request and closes it after 40 seconds if that same dialog still holds the tag. A
     * newer request under the tag is left open.
     */
    @Subscribe
    fun handleReceptionRequested(event: ReceptionRequestedEvent) {
        val dialogFragment = HLDialogFragment.newReceptionVideoRequest(
            event.user.displayName,
            event.user.avatarUrl,
            event.user.userId,
        )!!
        showDialog(dialogFragment, "reception_request")
        mainHandler.postDelayed(
            {
                if (supportFragmentManager.findFragmentByTag("reception_request") === dialogFragment) {
                    dialogFragment.dismiss()
                }
            },
            40000L,
        )
    }

    /**
     * Closes any open reception request.
     */
    @Subscribe
    fun handleReceptionRoomClearedEvent(event: ReceptionRoomClearedEvent?) {
        val receptionRequestFragment =
            supportFragmentManager.findFragmentByTag("reception_request")
        if (receptionRequestFragment != null) {
            (receptionRequestFragment as DialogFragment).dismiss()
        }
    }

    /**
     * Switches the session's camera when a session exists.
     */
    fun switchCamera() {
        getSharingSession()?.switchCamera()
    }

    /**
     * False when there is no session.
     */
    override fun isTorched(): Boolean {
        return getSharingSession()?.isTorched == true
    }

    /**
     * Opens the document picker, which may first request storage.
     */
    fun startDocSharing() {
        Timber.d("onDocumentSharing")
        openDocumentPicker()
    }

    /**
     * Logs the tap, shows the end call dialog and marks the hang-up button selected until a dialog
     * dismiss clears it.
     */
    fun showEndCallDialog() {
        HLClient.hlGaldrClient.sendUserLogEvent(
            LogLevel.INFO,
            "user touched hang up in call",
        )
        EndCallDialogFragment(this)
            .show(supportFragmentManager, "endcall_tag")
        inCallBinding.hangupMenuButton.isSelected = true
    }

    /**
     * Refreshes the surface and shows the unfrozen banner.
     */
    fun showImageUnfrozenNotification() {
        refreshRenderSurface()
        inCallNotificationManager.showMessage(
            getString(R.string.imageUnfrozenHeader),
            NotificationColorType.INFO,
        )
    }

    /**
     * The camera preview runs again after a freeze; called from the camera's thread.
     */
    fun onPreviewResumed() {
        runOnUiThread { showImageUnfrozenNotification() }
    }

    /**
     * EventBus delivers plain subscribers on the posting thread, so the router reset is posted to
     * the main thread.
     */
    @Subscribe
    fun onAllTelestrationCleared(event: TelestrationClearedEvent?) {
        mainHandler.post { resetGestureRouter() }
    }

    fun onApChooseDocument(view: View?) {
        openDocumentPicker()
    }

    fun onApChoosePhoto(view: View?) {
        launchFilePicker(this)
    }

    /**
     * Without camera permission it requests it with code 9. That handler only explains a denial,
     * so a grant does not start video by itself.
     */
    fun onApStartVideo(view: View?) {
        if (PermissionsUtil.checkCameraPermission(this)) {
            inCallViewModel.requestCameraOn()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                9,
            )
        }
    }

    /**
     * Same path as the take-photo action elsewhere.
     */
    fun onApTakePhoto(view: View?) {
        giveHelpOnPhoto()
    }

    /**
     * A settings fragment that handles back takes it first. Back stack entries such as the chat
     * are popped next, and with nothing open, back offers to end the call.
     */
    override fun onBackPressed() {
        Timber.v("onBackPressed")

        val fragment = supportFragmentManager.findFragmentById(
            R.id.settings_fragment_container,
        )
        if (fragment is InCallSettingsFragment && fragment.onBackPressed()) {
            return
        }
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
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
     * Sticky and delivered on the main thread, so a call that ended while the screen was away is
     * handled on return. It shows a toast for the reason, stops the service, drops the surface,
     * removes the event and finishes.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onCallFinished(event: CallFinishedEvent) {
        Timber.d(">>>> onCallDidEnd: %s", event.callEndReason)
        when (event.callEndReason) {
            CallEndReason.EXCEPTION -> showToast(R.string.OPENTOK_ERROR)

            CallEndReason.ENDED ->
                showToast(R.string.CALL_ENDED, appNameRepository.appName)

            CallEndReason.USER_REMOVED ->
                showToast(R.string.REMOVED_BY_HOST, appNameRepository.appName)

            CallEndReason.NO_EXPERTS -> showToast(R.string.NO_EXPERTS_AVAILABLE)
            else -> showToast(R.string.CONTACT_HUNG_UP)
        }

        stopService(Intent(this, HLClient.inCallService))
        callView?.onPause()
        callView = null
        EventBus.getDefault().removeStickyEvent(event)
        finish()
    }


    @Subscribe
    fun onParticipantStreamReceived(event: ParticipantStreamReceivedEvent) {
        Timber.d(">>andrsdk-410 onParticipantStreamReceived")
        // New streams restart the renderer.
        refreshRenderer()
    }

    @Subscribe
    fun onParticipantStreamChanged(event: ParticipantStreamChangedEvent) {
        Timber.d(">>andrsdk-410 onParticipantStreamChanged")
        // Changed streams restart the renderer.
        refreshRenderer()
    }

    @Subscribe
    fun onParticipantRejected(event: ParticipantRejectedEvent) {
        // Only a schema-invalid rejection shows a toast, naming the callee.
        when (event.reason) {
            RejectedReason.REJECTED_BY_GSS_SCHEMA_INVALID -> showToast(
                R.string.participant_rejected_outdated_version,
                event.calleeName
            )
            else -> {
            }
        }
    }

    @Subscribe
    fun onShouldTakeFrozenImage(event: ShouldTakeFrozenImageEvent) {
        // Records the freeze photo mode in the view model.
        freezePhotoMode()
    }

    @Subscribe
    fun onCallWantsToFreezeLocalField(event: CallWantsToFreezeLocalFieldEvent) {
        // Records the freeze photo mode in the view model.
        freezePhotoMode()
    }

    @Subscribe
    fun onVideoEffectEvent(event: ParticipantVideoEffectEvent) {
        // Applied through the surface's event queue; dropped without a surface.
        callView?.queueEvent { applyVideoEffect(event) }
    }

    @Subscribe
    fun onImageMirrorYEvent(event: ParticipantImageMirrorYEvent) {
        // Applied through the surface's event queue; dropped without a surface.
        callView?.queueEvent { applyMirrorY(event) }
    }

    @Subscribe
    fun onCameraOnOffToggled(event: CameraOnOffEvent) {
        refreshRenderSurface()
    }

    @Subscribe
    fun onNewSubscriberEvent(event: NewSubscriberEvent) {
        Timber.d("andrsdk-355 onNewSubscriberEvent")
        // A new subscriber rebuilds the whole layout.
        updateRenderLayout()
    }

    @Subscribe
    fun onSessionArTrackingStatusChanged(event: SessionArTrackingStatusChangedEvent) {
        Timber.d("ANDRSDK-374 onSessionArTrackingStatusChanged: %s", event.sessionArTrackingStatus)
        // Only refreshes the AR label through clearAllGestures.
        clearAllGestures()
    }

    @Subscribe
    fun onSessionTelestrationModeChanged(event: SessionTelestrationModeChangedEvent) {
        Timber.d("andrsdk-305 onSessionTelestrationModeChanged %s", event.sessionTelestrationMode)
        // Only refreshes the AR label through clearAllGestures.
        clearAllGestures()
    }

    //<editor-fold desc="Document Mode">

    fun onEnterMarkupMode(view: View) {
        // PDF view pages count from 0, so plus one gives the page number loadDocumentPage renders.
        loadDocumentPage(inCallBinding.pdfView.currentPage + 1)
    }

    fun onEnterNavigationMode(view: View) {
        // Only the presenter's tap switches back to navigation.
        resetDocumentNavigation()
    }

    fun onF2FNavigationClickHandler(view: View) {
        // Arrows move one page and stop at the ends, while dots jump to their page. Example: on
        // page 0, left stays at 0; with 3 pages, right from 2 stays at 2. An unknown id selects
        // page 0.
        var item = 0
        when (view.id) {
            R.id.navigate_f2f_left ->
                item = if (inCallBinding.renderFrameViewPager.currentItem > 0) inCallBinding.renderFrameViewPager.currentItem - 1 else 0
            R.id.navigate_f2f_right ->
                item = if (inCallBinding.renderFrameViewPager.currentItem < adapter.itemCount - 1) inCallBinding.renderFrameViewPager.currentItem + 1 else adapter.itemCount - 1
            R.id.page0 ->
                item = 0
            R.id.page1 ->
                item = 1
            R.id.page2 ->
                item = 2
        }
        // Changing currentItem fires onPageSelected, which updates pageIndex and rebinds the page.
        inCallBinding.renderFrameViewPager.currentItem = item
        setPageImage(item)
    }

    //</editor-fold>

    //<editor-fold desc="User interactions">

    override fun onShareKnowledge() {
        // Logs the analytics event and shares the QKO through the view model.
        EventBus.getDefault().post(AnalyticsEvent("ShareQuickKnowledge"))
        inCallViewModel.shareKnowledge()
    }

    fun onMainMenuSelected() {
        // The menu gets whether the stats are visible and the torch state; a missing session
        // counts as torch off.
        Timber.d("onMainMenuSelected")
        val f2f = getSharingSession()
        val optionMenuFragment = OptionMenuDialogFragment(
            this@InCallActivity,
            isStatsViewVisible(),
            f2f != null && f2f.isTorched
        )
        optionMenuFragment.show(supportFragmentManager, "option_menu")
        inCallBinding.mainMenuButton.isSelected = true
        EventBus.getDefault().post(AnalyticsEvent("HamburgerMenu"))
    }

    fun onParticipantMenuSelected() {
        // Added on the back stack so back closes it.
        Timber.d("onParticipantMenu Selected")
        val fragment: Fragment = ParticipantsFragment()
        supportFragmentManager
            .beginTransaction()
            .add(R.id.settings_fragment_container, fragment)
            .addToBackStack(null).commit()
    }

    fun onScreenCaptureSelected() {
        // Logs the analytics event and runs the capture.
        EventBus.getDefault().post(AnalyticsEvent("screen_capture"))
        playCaptureAnimation()
    }

    override fun onDismiss() {
        // Clears the selected state of the toolbar buttons when a dialog closes.
        deselectToolbarButtons()
    }

    fun onShareMenuSelected() {
        // The share tag is what onParticipantSelected looks up to close this menu.
        Timber.d("onShareMenuSelected")
        ShareMenuDialogFragment().show(supportFragmentManager, "share")
        inCallBinding.shareButtonLayout.isSelected = true
    }

    fun onQuickKnowledgeSelected() {
        // Logs the analytics event and starts QKO selection.
        EventBus.getDefault().post(AnalyticsEvent("quick_knowledge"))
        inCallViewModel.selectQuickKnowledgeOverlay()
    }

    fun onEditQuickKnowledgeSelected() {
        // Enters QKO edit mode and refreshes the doc controls so the buttons reflect it.
        inCallViewModel.enterEditQkoMode()
        inCallViewModel.refreshDocControlsState()
    }

    fun onFlashlightSelected() {
        HLClient.hlGaldrClient.sendUserLogEvent(
            LogLevel.INFO,
            "user touched flashlight & current state: ${getSharingSession()?.isTorched}"
        )
        // a missing service is not reported as a failure
        val success = inCallService?.toggleTorch() ?: true
        // On failure the option menu is cancelled and a toast says the front camera has no torch.
        if (!success) {
            val dialogFragment: Dismissable? =
                supportFragmentManager.findFragmentByTag("option_menu") as? Dismissable
            dialogFragment?.onCancel()
            showToast(R.string.NO_TORCH_ON_FRONT_CAMERA)
        }
    }

    fun playCaptureAnimation() {
        // Without a surface nothing happens, not even the sound.
        val surfaceView = callView
        if (surfaceView != null) {
            // the capture button stays disabled until the flash animation reports back
            inCallBinding.onScreenScreenCaptureButton.isClickable = false
            val animationCallback = object : AnimationCallbackAdapter.Callback {
                override fun onAnimationStart(view: View) {
                    inCallBinding.onScreenScreenCaptureButton.isClickable = true
                }

                override fun onAnimationEnd(view: View) {
                    inCallBinding.onScreenScreenCaptureButton.isClickable = true
                }
            }
            ClickUtils.animateView(inCallBinding.shutterView, 100, 0, AnimationCallbackAdapter(animationCallback))
            // Each capture creates its own player and releases it when playback completes.
            val player = MediaPlayer.create(this, R.raw.screen_capture_shutter)
            player.setOnCompletionListener { player.release() }
            player.start()
            // The screenshot is taken by the surface while the flash animation runs.
            surfaceView.takeScreenshot()
        }
    }

    fun requestUiRefresh() {
        // Posts refreshView to the UI thread, so it can be called from any thread.
        runOnUiThread { refreshView() }
    }

    //</editor-fold>

    //<editor-fold desc="Lifecycle methods">

    override fun onStart() {
        // Starting the service before binding keeps it running after unbind, until endCall or
        // onCallFinished stops it.
        super.onStart()
        startService(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(this, HLClient.inCallService)
            } else {
                Intent(this, HLClient.inCallService)
            }
        )
        bindService(
            Intent(this, HLClient.inCallService),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
        // Set right after bindService, whatever that call returned.
        serviceBound = true
        getSharingSession()?.onActivityStarted(this)
    }


    override fun onStop() {
        super.onStop()
        // Forwards the stop to the sharing session.
        getSharingSession()?.onActivityStopped(this)
    }

    override fun onDestroy() {
        // Detaches from the session and controllers, minimizes if the call is still going, drops
        // the surface and pending handler work, unbinds, and unregisters from EventBus.
        Timber.v("onDestroy")
        super.onDestroy()
        getSharingSession()?.onActivityDestroyed(this)
        attachToControllers(null)

        if (!HLGssVideoManager.isCallFinished()) {
            // Stops camera and video and finishes. After an earlier minimize its guard makes this
            // do nothing.
            showControls()
        }

        if (!isCameraVisible) {
            callView?.onPause()
        }
        callView = null

        mainHandler.removeCallbacksAndMessages(null)

        // Unbinds whenever onStart bound the service, and clears the flag so it is not
        // unbound twice.
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
        inCallService = null

        if (isFinishing) {
            // The picture-in-picture controller is disposed only when the activity is leaving for
            // good.
            pipController.dispose()
        }
        unregisterEventBus()
    }


    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving the app lets the controller enter picture-in-picture.
        pipController.enterPipOnLeave()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        // When picture-in-picture closes while the activity is only CREATED, the full controls are
        // restored. In other states onConfigurationChanged applies the mode.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        Timber.d("onPictureInPictureModeChanged: $isInPictureInPictureMode")
        if (lifecycle.currentState == Lifecycle.State.CREATED) {
            onPictureInPictureChanged(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReturnToCallEvent(event: ReturnToCallEvent) {
        Timber.d("onReturnToCallEvent: $event")
        startActivity(
            Intent(this, InCallActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars are hidden on focus unless the chat is open.
        if (hasFocus && !isChatBoxVisible()) {
            hideSystemBars()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the sharing session save its state.
        getSharingSession()?.onActivitySaveInstanceState(this, outState)
    }

    // Menu Callbacks
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home button acts as back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    /**
     * A successful join refreshes the screen from state, and a full session finishes it. Any other
     * failure leaves it open. The sticky event is removed in every case.
     */
    @Subscribe(sticky = true)
    fun onGssSessionJoined(event: GssSessionJoinedEvent) {
        if (event.isSuccessful) refreshCallState()
        else if (event.isSessionUserExceeded) {
            Timber.e("rejoined session but it is full.")
            finish()
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    //</editor-fold>

    companion object {
        const val MIC_PERMISSION_KEY = "mic_permission_key"
        const val CAM_PERMISSION_KEY = "cam_permission_key"
        /**
         * Tags matched by onPositiveClick and onNegativeClick. UNSTABLE_NETWORK_DIALOG_TAG has the
         * same value as the audio_plus_mode_tag literal checked in onNegativeClick.
         */
        private const val REMOVE_ALL_PARTICIPANT = "remove_all_participant_tag"
        private const val UNSTABLE_NETWORK_DIALOG_TAG = "audio_plus_mode_tag"
        private const val CALL_QUALITY_SELECTION_DIALOG_TAG = "call_quality_selection_tag"
        fun updateAudioPlusControls(
            activity: InCallActivity,
            audioPlusState: AudioPlusStates.AudioPlusState
        ) {
            activity.updateAudioPlusControls(audioPlusState)
        }

        /**
         * Clearing the first-page flag makes its observer hide the unstable network dialog.
         */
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

        /**
         * Used by the localRoleType observer; it also refreshes the AR label.
         */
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
            activity.updateOnScreenButtons(uiState)
        }

        fun updateSecondaryActionBar(
            activity: InCallActivity,
            uiState: SecondaryActionBarUiState
        ) {
            activity.updateActionBar(uiState)
        }

        fun toggleAudioPlusModeDialog(activity: InCallActivity, toShow: Boolean) {
            activity.toggleAudioPlusModeDialog(toShow)
        }

        /**
         * Logs the frozen state as it was before the toggle, then toggles through toggleFreeze.
         */
        fun onFreezeClick(activity: InCallActivity, view: View) {
            EventBus.getDefault().post(AnalyticsEvent("Freeze"))
            HLClient.hlGaldrClient.sendUserLogEvent(
                LogLevel.INFO,
                "user touched freeze & current state: " + HLGssVideoManager.isFrozen
            )
            activity.toggleFreeze()
        }

        fun onParticipantMenuClick(activity: InCallActivity, view: View) {
            activity.onParticipantMenuSelected()
        }


        fun showControlsAfterDismiss(
            activity: InCallActivity,
            dialog: DialogInterface,
            id: Int
        ) {
            activity.showControls()
        }


        /**
         * Callback for the documentExit deferred. It loads the picked document as a new one at
         * page 0 and returns true to the deferred.
         */
        fun startDocSharing(activity : InCallActivity, o1 : Any?) : Any {
            Timber.d("andrsdk-136 start doc sharing")
            activity.loadDocument()
            return true
        }


        fun applyMirrorX(e: ParticipantImageMirrorXEvent) {
            // Runs from onImageMirrorXEvent through the surface's queue.
            RenderModel.setParticipantMirrorX(e.participantId, e.isMirrorX)
        }

        fun applyMirrorY(e: ParticipantImageMirrorYEvent) {
            // Runs from onImageMirrorYEvent through the surface's queue.
            RenderModel.setParticipantMirrorY(e.participantId, e.isMirrorY)
        }

        fun applyVideoEffect(e: ParticipantVideoEffectEvent) {
            // Runs from onVideoEffectEvent through the surface's queue.
            RenderModel.setParticipantVideoEffect(e.participantId, e.videoEffect)
        }

        private fun releasePlayer(player: MediaPlayer, placeholderPlayer: MediaPlayer?) {
            player.release()
        }

        /**
         * On Done, the text is stored as the password and the open is retried. A wrong password
         * clears the field and keeps the dialog; success closes it and waits for the document.
         * Other actions return false.
         */
        private fun onPasswordEditorAction(
            activity: InCallActivity,
            etPassword: AppCompatEditText,
            currentPdfPasswordDialog: AlertDialog,
            v: TextView,
            actionId: Int,
            event: KeyEvent?,
        ): Boolean {
            return if (actionId == EditorInfo.IME_ACTION_DONE) {
                activity.inCallViewModel.currentOverlayId = etPassword.text.toString()
                if (activity.inCallViewModel.localUri != null && !activity.tryOpenPdf(
                            activity.inCallViewModel.localUri,
                            activity.inCallViewModel.currentOverlayId,
                        )
                ) {
                    activity.showToast(R.string.INCORRECT_PASSWORD)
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

        /**
         * Same as the Done action, for the dialog's OK button.
         */
        private fun onPasswordSubmitClick(
            activity: InCallActivity,
            etPassword: AppCompatEditText,
            currentPdfPasswordDialog: AlertDialog,
            view: View,
        ) {
            activity.inCallViewModel.currentOverlayId = etPassword.text.toString()
            if (!activity.tryOpenPdf(activity.inCallViewModel.localUri, activity.inCallViewModel.currentOverlayId)) {
                activity.showToast(R.string.INCORRECT_PASSWORD)
                etPassword.setText("")
            } else {
                currentPdfPasswordDialog.dismiss()
                activity.observeDocumentExit()
            }
        }

        /**
         * When approved on Android 11 and above, the service is promoted again with media
         * projection added to the camera and microphone types, since projection needs that
         * foreground type. The controller gets the result whether or not it was approved.
         */
        private fun onScreenShareResult(
            activity: InCallActivity,
            result: ActivityResult,
        ) {

            if (result.resultCode == Activity.RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val notificationType = activity.getCallNotificationType()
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
            activity.getScreenSharingController()?.handleActivityResult(result)
        }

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

            // Touches while the renderer rect is null are consumed and dropped.
            val rendererRect = activity.callView?.rendererRect
            if (rendererRect == null) {
                Timber.e("On touch event while rendererRect is null")
                return true
            }
            // Returning true claims the whole gesture for the router.
            activity.gestureRouter.handleTouch(event, rendererRect)
            return true
        }

        /**
         * Leaves photo mode and doc sharing, whichever are on; both may run.
         */
        private fun onDocShareBarClick(activity: InCallActivity, view: View) {
            val hlGssV = HLGssVideoManager

            if (hlGssV.isPhotoMode) {
                hlGssV.exitPhotoMode()
            }
            if (hlGssV.isDocSharing) {
                hlGssV.documentExit()
            }
        }

        /**
         * The page is in markup mode now, so the tool in use is applied to it again.
         */
        private fun restoreToolAfterLoad(activity: InCallActivity, result: Any?) {
            activity.syncGestureTool()
        }

        /**
         * Errors that are not Throwables are wrapped in IllegalStateException with their text.
         */
        private fun rethrowLoadError(activity: InCallActivity, error: Any?) {
            Timber.e("Error loading document page: %s", error)
            throw error as? Throwable ?: IllegalStateException(error.toString())
        }

        /**
         * Draws the page that the manager now holds.
         */
        private fun pushDocSharingBitmap(activity: InCallActivity) {
            activity.refreshRenderSurface()
        }
    }
}
