/*
 * Runs the media side of an active call as an abstract bound Android service that subclasses
 * finish by handling captured screen images. onCreate builds the camera controller, phone-state
 * monitor and screen-sharing manager, then subscribes to HLGssVideoManager LiveData with
 * observeForever and to the default EventBus. From then on, state changes flow into the camera
 * controller, the render ring buffer and the minimized-call view holder. onDestroy undoes each
 * subscription, and onCallEnded or a hang-up intent stops the service.
 */
package com.renvevex.lime.hlsdk.services

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import android.text.TextUtils
import androidx.lifecycle.Observer
import com.opentok.android.AudioDeviceManager
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.client.HLCall
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.HLClientDelegate
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.CameraControls
import com.renvevex.lime.hlsdk.controllers.CallControlsListener
import com.renvevex.lime.hlsdk.controllers.InCallCameraController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingController
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingManager
import com.renvevex.lime.hlsdk.di.SdkComponentHolder
import com.renvevex.lime.hlsdk.misc.MediaFileHelper
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.av.PhoneStateMonitor
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.CaptureModeScreenshotRequestedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ShouldTakeFrozenImageEvent
import com.renvevex.lime.hlsdk.models.renderer.Buffer
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.RenderModel
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import java.lang.ref.WeakReference
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

abstract class InCallService : Service(), HLClientDelegate {

    /**
     * Set by the service component's inject call at the very start of onCreate; reading it before
     * that throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var appNameRepository: AppNameRepository

    /**
     * Built once with this instance; onCreate hands it this service again and onDestroy hands it
     * null.
     */
    private val binder = InCallServiceBinder(this)

    /**
     * Assigned once in onCreate after its start() call; any access before onCreate throws because
     * the property is lateinit.
     */
    lateinit var cameraController: InCallCameraController
        private set
    /**
     * Its phone-state listener is registered in onCreate and unregistered in onDestroy, so the two
     * calls stay paired.
     */
    private lateinit var openTokAudioManger: PhoneStateMonitor
    lateinit var screenSharingController: ScreenSharingController
        private set

    /**
     * Holds the mode seen before the latest change, so onPhotoModeChanged can compare old and new;
     * it starts at off and is written only after a change is handled.
     */
    private var photoMode: PhotoMode = PhotoMode.PHOTO_MODE_OFF
    /**
     * Stays null until the first non-null role arrives; onRoleTypeChanged compares against it to
     * detect real role switches.
     */
    private var currentRole: RoleType? = null

    private val callQualityObserver = Observer<HLCallQuality>{
        if (it != null) {
            applyCallQuality(it)
        }
    }

    private val isCameraOnObserver = Observer<Boolean> {
        onCameraOnChanged(it)
    }

    private val localRoleTypeObserver = Observer<RoleType> {
        onRoleTypeChanged(it)
    }

    private val photoModeObserver = Observer<PhotoMode> {
        if (it != null) {
            onPhotoModeChanged(it)
        }
    }

    /**
     * A bitmap is pushed to the render buffer only while document sharing is active; other bitmaps
     * and null are ignored.
     */
    private val docSharingResourceObserver = Observer<Bitmap?> {
        if (it != null && HLGssVideoManager.isDocSharing) {
            loadBitmap(it)
        }
    }

    private val screenSharingStateObserver = Observer<ScreenSharing> {
        onScreenSharingChanged(it)
    }

    /**
     * The mini view is updated only while the call is minimized and a task type is present.
     */
    private val taskFieldTypeObserver = Observer<TaskFieldType> {
        if (HLClient.isCallMinimized() && it != null)
            HLClient.miniViewHolder?.updateCallMiniView(it)
    }

    /**
     * Acts only when trySetVideoEnabled returns true, then branches on the flag; a null value
     * throws NullPointerException at the !! call.
     */
    private fun onCameraOnChanged(_isVideoEnabled: Boolean?) {
        if (cameraController.trySetVideoEnabled(_isVideoEnabled!!)) {
            if (_isVideoEnabled) {
                cameraController.release()
            } else {
                cameraController.resume()
            }
        }
    }

