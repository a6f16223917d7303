/*
 * Keeps the in-call screen's state as LiveData and turns session changes and user actions into
 * that state. Input arrives from HLGssVideoManager's callQuality and docSharingMode LiveData, from
 * EventBus subscriptions and from a one-second ticker. Most paths end in updateUiState, which
 * rebuilds the on-screen, audio-plus, primary bar and on-screen bar states and then calls
 * refreshDocControlsState for the telestration bar. User actions go out as state commands or
 * gssClient calls. Uploads chain generateResourceId, uploadResourceWithId and a follow-up command,
 * and route failures to onUploadFailed; the registrations made in init are undone in onCleared.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator
import com.renvevex.libballyhooj.gss.TelestrationType
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.ParamsBase
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusStates.AudioPlusMode
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusStates.AudioPlusState
import com.renvevex.lime.hlsdk.controllers.state.BarUiState
import com.renvevex.lime.hlsdk.controllers.state.OnScreenStates
import com.renvevex.lime.hlsdk.controllers.state.PrimaryActionBarStates
import com.renvevex.lime.hlsdk.events.KnowledgeShareEvent
import com.renvevex.lime.hlsdk.events.QuickKnowledgeSelectedEvent
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent
import com.renvevex.lime.hlsdk.events.TelestrationDeletedEvent
import com.renvevex.lime.hlsdk.misc.ImageRepository
import com.renvevex.lime.hlsdk.misc.MediaStoreWriter
import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioDeviceSwitchError
import com.renvevex.lime.hlsdk.models.gss.events.CaptureModeScreenshotRequestedEvent
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.QkoCreatedEvent
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableKnowledge
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.views.ColorOption
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.TouchGestureHandler
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationKillEvent
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * The in-call screen's state: the button bars, the shared document and photo, telestration tool
 * and colour, one-shot requests to the screen, and the user's actions, sent to the call through
 * HLGssVideoManager.
 */
