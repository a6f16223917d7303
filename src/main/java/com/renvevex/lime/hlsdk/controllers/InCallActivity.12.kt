package com.renvevex.lime.hlsdk.controllers

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.renvevex.libballyhooj.gss.models.RejectedReason
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.events.NewSubscriberEvent
import com.renvevex.lime.hlsdk.events.ReturnToCallEvent
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.misc.ClickUtils
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamReceivedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ShouldTakeFrozenImageEvent
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantVideoEffectEvent
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.controllers.pip.PictureInPictureController
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingHost
import com.renvevex.lime.hlsdk.views.ParticipantAdapter
import com.renvevex.lime.hlsdk.views.ParticipantLayout
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarHost
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Call screen activity. It hosts the render surface, binds to the in-call service and receives
 * call events from EventBus.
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
    //<editor-fold desc="Members">

    lateinit var inCallViewModel: InCallViewModel

    /**
     * Null until the service connection delivers an instance, and set back to null in onDestroy
     * after unbinding.
     */
    var inCallService: InCallService? = null

    var callView: RenderSurfaceView? = null

    var lastUpdateTime: Long = 0

    val mainHandler = Handler(Looper.getMainLooper())
    lateinit var serviceConnection: ServiceConnection
    var isCameraVisible = true
    lateinit var pipController: PictureInPictureController

    lateinit var adapter: ParticipantAdapter
    var participantLayout: ParticipantLayout? = null
    var touchGestureHandler: TouchGestureHandler? = null
    var activeDialog: AlertDialog? = null
    var pendingDialog: AlertDialog? = null
    var pageIndex: Int = 0
    var isPaused = false
    var isActive = false

    //</editor-fold>

    override val componentActivity: ComponentActivity
        get() = this

    @Subscribe
    fun onParticipantStreamReceived(event: ParticipantStreamReceivedEvent) {
        Timber.d(">>andrsdk-410 onParticipantStreamReceived")
        refreshRenderer()
    }

    @Subscribe
    fun onParticipantStreamChanged(event: ParticipantStreamChangedEvent) {
        Timber.d(">>andrsdk-410 onParticipantStreamChanged")
        refreshRenderer()
    }

    @Subscribe
    fun onParticipantRejected(event: ParticipantRejectedEvent) {
        // Only schema-invalid rejections are shown to the user; every other reason is ignored.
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
        freezePhotoMode()
    }

    @Subscribe
    fun onCallWantsToFreezeLocalField(event: CallWantsToFreezeLocalFieldEvent) {
        freezePhotoMode()
    }

    @Subscribe
    fun onVideoEffectEvent(event: ParticipantVideoEffectEvent) {
        // The effect is queued on the surface rather than applied on the thread that posted the
        // event; with no surface the event is dropped.
        callView?.queueEvent { applyVideoEffect(event) }
    }

    @Subscribe
    fun onImageMirrorYEvent(event: ParticipantImageMirrorYEvent) {
        callView?.queueEvent { applyMirrorY(event) }
    }

    @Subscribe
    fun onCameraOnOffToggled(event: CameraOnOffEvent) {
        refreshRenderSurface()
    }

    @Subscribe
    fun onNewSubscriberEvent(event: NewSubscriberEvent) {
        Timber.d("andrsdk-355 onNewSubscriberEvent")
        updateRenderLayout()
    }

    @Subscribe
    fun onSessionArTrackingStatusChanged(event: SessionArTrackingStatusChangedEvent) {
        Timber.d("ANDRSDK-374 onSessionArTrackingStatusChanged: %s", event.sessionArTrackingStatus)
        clearAllGestures()
    }

    @Subscribe
    fun onSessionTelestrationModeChanged(event: SessionTelestrationModeChangedEvent) {
        Timber.d("andrsdk-305 onSessionTelestrationModeChanged %s", event.sessionTelestrationMode)
        clearAllGestures()
    }

    //<editor-fold desc="Document Mode">

    fun onEnterMarkupMode(view: View) {
        loadDocumentPage(binding.documentView.currentPage + 1)
    }

    fun onEnterNavigationMode(view: View) {
        resetDocumentNavigation()
    }

    fun onF2FNavigationClickHandler(view: View) {
        // Unknown view ids fall back to the first page.
        var item = 0
        when (view.id) {
            // Clamped at 0, so pressing left on the first page stays there.
            R.id.navigate_f2f_left ->
                item = if (binding.f2fViewPager.currentItem > 0) binding.f2fViewPager.currentItem - 1 else 0
            // Clamped at the last page: with 3 pages and page 2 current, pressing right keeps page
            // 2.
            R.id.navigate_f2f_right ->
                item = if (binding.f2fViewPager.currentItem < adapter.itemCount - 1) binding.f2fViewPager.currentItem + 1 else adapter.itemCount - 1
            R.id.page0 ->
                item = 0
            R.id.page1 ->
                item = 1
            R.id.page2 ->
                item = 2
        }
        binding.f2fViewPager.currentItem = item
        setPageImage(item)
    }

    //</editor-fold>

    //<editor-fold desc="User interactions">

    override fun onShareKnowledge() {
        EventBus.getDefault().post(AnalyticsEvent("ShareQuickKnowledge"))
        inCallViewModel.shareKnowledge()
    }

    fun onMainMenuSelected() {
        Timber.d("onMainMenuSelected")
        val f2f = getSharingSession()
        val optionMenuFragment = OptionMenuDialogFragment(
            this@InCallActivity,
            isStatsViewVisible(),
            f2f != null && f2f.isTorched()
        )
        optionMenuFragment.show(supportFragmentManager, "option_menu")
        // The button stays selected until onDismiss clears the toolbar selection.
        binding.mainMenuButton.isSelected = true
        EventBus.getDefault().post(AnalyticsEvent("HamburgerMenu"))
    }

    fun onParticipantMenuSelected() {
        Timber.d("onParticipantMenu Selected")
        val fragment: Fragment = ParticipantsFragment()
        supportFragmentManager
            .beginTransaction()
            .add(R.id.settings_fragment_container, fragment)
            .addToBackStack(null).commit()
    }

    fun onScreenCaptureSelected() {
        EventBus.getDefault().post(AnalyticsEvent("screen_capture"))
        playCaptureAnimation()
    }

    override fun onDismiss() {
        deselectToolbarButtons()
    }

    fun onShareMenuSelected() {
        Timber.d("onShareMenuSelected")
        ShareMenuDialogFragment().show(supportFragmentManager, "share")
        binding.shareButton.isSelected = true
    }

    fun onQuickKnowledgeSelected() {
        EventBus.getDefault().post(AnalyticsEvent("quick_knowledge"))
        inCallViewModel.selectQuickKnowledgeOverlay()
    }

    fun onEditQuickKnowledgeSelected() {
        inCallViewModel.enterEditQkoMode()
        inCallViewModel.refreshDocControlsState()
    }

    fun onFlashlightSelected() {
        HLClient.getHlGaldrClient().sendUserLogEvent(
            LogLevel.INFO,
            "user touched flashlight & current state: ${getSharingSession()?.isTorched()}"
        )
        // a missing service is not reported as a failure
        val success = inCallService?.toggleTorch() ?: true
        // On failure the option menu is cancelled before the toast appears.
        if (!success) {
            val dialogFragment: MenuDialogFragment? =
                supportFragmentManager.findFragmentByTag("option_menu") as? MenuDialogFragment
            dialogFragment?.onCancel()
            showToast(R.string.NO_TORCH_ON_FRONT_CAMERA)
        }
    }

    fun playCaptureAnimation() {
        val surfaceView = callView
        // Without a surface, nothing is played or captured.
        if (surfaceView != null) {
            // the capture button stays disabled until the flash animation reports back
            binding.screenCaptureButton.isClickable = false
            val animationCallback = object : ClickUtils.AnimationCallback {
                override fun onAnimationStart(view: View) {
                    // Clicking is restored at either callback, so the button re-enables as soon as
                    // the flash starts.
                    binding.screenCaptureButton.isClickable = true
                }

                override fun onAnimationEnd(view: View) {
                    binding.screenCaptureButton.isClickable = true
                }
            }
            ClickUtils.animateView(binding.screenCaptureFlash, 100, 0, AnimationCallbackAdapter(animationCallback))
            val player = MediaPlayer.create(this, R.raw.screen_capture_shutter)
            // The player releases itself once the shutter sound ends; no reference is kept.
            player.setOnCompletionListener { player.release() }
            player.start()
            surfaceView.takeScreenshot()
        }
    }

    fun requestUiRefresh() {
        // Callers may be on any thread; the refresh always runs on the UI thread.
        runOnUiThread { refreshUi() }
    }

    //</editor-fold>

    //<editor-fold desc="Lifecycle methods">

    override fun onStart() {
        super.onStart()
        // Started as well as bound, so the service keeps running after onDestroy unbinds it.
        startService(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(this, HLClient.getInCallService())
            } else {
                Intent(this, HLClient.getInCallService())
            }
        )
        bindService(
            Intent(this, HLClient.getInCallService()),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
        getSharingSession()?.onActivityStarted(this)
    }


    override fun onStop() {
        super.onStop()
        getSharingSession()?.onActivityStopped(this)
    }

    override fun onDestroy() {
        Timber.v("onDestroy")
        super.onDestroy()
        getSharingSession()?.onActivityDestroyed(this)
        detachFromControllers(null)

        // Controls are shown again only while the call is still going.
        if (!HLGssVideoManager.isCallFinished()) {
            showControls()
        }

        if (!isCameraVisible) {
            callView?.onPause()
        }
        callView = null

        // Unbinds only when a service instance was received, and clears the reference so it is not
        // unbound twice.
        inCallService?.let {
            unbindService(serviceConnection)
            inCallService = null
        }

        // Disposed only when really finishing, not when the activity is recreated for a
        // configuration change.
        if (isFinishing) {
            pipController.dispose()
        }
        unregisterEventBus()
    }


    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        pipController.enterPipOnLeave()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        Timber.d("onPictureInPictureModeChanged: $isInPictureInPictureMode")
        // A change seen while only CREATED, i.e. after onStop, is reported to
        // onPictureInPictureChanged as false.
        if (lifecycle.currentState == Lifecycle.State.CREATED) {
            onPictureInPictureChanged(false)
        }
    }

    /**
     * Delivered on the main thread because it starts an activity; the other subscribers here run
     * on the poster's thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReturnToCallEvent(event: ReturnToCallEvent) {
        Timber.d("onReturnToCallEvent: $event")
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        startActivity(
            Intent(this, InCallActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars are hidden again on focus, except while the chat box is shown.
        if (hasFocus && !isChatBoxVisible()) {
            hideSystemBars()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        getSharingSession()?.onActivitySaveInstanceState(this, outState)
    }

    // Menu Callbacks
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow acts as Back; other items are left unconsumed.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    /**
     * Sticky, so a join posted before registration is still delivered when the subscriber
     * registers.
     */
    @Subscribe(sticky = true)
    fun onGssSessionJoined(event: GssSessionJoinedEvent) {
        if (event.isSuccessful) refreshCallState()
        else if (event.isSessionUserExceeded) {
            Timber.e("rejoined session but it is full.")
            finish()
        }
        // Removed after handling so a later registration does not replay the same join.
        EventBus.getDefault().removeStickyEvent(event)
    }

    companion object {
        const val CAM_PERMISSION_KEY = "cam_permission_key"
    }

    //</editor-fold>
}