    /**
     * Screen capture is requested only when the local participant is the named presenter and
     * sharing has not started yet. Example: if the presenter is the local id and isScreenSharing
     * is false, it requests capture; if isScreenSharing is true, it does nothing.
     */
    private fun onScreenSharingChanged(_screenSharing: ScreenSharing){
        if (HLGssVideoManager.localParticipant.participantId == _screenSharing.presenter) {
            if (_screenSharing.isScreenSharing.not()) {
                screenSharingController.requestScreenCapture()
            }
        }
    }

    /**
     * Every bind gets the same binder instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCallEnded(call: HLCall, reason: String) {
        Timber.d("onCallEnded")
        // The device camera is released on the camera thread before that thread quits.
        cameraController.resume()
        cameraController.stopCapture()
        AudioDeviceManager.getAudioDevice()?.onPause()
        // The notification is removed and the service stops, once it is also unbound.
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Clearing the minimized call before stopSelf keeps the mini view from showing a call that
        // has ended.
        HLClient.miniViewHolder?.clearMinimizedCall()
        stopSelf()
    }

    /**
     * LiveData.observeForever delivers the current value at once if one is set. Because of that,
     * both controllers must be assigned before the observers are added, or the first callback
     * would hit an uninitialized lateinit.
     */
    override fun onCreate() {
        SdkComponentHolder.sdkComponent.serviceComponentFactory.create().inject(this)
        super.onCreate()
        binder.setService(this)
        // The delegate keeps only a weak reference, so it does not keep a destroyed service alive.
        HLClient.hlCallDelegateImpl?.service = WeakReference(this)
        openTokAudioManger = PhoneStateMonitor(this)
        openTokAudioManger.registerPhoneStateListener2()

        val inCallCameraController = InCallCameraController(this)
        inCallCameraController.start()
        cameraController = inCallCameraController

        screenSharingController = ScreenSharingManager(this)

        AudioDeviceManager.getAudioDevice()?.onResume()
        val hlGssVideoManager = HLGssVideoManager
        // Observers added with observeForever have no lifecycle owner, so each one must be removed
        // by hand in onDestroy.
        hlGssVideoManager.callQuality.observeForever(callQualityObserver)
        hlGssVideoManager.isCameraOn.observeForever(isCameraOnObserver)
        hlGssVideoManager.localRoleType.observeForever(localRoleTypeObserver)
        hlGssVideoManager.photoMode.observeForever(photoModeObserver)
        hlGssVideoManager.docSharingResource.observeForever(docSharingResourceObserver)
        hlGssVideoManager.screenSharingState.observeForever(screenSharingStateObserver)
        registerEventBus()
        hlGssVideoManager.taskFieldTypeLiveData.observeForever(taskFieldTypeObserver)
    }

    override fun onDestroy() {
        super.onDestroy()
        binder.setService(null)
        // The shared reference is cleared only if it still points at this instance, so a newer
        // service's registration survives.
        HLClient.hlCallDelegateImpl?.service?.takeIf { it.get() === this }?.clear()
        // A service gone before its call ended (ended for all, not yet answered) no longer hears the
        // end, so its device camera is released now.
        cameraController.resume()
        openTokAudioManger.unregisterPhoneStateListener()
        stopForeground(STOP_FOREGROUND_REMOVE)
        unregisterEventBus()

        val hlGssVideoManager = HLGssVideoManager
        hlGssVideoManager.callQuality.removeObserver(callQualityObserver)
        hlGssVideoManager.isCameraOn.removeObserver(isCameraOnObserver)
        hlGssVideoManager.localRoleType.removeObserver(localRoleTypeObserver)
        hlGssVideoManager.photoMode.removeObserver(photoModeObserver)
        hlGssVideoManager.docSharingResource.removeObserver(docSharingResourceObserver)
        hlGssVideoManager.screenSharingState.removeObserver(screenSharingStateObserver)
        hlGssVideoManager.taskFieldTypeLiveData.removeObserver(taskFieldTypeObserver)
    }