class InCallViewModel(
    private val context: Context,
    private val imageRepository: ImageRepository,
    private val mediaStoreWriter: MediaStoreWriter
) : ViewModel() {

    /**
     * loaded mirrors TelestrationManager's has2dOrArTelestration at the last
     * refreshDocControlsState, and starts false.
     */
    data class TelestrationState(val loaded: Boolean)
    /**
     * Wrapped again on each refresh, so observers get a fresh State object even when loaded is
     * unchanged.
     */
    data class State(val telestration: TelestrationState?)

    /**
     * The same object the rest of this class reads and commands, exposed to the screen.
     */
    val hlGssVideoManager = HLGssVideoManager

    // Document being shared: its local copy and the password it opens with.
    var localUri: Uri? = null
    /**
     * Cleared together with localUri when notifyDocSharingChanged reports DOC_SHARING_OFF.
     */
    var currentOverlayId: String? = null
    val documentUri: Uri? get() = localUri
    val documentPassword: String? get() = currentOverlayId

    /**
     * Only read by updateUiState, where PHOTO_MODE_GHOP marks take-photo as selected; this class
     * never assigns it, and assigning it does not rebuild the state.
     */
    var photoMode: PhotoMode = PhotoMode.PHOTO_MODE_OFF
    /**
     * Null until the screen sets it; tool, colour and clear calls then skip the router but still
     * refresh the bar state.
     */
    var gestureRouter: TouchGestureHandler? = null

    /**
     * Each assignment reruns updateUiState, even with an unchanged value, so the camera-dependent
     * flags (share my camera, start video, camera disabled) follow the permission at once.
     */
    var cameraPermissionGranted = false
        set(value) {
            field = value
            updateUiState()
        }
    /**
     * Each assignment reruns updateUiState, even with an unchanged value.
     */
    var micPermissionGranted = false
        set(value) {
            field = value
            updateUiState()
        }
    /**
     * Mirrors the permission flag, so it is false until cameraPermissionGranted is set.
     */
    val hasCamera: Boolean get() = cameraPermissionGranted
    val hasMicrophone: Boolean get() = micPermissionGranted

    /**
     * Changed by setTool(mode), enterEditQkoMode, setTelestrationTool (back to TELESTRATION_TOOL)
     * and by a QKO created by this user.
     */
    var currentTool: TelestrationMode = TelestrationMode.TELESTRATION_TOOL
        private set
    /**
     * May be null through setTool(tool); the gesture router then still gets PEN from
     * setTelestrationColor, while the bar state is built with null.
     */
    private var telestrationTool: TelestrationTool? = TelestrationTool.PEN
    private var telestrationColor: ColorOption = ColorOption.RED
    /**
     * Once setUiPromptFlag sets it, it stays true for the life of the view model.
     */
    private var telestrationModeEnabled = false
    // Set by a tap on Draw; the next on-screen state shows the menu for it, once.
    private var telestrationMenuAsked = false
    /**
     * Passed unchanged to the primary and on-screen bar factories; the secondary bar gets null in
     * its place when it is NONE.
     */
    private var openButton: ButtonType = ButtonType.NONE
    private var selectedParticipantId: String? = null
    /**
     * The last quality seen that is neither AUDIO_PLUS nor UNKNOWN, so leaving audio-plus has a
     * video level to return to; R720P if no other has been seen.
     */
    private var lastVideoQuality = HLCallQuality.Status.R720P
    /**
     * Page count from the local document, used for the total only while the session reports no
     * positive total.
     */
    private var docPageCount = 0
    /**
     * One-based; updateUiState overwrites it with the session's page whenever that is above zero.
     */
    private var docCurrentPage = 1

    /**
     * Each state below comes as a private MutableLiveData plus a read-only LiveData over the same
     * object.
     */
    private val uiState = MutableLiveData<InCallOnScreenUiState>()
    val uiStateLive: LiveData<InCallOnScreenUiState> = uiState
    private val shareControlsState = MutableLiveData<AudioPlusState>()
    val shareControlsStateLive: LiveData<AudioPlusState> = shareControlsState
    private val cameraControlsState = MutableLiveData<PrimaryActionBarStates.PrimaryActionBarUiState>()
    val cameraControlsStateLive: LiveData<PrimaryActionBarStates.PrimaryActionBarUiState> = cameraControlsState
    private val docControlsState = MutableLiveData<BarUiState.SecondaryActionBarUiState>()
    val docControlsStateLive: LiveData<BarUiState.SecondaryActionBarUiState> = docControlsState
    private val micControlsState = MutableLiveData<OnScreenStates.OnScreenUiState>()
    val micControlsStateLive: LiveData<OnScreenStates.OnScreenUiState> = micControlsState
    private val mutableState = MutableLiveData(State(TelestrationState(false)))
    val state: LiveData<State> = mutableState

    val countdownSecondsData = MutableLiveData<Int>()
    val countdownSecondsLive: LiveData<Int> = countdownSecondsData
    /**
     * Set true by onAudioPlusLabelTouched; the screen clears it.
     */
    val showAudioPlusPrompt = MutableLiveData(false)
    val showAudioPlusPromptLive: LiveData<Boolean> = showAudioPlusPrompt
    /**
     * True while an upload runs; false after success, failure or cancelResourceUpload.
     */
    val loadingState = MutableLiveData(false)
    val loadingStateLive: LiveData<Boolean> = loadingState
    /**
     * No initial value: observers get nothing until the first onPageChanged.
     */
    val isFirstDocPage = MutableLiveData<Boolean>()

    // One-shot values: the screen handles each and sets it back to null or false.
    val pendingNotification = MutableLiveData<NotificationEvent?>()
    val pendingNotificationLive: LiveData<NotificationEvent?> = pendingNotification
    /**
     * Holds events that arrive while one is pending, oldest first; showNextNotification moves the
     * head into pendingNotification.
     */
    private val notificationQueue = ArrayDeque<NotificationEvent>()
    /**
     * Carries TRANSMITTING_PHOTO_OR_DOCUMENT when an upload is cancelled or fails.
     */
    val callQualityNotification = MutableLiveData<NotificationKillEvent?>()
    val callQualityNotificationLive: LiveData<NotificationKillEvent?> = callQualityNotification
    /**
     * onKnowledgeSelected sets exactly one of pdfUri and imageUri for each event.
     */
    val pdfUri = MutableLiveData<Uri?>()
    val pdfUriLive: LiveData<Uri?> = pdfUri
    val imageUri = MutableLiveData<Uri?>()
    val imageUriLive: LiveData<Uri?> = imageUri
    /**
     * The getter, the field and the LiveData below are one object; sendObtainQkoPosition writes
     * it.
     */
    val selectedOverlayIdData = MutableLiveData<String?>()
    val selectedOverlayId: MutableLiveData<String?> get() = selectedOverlayIdData
    val selectedOverlayIdLive: LiveData<String?> = selectedOverlayIdData
    /**
     * Set true for each PhotoTransformationMatrixChangedEvent, possibly posted from a background
     * thread.
     */
    val photoTransformChanged = MutableLiveData(false)
    val photoTransformChangedLive: LiveData<Boolean> = photoTransformChanged
    val bluetoothErrorFlag = MutableLiveData(false)
    val bluetoothErrorLive: LiveData<Boolean> = bluetoothErrorFlag
    /**
     * Set true after leaving photo mode or document sharing.
     */
    val resetMatrixFlag = MutableLiveData(false)
    val resetMatrixFlagLive: LiveData<Boolean> = resetMatrixFlag
    val snackbarMessage = MutableLiveData<Int?>()
    val snackbarMessageLive: LiveData<Int?> = snackbarMessage
    // True asks the screen for the merge dialog, false tells it document sharing stopped.
    private val mergeRequested = MutableLiveData<Boolean>()
    /**
     * Same LiveData as mergeRequested, so true shows the control and false hides it.
     */
    val cancelButtonVisible: LiveData<Boolean> = mergeRequested

    /**
     * Set as soon as the start or stop request goes to gssClient; nothing here reads a reply.
     */
    private val screenSharingActive = MutableLiveData(false)
    val screenSharingActiveLive: LiveData<Boolean> = screenSharingActive
    /**
     * Same LiveData as screenSharingActiveLive.
     */
    val selfScreenSharingVisible: LiveData<Boolean> = screenSharingActive

    /**
     * Example: R720P, then AUDIO_PLUS, then UNKNOWN leaves lastVideoQuality at R720P, so
     * resetCallQuality goes back to 720p; every change still rebuilds the UI state.
     */
    private val callQualityObserver = Observer<HLCallQuality> { quality ->
        if (quality.status != HLCallQuality.Status.AUDIO_PLUS && quality.status != HLCallQuality.Status.UNKNOWN) {
            lastVideoQuality = quality.status
        }
        updateUiState()
    }
    /**
     * The stop signal fires only while a local document copy is held; once notifyDocSharingChanged
     * has cleared localUri, a later OFF sends nothing.
     */
    private val docSharingModeObserver = Observer<DocSharingMode> { mode ->
        if (mode == DocSharingMode.DOC_SHARING_OFF && localUri != null) {
            mergeRequested.value = false
        }
        updateUiState()
    }

    /**
     * greenrobot EventBus throws when a subscriber registers twice, so registration is guarded.
     */
    init {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // observeForever has no lifecycle owner, so these observers live until onCleared removes
        // them; LiveData requires this call on the main thread, so the view model must be built
        // there.
        HLGssVideoManager.callQuality.observeForever(callQualityObserver)
        HLGssVideoManager.docSharingMode.observeForever(docSharingModeObserver)
        // Emits at once and then every second until viewModelScope is cancelled on clear; each
        // tick is handed to VideoStreamQualityCollector with this view model.
        viewModelScope.launch {
            flow {
                while (true) {
                    emit(Unit)
                    delay(1000)
                }
            }.collect(VideoStreamQualityCollector(this@InCallViewModel))
        }
    }

    /**
     * Undoes the two observeForever calls and the EventBus registration made in init.
     */
    override fun onCleared() {
        super.onCleared()
        HLGssVideoManager.callQuality.removeObserver(callQualityObserver)
        HLGssVideoManager.docSharingMode.removeObserver(docSharingModeObserver)
        EventBus.getDefault().unregister(this)
    }

    val localParticipantId: String? get() = HLGssVideoManager.localParticipantId
    val participants: List<StateParticipant> get() = HLGssVideoManager.participants
    /**
     * Null when no participant matches the receiver id, or when the receiver is the local user.
     */
    val receiverName: String?
        get() = HLGssVideoManager.getParticipantFromId(HLGssVideoManager.gssSessionState.receiverId)
            ?.takeIf { it.participantId != localParticipantId }?.name
    val isDocSharing: Boolean get() = HLGssVideoManager.isDocSharing
    /**
     * False whenever document sharing is off, whatever presenter id the session still holds.
     */
    val isCurrentUserDocSharingPresenter: Boolean
        get() = isDocSharing &&
            HLGssVideoManager.gssSessionState.docSharingPresenterParticipantId == localParticipantId
    val isRecordingEnabled: Boolean get() = HLGssVideoManager.gssSessionState.recordingEnabled
    /**
     * Null until callQuality has a value, which updateUiState treats as not audio-plus.
     */
    val callQualityStatus: HLCallQuality.Status? get() = HLGssVideoManager.callQuality.value?.status
    // The microphone is held by a phone call.
    val isMicMuted: Boolean get() = !HLGssVideoManager.micStateMachine.micAllowed

    fun sendUserLog(level: LogLevel, message: String) {
        HLClient.hlGaldrClient.sendUserLogEvent(level, message)
    }

    /**
     * Recomputes every bar and on-screen state from the session.
     */
    fun updateUiState() {
        // Reads everything fresh from the session on each call; a missing local role counts as
        // RECEIVER.
        val session = HLGssVideoManager.gssSessionState
        val local = HLGssVideoManager.localParticipant
        val role = HLGssVideoManager.localRoleType.value ?: RoleType.RECEIVER
        val isPhoto = HLGssVideoManager.isPhotoMode
        val docSharing = isDocSharing
        val presenter = isCurrentUserDocSharingPresenter
        val markup = docSharing && session.docSharingMode == DocSharingMode.MARKUP_MODE
        val navigation = docSharing && session.docSharingMode == DocSharingMode.NAVIGATION_MODE
        val audioPlus = callQualityStatus == HLCallQuality.Status.AUDIO_PLUS
        val helper = role == RoleType.HELPER
        // Example: session page 4 sets docCurrentPage to 4; session page 0 leaves the page from
        // onPageChanged or onDocumentLoaded in place.
        if (docSharing && session.docSharingCurrentPage > 0) docCurrentPage = session.docSharingCurrentPage
        // Example: session total 0 and docPageCount 12 give the text "4 / 12". In the state built
        // next, isTelestrationMenuShown reads telestrationMenuAsked and clears it in one step, so
        // only the first rebuild after setUiPromptFlag shows the menu; a presenter in markup mode
        // gets the navigation button and one in navigation mode the markup button.
        val totalPages = if (docSharing && session.docSharingTotalPages > 0) session.docSharingTotalPages else docPageCount

        set(uiState, InCallOnScreenUiState(
            isOnScreenCallQualityButtonShown = audioPlus,
            isClearSharedContentButtonShown = docSharing || isPhoto,
            isTelestrationMenuShown = telestrationMenuAsked.also { telestrationMenuAsked = false },
            isShareMyCameraShown = helper && hasCamera && !audioPlus,
            isBackToLiveVideoShown = isPhoto && !docSharing,
            docSharingControls = DocSharingControls(
                isShown = docSharing,
                isNavigationModeButtonShown = presenter && markup,
                isMarkupModeButtonShown = presenter && navigation,
                docSharingPageNumberText = if (docSharing) "$docCurrentPage / $totalPages" else null,
                isPdfViewShown = navigation,
                currentPage = docCurrentPage,
                totalPage = totalPages
            ),
            recButtonState = RecordingButtonUiState(
                HLGssVideoManager.hostId == local.participantId || local.isCoHost,
                session.recordingEnabled,
                role != RoleType.FACE_TO_FACE
            )
        ))
        set(shareControlsState, AudioPlusState(
            mode = when {
                // Checked in order: audio-plus with helper, audio-plus alone (receiver or face to
                // face), helper alone, and otherwise the receiver off mode.
                audioPlus && helper -> AudioPlusMode.AUDIO_PLUS_ON_HELPER
                audioPlus -> AudioPlusMode.AUDIO_PLUS_ON_RECEIVER
                helper -> AudioPlusMode.AUDIO_PLUS_OFF_HELPER
                else -> AudioPlusMode.AUDIO_PLUS_OFF_RECEIVER
            },
            showControls = audioPlus && !helper,
            showTitle = audioPlus,
            showStartVideo = audioPlus && !helper && hasCamera,
            labelClickable = audioPlus,
            cameraDisabled = !hasCamera,
            isTakePhotoSelected = photoMode == PhotoMode.PHOTO_MODE_GHOP
        ))
        set(cameraControlsState, PrimaryActionBarStates.createPrimaryActionBarState(
            session, local, HLGssVideoManager.cameraStateMachine, HLGssVideoManager.micStateMachine, openButton
        ))
        set(micControlsState, OnScreenStates.createOnScreenUiState(
            session, local, HLGssVideoManager.cameraStateMachine, openButton
        ))
        // Called last, so the telestration bar and state.loaded are rebuilt along with the other
        // bars on every update.
        refreshDocControlsState()
    }

    /**
     * Rebuilds only the telestration bar and state.loaded; the telestration events and tool
     * changes call it alone, without updateUiState.
     */
    fun refreshDocControlsState() {
        val manager = TelestrationManager.getInstance()
        val hasTelestration = manager.has2dOrArTelestration()
        set(docControlsState, BarUiState.FACTORY.createSecondaryActionBarUiState(
            HLGssVideoManager.gssSessionState,
            HLGssVideoManager.localParticipant,
            telestrationTool,
            telestrationColor,
            openButton.takeIf { it != ButtonType.NONE },
            hasTelestration,
            manager.telestrationModelQKO.hasTelestration(),
            currentTool,
            telestrationModeEnabled
        ))
        set(mutableState, State(TelestrationState(hasTelestration)))
    }

    /**
     * Builds the state only while nothing has been published yet; later calls do nothing.
     */
    fun skipSyntheticDefault() {
        if (uiState.value == null) updateUiState()
    }

    /**
     * Enables telestration mode and asks for the menu once; the rebuild here is the one that shows
     * it.
     */
    fun setUiPromptFlag() {
        telestrationModeEnabled = true
        telestrationMenuAsked = true
        updateUiState()
    }

    /**
     * Changes the mode only; the gesture router is not told.
     */
    fun setTool(mode: TelestrationMode) {
        currentTool = mode
        refreshDocControlsState()
    }

    /**
     * Changes the tool only, with no change to mode or gesture router; null is accepted.
     */
    fun setTool(tool: TelestrationTool?) {
        telestrationTool = tool
        refreshDocControlsState()
    }

    fun enterEditQkoMode() {
        setTool(TelestrationMode.EDIT_QKO)
    }

    /**
     * Unlike setTool(tool), this also returns the mode to TELESTRATION_TOOL and hands the tool and
     * current colour to the gesture router.
     */
    fun setTelestrationTool(tool: TelestrationTool) {
        telestrationTool = tool
        currentTool = TelestrationMode.TELESTRATION_TOOL
        gestureRouter?.setToolAndColor(tool, telestrationColor)
        refreshDocControlsState()
    }

    /**
     * The router gets PEN when no tool is set, since it takes a non-null tool.
     */
    fun setTelestrationColor(color: ColorOption) {
        telestrationColor = color
        gestureRouter?.setToolAndColor(telestrationTool ?: TelestrationTool.PEN, color)
        refreshDocControlsState()
    }

    fun onTelestrationUndone() {
        refreshDocControlsState()
    }

    /**
     * Clears only what the local gesture router holds; nothing is sent to the call.
     */
    fun clearAllGestures() {
        gestureRouter?.clearAll()
        refreshDocControlsState()
    }

    /**
     * Tells the call to clear all telestration, then drops the local models without waiting for a
     * reply.
     */
    fun clearAllAnnotations() {
        HLGssVideoManager.gssClient.telestrationClearAll(HLGssVideoManager.token)
        TelestrationManager.getInstance().clearTelestrationModels()
        refreshDocControlsState()
    }

    /**
     * Stores and logs the id, then rebuilds the state.
     */
    fun selectParticipant(participantId: String?) {
        selectedParticipantId = participantId
        Timber.d("selected participant %s", participantId)
        updateUiState()
    }

    fun applyPhotoTransformFromGss() {
        HLGssVideoManager.setPhotoTransformMatrixFromGSS()
    }

    fun requestCameraOn() = setCameraOn(true)

    fun requestCameraOff() = setCameraOn(false)

    fun stopCameraAndVideo() = setCameraOn(false)

    /**
     * Does nothing without a local participant id. Publishing is started or paused only when a
     * video stream service exists, but the camera-status command is sent either way.
     */
    private fun setCameraOn(on: Boolean) {
        val id = localParticipantId ?: return
        HLGssVideoManager.videoStreamService?.let { if (on) it.startPublishing() else it.pausePublishing() }
        HLGssVideoManager.updateState(HLGssVideoManager.gssSessionState.buildUpdateCameraStatusCommand(id, on))
        updateUiState()
    }

    fun toggleMicrophone() = setAudioOn(!HLGssVideoManager.micOn)

    /**
     * micOn changes even without a local participant id; the mic command is sent only when one
     * exists.
     */
    fun setAudioOn(on: Boolean) {
        HLGssVideoManager.micOn = on
        localParticipantId?.let {
            HLGssVideoManager.updateState(HLGssVideoManager.gssSessionState.buildUpdateMicOnCommand(it, on))
        }
        updateUiState()
    }

    fun requestHelperRole() = updateRole(RoleType.HELPER, localParticipantId)

    fun switchToReceiverRole(participantId: String) = updateRole(RoleType.RECEIVER, participantId)

    fun switchToFaceToFaceRole() = updateRole(RoleType.FACE_TO_FACE, localParticipantId)

    /**
     * Does nothing without a participant id; the role command carries the literal "cooperation" as
     * given.
     */
    private fun updateRole(role: RoleType, participantId: String?) {
        participantId ?: return
        HLGssVideoManager.updateState(
            HLGssVideoManager.gssSessionState.buildUpdateRoleCommand(role, participantId, "cooperation")
        )
    }

    fun setCallQuality(status: HLCallQuality.Status) {
        HLGssVideoManager.setCallQuality(status)
    }

    /**
     * Leaves audio-plus for the video quality used before it.
     */
    fun resetCallQuality() {
        // Example: after R1080P then AUDIO_PLUS, this sets R1080P again.
        HLGssVideoManager.setCallQuality(lastVideoQuality)
    }

    fun onAudioPlusLabelTouched() {
        showAudioPlusPrompt.value = true
    }

    /**
     * Sends the opposite of the session's current setting: recording enabled sends false.
     */
    fun toggleRecordingRequest() {
        HLGssVideoManager.gssClient.setRecordingSettings(HLGssVideoManager.localParticipant.userId, !isRecordingEnabled)
    }

    fun screenSharingStart() {
        HLGssVideoManager.gssClient.screenSharingStart(HLGssVideoManager.token)
        screenSharingActive.value = true
    }

    fun screenSharingStop() {
        HLGssVideoManager.gssClient.screenSharingStop(HLGssVideoManager.token)
        screenSharingActive.value = false
    }

    /**
     * Does nothing when no mini-view holder is set.
     */
    fun restoreMiniView() {
        HLClient.miniViewHolder?.clearMinimizedCall()
    }

    /**
     * The telestration menu was closed: no ask for it is left.
     */
    fun releaseBluetooth() {
        telestrationMenuAsked = false
    }

    fun shareKnowledge() {
        HLGssVideoManager.hlCallDelegate?.onShareKnowledge()
    }

    fun selectQuickKnowledgeOverlay() {
        HLGssVideoManager.hlCallDelegate?.onSelectQuickKnowledgeOverlay()
    }

    /**
     * Selects the overlay again after the screen was rebuilt, if it is still in the call.
     */
    fun sendObtainQkoPosition(overlayId: String) {
        // An id no longer among the overlay images leaves the selection as it was.
        val overlay = TelestrationManager.getInstance().telestrationModelQKO.overlayImages.find { it.uid == overlayId }
        if (overlay != null) selectedOverlayIdData.value = overlayId
    }

    /**
     * Suspends the caller until refreshPlane finishes on the IO dispatcher.
     */
    suspend fun processDrawableOnIo(knowledge: TelestrationDrawableKnowledge) {
        withContext(Dispatchers.IO) {
            knowledge.refreshPlane()
        }
    }

    /**
     * Leaves photo mode only; compare exitPhotoOrDocSharing, which also ends document sharing.
     */
    fun backToLastLiveVideo() {
        HLGssVideoManager.exitPhotoMode()
        resetMatrixFlag.value = true
    }

    /**
     * Each exit runs only if that mode is on; the matrix reset is asked for either way.
     */
    fun exitPhotoOrDocSharing() {
        if (isDocSharing) HLGssVideoManager.documentExit()
        if (HLGssVideoManager.isPhotoMode) HLGssVideoManager.exitPhotoMode()
        set(resetMatrixFlag, true)
    }

    /**
     * Cancels the upload, asks for the transmitting notification to go and ends the loading state,
     * without waiting for the cancel to finish.
     */
    fun cancelResourceUpload() {
        HLGssVideoManager.gssResourceManager.cancelResourceUpload()
        callQualityNotification.value = NotificationKillEvent.TRANSMITTING_PHOTO_OR_DOCUMENT
        loadingState.value = false
    }

    /**
     * Uploads the photo and shows it to everyone in the call, with the GHOP photo mode.
     */
    fun uploadGhopResource(description: String, image: Bitmap?, shareMode: ShareMode) {
        // A null image ends photo mode with nothing uploaded and no loading state.
        if (image == null) {
            HLGssVideoManager.exitPhotoMode()
            return
        }
        Timber.d("uploading %s as %s", description, shareMode)
        loadingState.value = true
        viewModelScope.launch {
            // Downscaling and JPEG compression at quality 35 run on IO; the upload chain starts
            // back on the main thread.
            val bytes = withContext(Dispatchers.IO) {
                val media = MediaUtils.getInstance()
                media.compressBitmap(media.downscaleForUpload(image), 35, "image/jpeg")
            }
            val manager = HLGssVideoManager
            // Asks the call for a resource id sized to the bytes, uploads them under that id, and
            // only then sets photo mode and starts the photo; a failure at either step goes to
            // onUploadFailed.
            manager.gssClient.generateResourceId(manager.token, "image/jpeg", description, bytes.size).addBlocks({ resourceId: String ->
                val upload = manager.gssClient.uploadResourceWithId(manager.token, resourceId, ByteArrayInputStream(bytes),
                    bytes.size, manager.gssResourceManager.transmissionProgress)
                upload.addBlocks({ _: Any? ->
                    // The photo's mode goes with it, by its title, for the share menu to show.
                    manager.updateState(GssStateCommand("role/params/photo_mode", StateOperation.UPDATE, listOf(shareMode.name)))
                    // Runs after the photo_mode command, so the mode is set before the photo
                    // starts.
                    manager.gssResourceManager.startGhopPhoto(resourceId)
                    set(loadingState, false)
                }, { t: Throwable -> onUploadFailed(t) })
                // The id block returns the upload call.
                upload
            }, { t: Throwable -> onUploadFailed(t) })
        }
    }

    /**
     * One page image per call; the loading state covers only that page.
     */
    fun uploadDocumentPage(pageNumber: Int, image: Bitmap) {
        set(loadingState, true)
        HLGssVideoManager.gssResourceManager.uploadPageImage(pageNumber, image).addBlocks({ _: Any? ->
            set(loadingState, false)
        }, { t: Throwable -> onUploadFailed(t) })
    }

    /**
     * Returns the same throwable, as the error blocks' result; the notification joins the queue if
     * another is pending.
     */
    private fun onUploadFailed(t: Throwable): Throwable {
        Timber.e(t, "upload failed")
        set(loadingState, false)
        set(callQualityNotification, NotificationKillEvent.TRANSMITTING_PHOTO_OR_DOCUMENT)
        showNotification(NotificationEvent(R.string.image_not_found))
        return t
    }

    /**
     * The presenter's document opened: the call enters document sharing with its pages.
     */
    fun onDocumentLoaded(pageCount: Int) {
        // Resets to page 1 before entering the document with its page count.
        docPageCount = pageCount
        docCurrentPage = 1
        HLGssVideoManager.gssResourceManager.enterDocument(pageCount)
        updateUiState()
    }

    /**
     * isFirstDocPage is true only for page 1.
     */
    fun onPageChanged(page: Int, pageCount: Int) {
        docCurrentPage = page
        docPageCount = pageCount
        isFirstDocPage.value = page == 1
        updateUiState()
    }

    fun onDocSharingModeChanged() {
        updateUiState()
    }

    /**
     * An empty message skips the log line only; turning off still clears the document uri and
     * overlay id.
     */
    fun notifyDocSharingChanged(message: String, mode: DocSharingMode) {
        if (message.isNotEmpty()) Timber.d("doc sharing %s: %s", mode, message)
        if (mode == DocSharingMode.DOC_SHARING_OFF) {
            localUri = null
            currentOverlayId = null
        }
        updateUiState()
    }

    /**
     * Shows the notification now, or after the ones before it.
     */
    fun showNotification(event: NotificationEvent) {
        // Example: A shown, then B and C arrive; B and C wait in the queue in that order.
        if (pendingNotification.value == null) set(pendingNotification, event) else notificationQueue.addLast(event)
    }

    /**
     * Overwrites pendingNotification with the next queued event; an empty queue leaves it as it
     * is.
     */
    fun showNextNotification() {
        notificationQueue.removeFirstOrNull()?.let { set(pendingNotification, it) }
    }

    /**
     * Without a threadMode the handler runs on the posting thread; updateUiState writes through
     * set, which posts when that is not the main thread.
     */
    @Subscribe
    fun handleFeaturesUpdatedEvent(event: FeaturesUpdatedEvent) {
        updateUiState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraOnOffEvent(event: CameraOnOffEvent) {
        // A helper camera waiting on the receiver's is a collision: the user chooses to merge.
        if (HLGssVideoManager.cameraStateMachine.isHelperCameraPending()) mergeRequested.value = true
        updateUiState()
    }

    /**
     * EventBus only finds public methods; internal compiles to a public JVM method, and JvmName
     * keeps its name unmangled.
     */
    @JvmName("onCaptureModeScreenshotRequested")
    @Subscribe
    internal fun onCaptureModeScreenshotRequested(event: CaptureModeScreenshotRequestedEvent) {
        // The service takes and uploads the screenshot.
        Timber.d("screenshot requested by %s", event.requestroId)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTelestrationCreatedEvent(event: TelestrationCreatedEvent) {
        refreshDocControlsState()
    }

    @JvmName("onQkoCreatedEvent")
    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun onQkoCreatedEvent(event: QkoCreatedEvent) {
        // Only an overlay this user created switches to editing it.
        if (event.isOwnedByUs) currentTool = TelestrationMode.EDIT_QKO
        refreshDocControlsState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAllTelestrationCleared(event: TelestrationClearedEvent) {
        refreshDocControlsState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTelestrationDeletedEvent(event: TelestrationDeletedEvent) {
        refreshDocControlsState()
    }

    /**
     * Runs on the posting thread, so set may post the flag instead of setting it.
     */
    @Subscribe
    fun onPhotoTransformationMatrixChanged(event: PhotoTransformationMatrixChangedEvent) {
        set(photoTransformChanged, true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onParticipantUpdated(event: ParticipantUpdatedEvent) {
        updateUiState()
    }

    /**
     * A PDF opens as a shared document; anything else is shared as a photo.
     */
    @Subscribe
    fun onKnowledgeSelected(event: KnowledgeShareEvent) {
        // The choice rests on isPdf; the uri goes out unchanged either way.
        if (isPdf(event.localUri)) set(pdfUri, event.localUri) else set(imageUri, event.localUri)
    }

    @Subscribe
    fun handleBluetoothSwitchError(event: AudioDeviceSwitchError) {
        set(bluetoothErrorFlag, true)
    }

    /**
     * Adds the image as a quick knowledge overlay and shares it with the call.
     */
    @Subscribe
    fun onQuickKnowledgeOverlaySelected(event: QuickKnowledgeSelectedEvent) {
        // A uri with no known type is shared as image/png.
        val mimeType = context.contentResolver.getType(event.localUri) ?: "image/png"
        viewModelScope.launch {
            val knowledge = TelestrationManager.getInstance().telestrationModelQKO
                .setupQuickKnowledgeSticker(event.localUri, mimeType)
            setupTelestrationKnowledge(this@InCallViewModel, knowledge)
            shareQuickKnowledge(knowledge, event.localUri, mimeType)
        }
    }

    /**
     * Uploads the overlay's image, then adds the overlay to the call's telestration under its uid,
     * with the image's resource and the overlay's pose. Once the call has it, it is selected as
     * soon as it can be drawn (selecting it changes its depth in the call).
     */
    private suspend fun shareQuickKnowledge(knowledge: TelestrationDrawableKnowledge, uri: Uri, mimeType: String) {
        // An unreadable uri ends here silently: no upload, no notification.
        val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } } ?: return
        // Same chain as the photo upload, but the last step sends a create-telestration command,
        // not a state update.
        val manager = HLGssVideoManager
        manager.gssClient.generateResourceId(manager.token, mimeType, "Quick Knowledge", bytes.size).addBlocks({ resourceId: String ->
            manager.gssClient.uploadResourceWithId(manager.token, resourceId, ByteArrayInputStream(bytes), bytes.size,
                manager.gssResourceManager.transmissionProgress).addBlocks({ _: Any? ->
                manager.telestrationCommunicator.sendTelestrationCommands(listOf(TelestrationCommandGenerator.createTelestration(
                    TelestrationType.OVERLAY_IMAGES, knowledge.uid, ParamsBase.getResourceUriFromResourceId(resourceId), mimeType,
                    knowledge.pose.map { it.toDouble() }.toTypedArray())))
                    .addCallback { created: Any? -> viewModelScope.launch { awaitTelestrationInit(knowledge, this@InCallViewModel) }; created }
            }, { t: Throwable -> onUploadFailed(t) })
        }, { t: Throwable -> onUploadFailed(t) })
    }

    @Subscribe
    fun onUserPermissionsUpdatedEvent(event: UserPermissionsUpdatedEvent) {
        updateUiState()
    }

    /**
     * Either test is enough: example, a uri with no reported type but path ending "Manual.PDF"
     * counts as a PDF.
     */
    private fun isPdf(uri: Uri): Boolean =
        context.contentResolver.getType(uri) == "application/pdf" ||
            uri.lastPathSegment?.endsWith(".pdf", ignoreCase = true) == true

    /**
     * On the main thread the value changes at once; elsewhere postValue delivers later, and
     * several posts before delivery leave only the last one.
     */
    private fun <T> set(data: MutableLiveData<T>, value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = value else data.postValue(value)
    }
}
