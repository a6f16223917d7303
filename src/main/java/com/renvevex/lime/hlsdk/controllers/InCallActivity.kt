package com.renvevex.lime.hlsdk.controllers

import android.app.NotificationManager
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.Feature
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PictureInPictureController
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingHost
import com.renvevex.lime.hlsdk.fragments.HLDialogListener
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStats
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.views.ParticipantAdapter
import com.renvevex.lime.hlsdk.views.ParticipantLayout
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarHost
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import java.util.ArrayList
import java.util.Optional
import javax.inject.Inject
import timber.log.Timber

class InCallActivity : InCallActivity2(),
    ActionBarHost,
    HLDialogListener,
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
    var cameraEnabled = false
    var permission = 0
    @Inject
    lateinit var appNameRepository: AppNameRepository
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    lateinit var inCallViewModel: InCallViewModel
    var micEnabled = false
    var isDialogShowing = false
    var isCameraVisible = false
    var inCallService: InCallService? = null
    var isInForeground = false
    var actionBarVisible = false
    var lastUpdateTime: Long = 0
    var callView: RenderSurfaceView? = null
    var localRoleType: RoleType? = null
    var toast: Toast? = null
    var notificationManager: NotificationManager? = null
    var participantDialog: AlertDialog? = null
    var alertDialog: AlertDialog? = null
    var previousDialog: AlertDialog? = null
    var alertDialog2: AlertDialog? = null
    var pipController: PictureInPictureController? = null
    lateinit var inCallNotificationManager: InCallNotificationController
    lateinit var gestureRouter: TouchGestureHandler
    var photoUri: Uri? = null
    var pdfiumCore: PdfiumCore? = null
    var renderFrame: ParticipantLayout? = null
    var adapter: ParticipantAdapter? = null
    var bluetoothViewModel: ReconnectManager? = null
    var docSharingMode: DocSharingMode = DocSharingMode.DOC_SHARING_OFF
    val mainHandler = Handler(Looper.getMainLooper())
    val resultLauncher: ActivityResultLauncher<Intent>
    var eventBusRegistered = false
    val serviceConnection: ServiceConnection

    /**
     * Delegates to gestureRouter, so initGestureRouter must run first or the lateinit access
     * throws.
     */
    override val isActive: Boolean
        get() = gestureRouter!!.isTouchActive()

    /**
     * Reuses an existing router by re-binding it with setup, so the view model and the renderer
     * touch listener share one instance.
     */
    fun initGestureRouter() {
        if (::gestureRouter.isInitialized) {
            gestureRouter.setup(this)
        } else {
            gestureRouter = TouchGestureHandler(this)
        }
        inCallViewModel!!.gestureRouter = gestureRouter
        inCallViewModel!!.updateUiState()
        gestureListener = { view: View, event: MotionEvent ->
            gestureRouter!!.onRendererTouch(view, event)
        }
    }

    /**
     * Rebuilds the on-screen call state from the current session state.
     */
    fun refreshCallState() {
        // Read before refreshRenderSurface, so the unfreeze check below uses the values as they
        // were on entry.
        val isFrozen = inCallViewModel.hlGssVideoManager.isFrozen
        val isPhotoMode = inCallViewModel.hlGssVideoManager.isPhotoMode
        refreshRenderSurface()
        if (inCallViewModel.hlGssVideoManager.isDocSharing) {
            inCallViewModel!!.notifyDocSharingChanged("", docSharingMode)
        } else {
            syncGestureTool()
        }
        // A frozen receiver is unfrozen unless in photo mode, where the freeze is kept.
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
        // Existing models are cleared so the redraw from session state starts from an empty set.
        TelestrationManager.getInstance().clearTelestrationModels()
        inCallViewModel.hlGssVideoManager.drawTelestrationFromState()
        inCallViewModel!!.updateUiState()
        // A bad transform from session state is only logged, so the refresh still goes on to
        // disabled features and gesture clearing.
        try {
            inCallViewModel!!.applyPhotoTransformFromGss()
        } catch (ex: IllegalArgumentException) {
            Timber.e(ex, "Error setting matrix from GSS")
        }
        logDisabledFeatures()
        clearAllGestures()
    }

    /**
     * Shows the debug panel and lists the recent packet loss lines of every non-null stats entry.
     */
    fun startDebugStats() {
        Timber.d("andrsdk-161 display on")
        inCallBinding().debugStats.root.visibility = View.VISIBLE
        inCallViewModel.hlGssVideoManager.debugStatsLiveDataList
            .observe(this) { list: List<CallStats?>? ->
                if (list == null) {
                    // A null list leaves the current list untouched.
                    return@observe
                }
                val first = list[0]
                val statsList = ArrayList<String?>()
                for (stats in list) {
                    stats?.let { statsList.addAll(it.recentPacketLossLines) }
                }
                val adapter = ArrayAdapter(
                    applicationContext, android.R.layout.simple_list_item_1,
                    statsList
                )
                inCallBinding().debugStats.statsList.setAdapter(adapter)
                // Logs "null" when the first entry is null.
                val resolution = first?.resolution ?: "null"
                Timber.d("ANDRSDK-1212 DebugStats resolution: %s", resolution)
            }
    }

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
     * gssSessionState must be set, or the log line throws.
     */
    fun logDisabledFeatures() {
        Timber.d("ANDR-854 disabledFeatures: %s", inCallViewModel.hlGssVideoManager.gssSessionState!!.disabledFeatures)
        // Optional needs API 24, so older devices only log and never raise the event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val disabledFeatures = Optional.ofNullable(inCallViewModel.hlGssVideoManager.gssSessionState!!)
                .map { obj: GssSessionState -> obj.disabledFeatures }
            disabledFeatures.ifPresent { features: List<Feature> ->
                if (features.isNotEmpty()) {
                    handleDisabledFeaturesUpdatedEvent(
                        DisabledFeaturesUpdatedEvent(features)
                    )
                }
            }
        }
    }

    /**
     * Builds the telestration menu from the router's current colour and tool.
     */
    fun setupTelestrationView() {
        bluetoothViewModel?.stop()
        val root: ConstraintLayout = inCallBinding().root
        val color = Color.parseColor(
            gestureRouter!!
                .colorOption()?.colorHex
        )
        var tool = gestureRouter!!.tool()
        if (tool == null) {
            // Falls back to the pen when the router has no tool chosen.
            tool = TelestrationTool.PEN
        }
        // False when there is no state or no telestration data.
        val loaded = inCallViewModel!!.state.value?.let { it.telestration?.loaded } ?: false
        val telestrationTool = TelestrationMenu(root, color, tool, loaded)
        telestrationTool.setObserver(this)
        // Posted so the root's width and height are read later in the message queue.
        inCallBinding().telestrationAnchor?.post {
            // The gesture exclusion below is applied only on API 30 and newer.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return@post
            }
            // Covers the whole root, so system edge gestures do not take drawing strokes.
            val gestureExclusionRect =
                Rect(0, 0, root.width, root.height)
            val definition = ArrayList<Rect>()
            definition.add(gestureExclusionRect)
            root.systemGestureExclusionRects = definition
        }
    }

    /**
     * Returns a string resource for the missing devices, or 0 when both camera and microphone are
     * usable.
     */
    fun getDeviceCheckMessage(): Int {
        // A device counts only if the hardware feature exists and the permission is granted.
        val hasCamera = packageManager.hasSystemFeature(
            PackageManager.FEATURE_CAMERA_ANY
        ) && PermissionsUtil.checkCameraPermission(this)
        val hasMic = packageManager.hasSystemFeature(
            PackageManager.FEATURE_MICROPHONE
        ) && PermissionsUtil.checkMicrophonePermission(this)
        // The view model is updated only on a change, and before the checks below read it.
        if (inCallViewModel!!.hasMicrophone != hasMic || inCallViewModel!!.hasCamera != hasCamera) {
            setPermissions(hasCamera, hasMic)
        }
        return if (!inCallViewModel!!.hasMicrophone && !inCallViewModel!!.hasCamera) R.string.no_camera_and_microphone_detected else if (!inCallViewModel!!.hasMicrophone) R.string.no_microphone_detected else if (!inCallViewModel!!.hasCamera) R.string.no_camera_detected else 0
    }

    fun observeDocumentExit() {
        inCallViewModel.hlGssVideoManager.documentExit().addCallback {
            super.onDocumentSharingStopped(
                this
            )
        }
    }

    fun resetDocumentNavigation() {
        if (inCallViewModel.hlGssVideoManager.isDocSharing) {
            // Only the presenter resets navigation mode; other participants are left as they are.
            if (inCallViewModel.hlGssVideoManager.isCurrentUserDocSharingPresenter()) {
                inCallViewModel.hlGssVideoManager.documentSetNavigationMode()
            }
        }
    }

    companion object {
        const val MIC_PERMISSION_KEY = "mic_permission_key"
        const val CAM_PERMISSION_KEY = "cam_permission_key"
    }
}