    /**
     * With no thread mode given, EventBus calls these handlers on the thread that posted the
     * event.
     */
    @Subscribe
    fun onCallWantsToFreezeLocalField(event: CallWantsToFreezeLocalFieldEvent) {
        cameraController.setSpeakerOn(event.isFrozen)
    }

    @Subscribe
    fun onCameraOnOffEvent(event: CameraOnOffEvent) {
        refreshImageTypes()
    }

    @Subscribe
    fun onCaptureModeScreenshotRequested(event: CaptureModeScreenshotRequestedEvent) {
        Timber.d("onCaptureModeScreenshotRequested: $event")
        // The listener decodes the frame and uploads it as a JPEG, then passes the returned
        // resource id to captureScreenshot. Any exception, including a null frame hitting !!,
        // cancels the pending screenshot request instead.
        cameraController.setFrameListener { imageData, size ->
            try {
                val bitmap = MediaFileHelper.decodeFrozenImage(
                    this,
                    imageData!!,
                    size
                )
                // Upload the screenshot image
                HLGssVideoManager.gssResourceManager.uploadPhoto(
                    "Screenshot Image",
                    bitmap,
                    "image/jpeg",
                    false
                ){ resourceId ->
                    HLGssVideoManager.screenCaptureManager.captureScreenshot(resourceId)
                }
            } catch (e: Exception) {
                Timber.e(e, "Error screenshotting")
                with (HLGssVideoManager.screenCaptureManager) {
                    cancelScreenshot(requestId)
                }
            }
        }
    }

    @Subscribe
    fun onParticipantAdded(event: ParticipantAddedEvent?) {
        Timber.d("onParticipantAdded:  ${event?.stateParticipant}")

        // Example: when the first remote participant joins, the size is 1 and the user returns to
        // the full call screen; with 2 or more participants, only the mini view title is
        // refreshed.
        if (HLGssVideoManager.remoteParticipants.size == 1) {
            Timber.d("Single participant joined call while in minimized state -> return to call screen")
            HLClient.miniViewHolder?.returnToActiveCall()
        } else {
            HLClient.miniViewHolder?.refreshCallTitle()
        }
    }

    @Subscribe
    fun onParticipantDeleted(event: ParticipantDeletedEvent?) {
        Timber.d("onParticipantDeleted: ${event?.stateParticipant}")
        HLClient.miniViewHolder?.refreshCallTitle()
    }

    @Subscribe
    fun onShouldTakeFrozenImage(event: ShouldTakeFrozenImageEvent) {
        cameraController.setSpeakerOn(true)
    }

    abstract override fun onScreenCaptured(call: HLCall, image: Bitmap)

    /**
     * The mini-view extra and the hang-up action are checked separately, so one intent can trigger
     * both.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("onStartCommand")
        if (intent?.getBooleanExtra("com.renvevex.lime.start_mini_view", false) == true) {
            Timber.d("Start call in minimized state")
            HLClient.miniViewHolder?.minimizeActiveCall()
        }
        if (intent != null && TextUtils.equals(intent.action, "com.renvevex.lime.HANGUP")) {
            HLClient.hlGaldrClient.sendUserLogEvent(
                LogLevel.INFO,
                "user touched hang up in call from notification."
            )
            // The end-for-all extra defaults to false, so a plain hang-up ends the call only for
            // this user.
            binder.hangUp(intent.getBooleanExtra("com.renvevex.lime.HANGUP.end_for_all", false))
            // A call that is still ending (for all) stops the service once it has ended.
            if (!HLGssVideoManager.isActive) stopSelf()
        }
        // START_NOT_STICKY stops the system from recreating the service after it is killed.
        return START_NOT_STICKY
    }

    private fun applyCallQuality(newQuality: HLCallQuality) {
        cameraController.setCallQuality(newQuality.status)
    }

    /**
     * Only a mini view that is a RenderSurfaceView gets its renderables refreshed; otherwise
     * nothing happens.
     */
    fun refreshImageTypes() {
        val miniView = HLClient.miniViewHolder?.minimizedCall?.value?.miniView
        if (miniView is RenderSurfaceView) {
            updateImageTypesForRenderSurface(miniView)
        }
    }

