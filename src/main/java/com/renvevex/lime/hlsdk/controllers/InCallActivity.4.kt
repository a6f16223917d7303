package com.renvevex.lime.hlsdk.controllers

import android.app.NotificationManager
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.helplightning.camera.FrozenState
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.pip.PictureInPictureController
import com.renvevex.lime.hlsdk.controllers.pip.PipController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingHost
import com.renvevex.lime.hlsdk.databinding.InCallBinding
import com.renvevex.lime.hlsdk.di.SdkComponentHolder
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.message.datasource.ChatBoxFragment
import com.renvevex.lime.hlsdk.misc.ClickUtils
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarHost
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class InCallActivity : PrivacyScreenActivity(), ActionBarHost,
    HLDialogFragment.HLDialogListener, BackPressHandler, ImageUriListener,
    ScreenLifecycle, Pausable, ParticipantActionsListener, OptionsListener,
    PanelListener, CallStatusListener, ControlsListener, ScreenSharingHost, PipController {

    companion object

    var pageIndex = 0

    /* — Core dependencies — */
    lateinit var inCallViewModel: InCallViewModel

    /* — Service / UI — */
    var inCallService: InCallService? = null

    var isInForeground = false
    var actionBarVisible = false
    var callView: RenderSurfaceView? = null
    var notificationManager: NotificationManager? = null
    var currentDialog: AlertDialog? = null

    /* — PiP — */
    var pipController: PictureInPictureController? = null
    lateinit var inCallNotificationManager: InCallNotificationController
    lateinit var gestureRouter: TouchGestureHandler

    /* — Bluetooth / PDF — */
    var pdfiumCore: PdfiumCore? = null
    var bluetoothViewModel: BluetoothViewModel? = null

    val mainHandler = Handler(Looper.getMainLooper())

    lateinit var serviceConnection: ServiceConnection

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
            // The flag is set before showing so later events return early. If neither message
            // applies, it stays false and a later event may still show one.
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

    @Subscribe
    fun handlePhotoLockAcquiredEvent(photoLockAcquiredEvent: PhotoLockAcquiredEvent) {
        // A lock taken by another participant releases the local gesture lock of that type. The
        // local participant's own acquisitions are ignored.
        if (photoLockAcquiredEvent.participant != HLGssVideoManager.localParticipant) {
            gestureRouter.releaseLockForType(photoLockAcquiredEvent.lockType)
        }
    }

    @Subscribe
    fun handlePhotoLockDeniedEvent(photoLockDeniedEvent: PhotoLockDeniedEvent) {
        val gssSession = HLGssVideoManager.gssSessionState
        val photoLocks = gssSession.photoLocks
        if (photoLocks == null || photoLocks.isEmpty()) {
            return
        }
        // Only the first entry's key is used. With several holders, the name depends on the map's
        // iteration order.
        val participantId = photoLocks.entries.iterator().next().key
        // This falls back to "Anonymous" when the participant is unknown or has no name.
        val participantName = HLGssVideoManager.getParticipantFromId(participantId)?.name ?: "Anonymous"
        val alertMessage = getString(R.string.userLockDescription, participantName)
        inCallNotificationManager.showMessage(alertMessage, NotificationColorType.ALERT)
    }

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

    fun handleSaveImageError() {
        showToast(R.string.error_saving_image)
        HLGssVideoManager.exitPhotoMode()
    }

    fun attachToControllers(inCallActivity: InCallActivity) {
        // If the service is not bound, neither controller gets a host.
        inCallService?.cameraController?.host = inCallActivity
        inCallService?.screenSharingController?.host = inCallActivity
    }

    /**
     * Toggles the frozen state of the field; in face-to-face mode the gesture router handles it instead.
     */
    fun toggleFreeze() {
        // The frozen state is read once, and whichever branch runs sets the field to its negation.
        val isFrozen = HLGssVideoManager.isFrozen
        // Every role except FACE_TO_FACE ends up toggling freezeField. FACE_TO_FACE applies a
        // gesture lock instead.
        if (HLGssVideoManager.localRoleType.value == RoleType.RECEIVER &&
            sharingSession?.frozenState != FrozenState.FREEZING) {
            HLGssVideoManager.freezeField(!isFrozen)
            return
        }
        if (HLGssVideoManager.localRoleType.value == RoleType.FACE_TO_FACE) {
            gestureRouter.applyLock()
            return
        }
        HLGssVideoManager.freezeField(!isFrozen)
    }

    override fun getSettings(): TelestrationTool? = gestureRouter.getGestureCallback()

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This runs before the isActive check, so the camera state machine is cleared even when
        // the call has already ended.
        if (requestCode == 300) {
            HLGssVideoManager.cameraStateMachine.active = false
        }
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
            sharingSession?.onActivityResult(
                this,
                requestCode,
                resultCode,
                data
            )
        }

        val shareMode: ShareMode
        // Non-OK results do nothing beyond the steps above.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                shareMode = ShareMode.LibraryPhoto
            } else if (requestCode == 300) {
                shareMode = ShareMode.CapturePhoto
            } else if (requestCode == 101) {
                try {
                    val stream = data?.data
                        ?: throw NullPointerException("Data is null, but shouldn't be")
                    onImageSelected(stream)
                } catch (e: Exception) {
                    Timber.e(e)
                }

                // Request 101 hands the URI to onImageSelected and returns without loading a
                // shared photo. A missing URI is only logged.
                return
            } else {
                return
            }

            // The URI may be null here and is passed on unchanged.
            val imageUri = data?.data
            loadSharedPhoto(imageUri, shareMode)
        }
    }

    @Subscribe
    fun onCallDidFreezeTaskField(callDidFreezeTaskFieldEvent: CallDidFreezeTaskFieldEvent) {
        // show a notification when the field has been frozen
        if (callDidFreezeTaskFieldEvent.isFrozen) {
            // A null role is only logged, and roles outside these three get no message.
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

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        sharingSession?.onConfigurationChanged()

        // Get information on the document if present.
        val docNum = currentDocPage
        val quadrantId = inCallBinding.qkoSelectContainer.qkoController.qkoId

        // Re-inflate the layout for the new configuration
        val tempBinding = InCallBinding.inflate(layoutInflater, null, false)
        inCallBinding = tempBinding
        // The notification controller is rebuilt because the old one holds a view from the
        // discarded binding.
        inCallNotificationManager =
            InCallNotificationController(inCallBinding.notificationLayout, this)

        // Re-attach
        this.setContentView(inCallBinding.root)

        // Reload document if necessary.
        if (docNum != null)
            openDocument(false, docNum)

        // Restore the position of any QKO views.
        if (quadrantId != null)
            inCallViewModel.sendObtainQkoPosition(quadrantId)

        // The gesture router and touch listener are re-attached because inputFrame is a new view
        // in the new layout.
        initGestureRouter()
        inCallBinding.inputFrame.setOnTouchListener(this.onTouchListener)

        setupViewPager()
        updateRenderLayout()
        syncWithViewModel()
        setClickListeners()

        if (bluetoothViewModel != null) {
            inCallViewModel.setUiPromptFlag()
        }

        // Re-apply the current share controls state
        inCallViewModel.shareControlsStateLive.value?.let {
            // This is skipped when no share controls state has been posted yet.
            updateAudioPlusControls(it)
        }

        // reconstruction of the certain fragments when device rotate
        supportFragmentManager.findFragmentById(R.id.settings_fragment_container)
            ?.also {
                // The same fragment instance is removed and re-added so its view is recreated
                // inside the new layout's container. commitAllowingStateLoss avoids an
                // IllegalStateException if state has already been saved.
                supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
                supportFragmentManager.beginTransaction().add(R.id.settings_fragment_container, it)
                    .commitAllowingStateLoss()
            }

        // The picture-in-picture state is re-applied only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            onPictureInPictureChanged(isInPictureInPictureMode)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        Timber.v("onCreate")

        // DI
        SdkComponentHolder.getSdkComponent().plus().build().inject(this)

        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        // Night mode is set before super.onCreate so the activity is created in night mode from
        // the start rather than being recreated once AppCompat applies it.
        super.onCreate(savedInstanceState)
        // The view model store belongs to HLGssVideoManager rather than this activity, so the
        // instance follows that owner's lifetime instead of this screen's.
        inCallViewModel = ViewModelProvider(HLGssVideoManager, inCallViewModelFactory).get(InCallViewModel::class.java)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        pdfiumCore = PdfiumCore(applicationContext)

        isInForeground = false
        attachToControllers(this@InCallActivity)
        sharingSession?.onActivityCreated(this, savedInstanceState)
        inCallNotificationManager =
            InCallNotificationController(inCallBinding.notificationLayout, this)
        pipController = PictureInPictureController(this, this)

        setClickListeners()
        observeViewModel()

        initCallState()

        // The media session starts if either the microphone or the camera permission is granted.
        // With neither, it is not started here.
        if (PermissionsUtil.checkMicrophonePermission(this) ||
            PermissionsUtil.checkCameraPermission(this)) {
            startMediaSession()
        }

        HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.INFO, "entered in call screen.")

        initGestureRouter()
        setupViewPager()

        // Give gesture router to session immediately after it has been created.
        inCallViewModel.gestureRouter = gestureRouter
        inCallViewModel.updateUiState()

        val showNetworkView = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("debug_mode", false)
        // The network indicator is shown only when "debug_mode" is set. Otherwise the layout's own
        // visibility is kept.
        if (showNetworkView) {
            inCallBinding.networkIndicatorView.visibility = View.VISIBLE
        }
        refreshView()
        registerEventBus()

        // Reopen the shared document if necessary.
        if (HLGssVideoManager.isDocSharing) {
            // currentPage is 1-based and openDocument takes a 0-based index. Page 3 opens index 2,
            // and a missing page defaults to 1, which opens index 0.
            val page = inCallViewModel.uiStateLive.value?.docSharingControls?.currentPage ?: 1
            openDocument(false, (page - 1))
        }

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
        HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.DEBUG, "onFirstFrameReady")
        ClickUtils.animateView(waitingForVideosLayout, 1000L, 195)
    }

}