    /**
     * Camera actions run only when the role really changes, but the refresh and the currentRole
     * update run for every non-null role. Example: FACE_TO_FACE to HELPER resets the camera, while
     * RECEIVER to HELPER does not. A null role skips all of that but still reaches the mini-view
     * update below, because null differs from RECEIVER.
     */
    private fun onRoleTypeChanged(newRoleTypeUsedWhileGalley: RoleType?) {
        if (newRoleTypeUsedWhileGalley != null) {
            if (newRoleTypeUsedWhileGalley != currentRole) {

                when (newRoleTypeUsedWhileGalley) {
                    RoleType.RECEIVER -> {
                        cameraController.reset()
                    }

                    RoleType.FACE_TO_FACE -> {
                        cameraController.pause()
                    }

                    RoleType.HELPER -> {
                        // only a switch from face-to-face resets the camera
                        if (currentRole == RoleType.FACE_TO_FACE) {
                            cameraController.reset()
                        }
                    }

                    RoleType.SOURCE_PREVIEW -> {
                        cameraController.stop()
                    }

                    else -> Unit
                }
            }

            refreshImageTypes()
            currentRole = newRoleTypeUsedWhileGalley
        }

        // update the task shown in the mini view
        if (newRoleTypeUsedWhileGalley != RoleType.RECEIVER) {
            val taskFieldType = HLGssVideoManager.taskFieldTypeLiveData.value
            if (HLClient.isCallMinimized() && taskFieldType != null)
                HLClient.miniViewHolder?.updateCallMiniView(taskFieldType)
        }
    }

    /**
     * Leaving freeze for off calls setSpeakerOn(false) only while the local role is RECEIVER.
     * Entering freeze or GHOP loads the give-help bitmap if one exists. The stored mode is updated
     * last, so the comparison sees the previous value.
     */
    private fun onPhotoModeChanged(newPhotoMode: PhotoMode) {
        val hlGssVideoManager = HLGssVideoManager
        with(newPhotoMode) {
            when (this) {
                PhotoMode.PHOTO_MODE_OFF -> {
                    if (this@InCallService.photoMode == PhotoMode.PHOTO_MODE_FREEZE && hlGssVideoManager.localRoleType.value == RoleType.RECEIVER)
                        cameraController.setSpeakerOn(false)
                }

                PhotoMode.PHOTO_MODE_FREEZE, PhotoMode.PHOTO_MODE_GHOP -> {
                    hlGssVideoManager.giveHelpBitmap?.let {
                        loadBitmap(it)
                    }
                }

                else -> Unit
            }
        }
        refreshImageTypes()
        this@InCallService.photoMode = newPhotoMode
    }

    fun loadBitmap(bitmap: Bitmap){
        // The bitmap is written into the ring buffer first. The posted event then lets subscribers
        // recompute the photo transform against the new image before the renderables are
        // refreshed.
        BufferManager.writeARGBToRing(bitmap, Buffer.ImageEnum.ARGB)
        EventBus.getDefault().post(PhotoTransformationMatrixChangedEvent())
        refreshImageTypes()
    }

    fun toggleTorch(): Boolean {
        return cameraController.isRunning()
    }

    /**
     * Nothing is queued until state render data with a local render participant exists; the update
     * runs through the view's queueEvent, not on the caller's thread.
     */
    fun updateImageTypesForRenderSurface(view: RenderSurfaceView) {
        val stateRenderData = HLGssVideoManager.stateRenderData
        if (stateRenderData?.localRenderParticipant != null) {
            view.queueEvent { RenderModel.updateRenderables(stateRenderData) }
        }
    }

    private fun registerEventBus() {
        val eventBus = EventBus.getDefault()
        // EventBus throws if the same subscriber registers twice, so the check keeps repeated
        // calls harmless.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    private fun unregisterEventBus() {
        val eventBus = EventBus.getDefault()
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }
    }

    /**
     * Lets subclasses drop the foreground notification without stopping the service.
     */
    protected fun stopForegroundNotification() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }


    /**
     * Reads the LiveData's current value at call time, so it is null until a role has been
     * published.
     */
    val localRoleType: RoleType?
        get() = HLGssVideoManager.localRoleType.value
}
