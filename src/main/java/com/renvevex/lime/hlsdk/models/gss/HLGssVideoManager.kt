/*
 * Runs one call at a time as a process-wide singleton. setSessionData stores the call and starts
 * the connect, authenticate and join chain, and gssSessionReady seeds the state, connects the
 * media session and tells the host the call is ready. Server commands go through the command queue
 * into handleStateChange, which applies them to the shared session state and then refreshes the
 * LiveData fields and posts participant added, updated or deleted events. The on... listener
 * methods redraw telestration, update resources and fire EventBus events. Local changes such as
 * mic, camera type, view window and photo matrix go out as state commands built from the current
 * state. leaveVideoSession tears everything down once per call; setSessionData re-arms it for the
 * next call.
 */
package com.renvevex.lime.hlsdk.models.gss

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.util.SizeF
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.helplightning.camera.CallProfile
import com.renvevex.libballyhooj.client.NullClient
import com.renvevex.libballyhooj.client.models.GssSessionAuth
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator
import com.renvevex.libballyhooj.gss.TelestrationType
import com.renvevex.libballyhooj.gss.models.CameraType
import com.renvevex.libballyhooj.gss.models.Chat
import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.ReceptionUser
import com.renvevex.libballyhooj.gss.models.RejectedReason
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.Feature
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.MetaDataStateCommand
import com.renvevex.libballyhooj.gss.models.state.PhotoArMetaData
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.client.HLCall
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory
import com.renvevex.lime.hlsdk.events.KnowledgeShareEvent
import com.renvevex.lime.hlsdk.events.KnowledgeType
import com.renvevex.lime.hlsdk.events.QuickKnowledgeSelectedEvent
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStats
import com.renvevex.lime.hlsdk.models.gss.av.callstats.StatsSummary
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.DocSharingResourceReadyEvent
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamReceivedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.QkoCreatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestCanceledEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRequestedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ReceptionRoomClearedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent
import com.renvevex.lime.hlsdk.models.gss.locks.PhotoLockManager
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.Renderable
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawable
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableArrow
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableCurve
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawablePushPin
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtil
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.io.InputStream

/**
 * The call: one GSS session with its state, the local participant, photo transform, locks and
 * telestration relay.
 */
object HLGssVideoManager : GssSessionManager(), GssHostCallbacks, GssStateHandler, GssSessionStateChangedListener {

    var context: Context? = null

    /**
     * Falls back to the id in the join response, so it is null until one of them is known; most
     * per-participant commands below are skipped while it is null.
     */
    var localParticipantId: String? = null
        get() = field ?: joinResponse?.id

    val letterboxTransformController = LetterboxTransformController()
    /**
     * These managers are built on first use, each with this object passed in, and
     * leaveVideoSession resets them rather than replacing them.
     */
    val lockManager: PhotoLockManager by lazy { PhotoLockManager(this) }
    val lockManagerQKO: QkoLockManager by lazy { QkoLockManager(this) }
    val telestrationCommunicator: TelestrationRelayManager by lazy { TelestrationRelayManager(this) }
    val gssResourceManager: GssResourceManager by lazy { GssResourceManager(this) }
    val screenCaptureManager: ScreenCaptureManager by lazy { ScreenCaptureManager(this) }
    val streamSubscriptionManager: StreamSubscriptionManager by lazy { StreamSubscriptionManager(this) }
    val videoStreamController: ReconnectingVideoStreamController by lazy { ReconnectingVideoStreamController(this) }
    /**
     * Feeds warningTimeRemaining and the finished flag that the init block observes to end a call
     * left with one participant.
     */
    private val countdownController = SessionCountdownController()
    /**
     * leaveVideoSession swaps in a fresh reporter; gssSessionReady starts it only while it has no
     * timer, so a second ready in the same call does not start a second timer.
     */
    var statsReporter = StatsReporter()
        private set
    /**
     * Starts at revision 0 and is given this object as its state handler; gssSessionReady and
     * gssStateRefreshed reset it to the server's revision.
     */
    private val commandQueue = StateCommandQueue(this, 0)

    var hlCallDelegate: CallEventListener? = null
    var hlCall: HLCall? = null

    /**
     * The getter is renamed for Java because the explicit getVideoStreamService below already
     * takes the getVideoStreamService() JVM signature.
     */
    @get:JvmName("videoStreamSession")
    var videoStreamService: GssSession? = null

    fun getVideoStreamService(): GssSession? = videoStreamService

    /**
     * Set by gssSessionReady from the server's ready message.
     */
    val gssSessionReadyInfo: GssSessionReadyInfo? get() = readyInfo

    /**
     * Cleared for each new call in setSessionData.
     */
    var firstFrameReceived = false
    /**
     * Fetched after the session is ready, replaced by gssHostChanged and cleared on leave.
     */
    var hostId: String? = null
    var cameraType: CameraType? = null
        set(value) {
            // The value is stored even when it can't be sent yet, and updateVideoBufferRing reads
            // it to pick a frame ring.
            field = value
            val id = localParticipantId
            // The other participants learn the type only when it is not null and the local id is
            // known.
            if (value != null && id != null) updateState(gssSessionState.buildUpdateCameraTypeCommand(id, value.toString()))
        }

    private val micState = CallControlState()
    /**
     * The lambda reads the role on each call, so the holder always sees the role refreshState last
     * stored.
     */
    private val cameraState = CameraStateHolder { localRoleTypeData.value }

    /** Whether the local mic is sent; setting it tells the media session and the other participants. */
    var micOn: Boolean
        get() = micState.micOn.value == true
        set(value) {
            micState.setMicOn(value)
            // The media session stays muted unless the mic is both on and allowed, so turning it
            // on without permission sends no audio while the state still records the request.
            videoStreamService?.setAudioMuted(!(value && micState.micAllowed))
            // The others are told the requested value, not whether audio actually flows.
            localParticipantId?.let { updateState(gssSessionState.buildUpdateMicOnCommand(it, value)) }
        }

    /**
     * Receiver until refreshState finds the local participant's role in the state.
     */
    private val localRoleTypeData = MutableLiveData(RoleType.RECEIVER)
    @get:JvmName("localRoleTypeLiveData")
    val localRoleType: LiveData<RoleType> get() = localRoleTypeData
    fun getLocalRoleType(): LiveData<RoleType> = localRoleTypeData

    private val screenSharingData = MutableLiveData<ScreenSharing>()
    val screenSharingState: LiveData<ScreenSharing> get() = screenSharingData
    private val callQualityData = MutableLiveData<HLCallQuality>()
    val callQuality: LiveData<HLCallQuality> get() = callQualityData
    private val taskFieldTypeData = MutableLiveData(TaskFieldType.NONE)
    val taskFieldTypeLiveData: LiveData<TaskFieldType> get() = taskFieldTypeData
    /**
     * Counts chat messages from other participants since resetChatCount last ran.
     */
    private val unseenChatCountData = MutableLiveData(0)
    val unseenChatCount: LiveData<Int> get() = unseenChatCountData
    /**
     * Set true on each received chat message so the chat screen reloads.
     */
    private val shouldRefreshChatMessages = MutableLiveData(false)
    private val debugStats = MutableLiveData<List<CallStats?>>()
    val debugStatsLiveDataList: LiveData<List<CallStats?>> get() = debugStats
    val warningTimeRemaining: LiveData<Int?> get() = countdownController.getSecondsRemaining()

    val isCameraOn: LiveData<Boolean> get() = cameraState.cameraOn
    val photoMode: LiveData<PhotoMode> get() = gssResourceManager.photoMode
    val docSharingMode: LiveData<DocSharingMode> get() = gssResourceManager.docSharingMode
    @Suppress("UNCHECKED_CAST")
    val docSharingResource: LiveData<Bitmap?> get() = gssResourceManager.documentImage
    /**
     * Handed out mutable, so the screen can change the current page directly.
     */
    val docSharingCurrentPageNumber: MutableLiveData<Int> get() = gssResourceManager.currentPage
    @get:JvmName("resourceTransmissionState")
    val gssResourceTransmissionState: LiveData<ProgressEntry> get() = gssResourceManager.progress
    fun getGssResourceTransmissionState(): LiveData<ProgressEntry> = gssResourceManager.progress

    /**
     * The resource manager's image for the current document page, or null.
     */
    val giveHelpBitmap: Bitmap? get() = gssResourceManager.getCurrentPageImage()

    /**
     * When the state has no entry for the local id yet, a blank participant carrying that id, or
     * an empty id when none is known, is built so callers never get null.
     */
    override fun getLocalParticipant(): StateParticipant =
        getParticipantFromId(localParticipantId) ?: StateParticipant(localParticipantId ?: "", null, null,
            null, 0, null, false, null, false, false, null, null, null, null, false, false, false, 0.0, null,
            null, null, null, null, 0, 0)

    override fun getMicStateMachine(): CallControlState = micState

    override fun getCameraStateMachine(): CameraStateHolder = cameraState

    /**
     * Renamed for Java because getParticipants below takes the property getter's JVM signature;
     * null map values are dropped.
     */
    @get:JvmName("participantList")
    val participants: List<StateParticipant>
        get() = gssSessionState.stateParticipants.values.filterNotNull()
    fun getParticipants(): List<StateParticipant> = participants

    /**
     * Everyone whose id differs from the local one, in the same order as participants.
     */
    val remoteParticipants: List<StateParticipant>
        get() = participants.filter { it.participantId != localParticipantId }

    /**
     * Matches by id, not identity, and gives -1 when the participant is absent; the index is only
     * valid against the current participants list.
     */
    fun getIndexOfParticipant(participant: StateParticipant): Int =
        participants.indexOfFirst { it.participantId == participant.participantId }

    val observerId: String? get() = gssSessionState.observerId
    val receiverId: String? get() = gssSessionState.receiverId
    val helperId: String? get() = gssSessionState.helperId
    val maxParticipantsAllowed: Int get() = gssSessionState.maxParticipantAllowed

    /**
     * Renamed for Java so the isFrozen() function below can exist beside the property.
     */
    @get:JvmName("frozenState")
    val isFrozen: Boolean get() = gssSessionState.frozen
    fun isFrozen(): Boolean = isFrozen
    val isPhotoMode: Boolean get() = gssSessionState.inPhotoMode
    /**
     * True in any mode except off, so both markup and navigation count as sharing.
     */
    @get:JvmName("docSharingState")
    val isDocSharing: Boolean get() = gssSessionState.docSharingMode != DocSharingMode.DOC_SHARING_OFF
    fun isDocSharing(): Boolean = isDocSharing
    @get:JvmName("localDocSharingPresenter")
    val isCurrentUserDocSharingPresenter: Boolean
        get() = isDocSharing && gssSessionState.docSharingPresenterParticipantId == localParticipantId
    fun isCurrentUserDocSharingPresenter(): Boolean = isCurrentUserDocSharingPresenter
    val isInCall: Boolean get() = isActive
    /**
     * Guards leaveVideoSession against running twice and is cleared by setSessionData for the next
     * call.
     */
    private var callFinished = false
    fun isCallFinished(): Boolean = callFinished

    val isArTelestrationAvailable: Boolean
        get() = getParticipantFromId(receiverId)?.isArCapable == true

    val isArTelestrationEnabled: Boolean
        get() = isArTelestrationAvailable && !isFrozen && !isPhotoMode && !isDocSharing

    fun isTelestrationOnFieldEnabled(): Boolean = gssSessionState.telestrationOnFieldEnabled

    /**
     * With no screen sharing state this is false; otherwise sharing must be on and the presenter
     * must match the local id.
     */
    fun isSelfScreenSharing(): Boolean = gssSessionState.screenSharing?.let {
        it.isScreenSharing && it.presenter == localParticipantId
    } == true

    val stateRenderData: StateRenderData
        get() {
            val state = gssSessionState
            // Each participant is mapped with its role from the state, and a missing stream id
            // becomes an empty string.
            val renderParticipants = participants.map {
                StateRenderData.RenderParticipant(state.getLocalRoleType(it.participantId), it.participantId,
                    it.openTokStreamId ?: "", it.isCameraOn, it.isMirrorX, it.isMirrorY, it.videoEffect)
            }
            // The local entry is null when the local id is not among the state's participants.
            return StateRenderData(renderParticipants.find { it.id == localParticipantId }, renderParticipants, isPhotoMode)
        }

    /**
     * Kept in the letterbox controller, which also derives the inverted matrix and scale from it.
     */
    var photoTransformationMatrix: FloatArray
        get() = letterboxTransformController.getPhotoTransformationMatrix()
        set(matrix) = letterboxTransformController.setPhotoTransformationMatrix(matrix)

    val invertedPhotoTransformationMatrix: FloatArray
        get() = letterboxTransformController.getInvertedPhotoTransformationMatrix()

    val photoScale: Float get() = letterboxTransformController.getPhotoScale()

    override fun getParticipantFromId(participantId: String?): StateParticipant? =
        participantId?.let { gssSessionState.stateParticipants[it] }

    fun isStateParticipantCameraOn(participant: StateParticipant): Boolean =
        gssSessionState.isParticipantCameraOn(participant.participantId)

    /**
     * Unlike the method above it takes a bare id and gives false for null.
     */
    fun isParticipantCameraOn(participantId: String?): Boolean =
        participantId != null && gssSessionState.isParticipantCameraOn(participantId)

    fun isPanZoomOnPhotoEnabled(): Boolean = gssSessionState.panZoomOnPhotoEnabled

    fun inMarkupMode(): Boolean = isDocSharing && gssSessionState.docSharingMode == DocSharingMode.MARKUP_MODE

    fun inNavigationMode(): Boolean = isDocSharing && gssSessionState.docSharingMode == DocSharingMode.NAVIGATION_MODE

    /**
     * False when the state has no pages or has no entry for the current page number.
     */
    fun hasCurrentDocSharingPage(): Boolean =
        gssSessionState.docSharingPages?.get(gssSessionState.docSharingCurrentPage) != null

    fun shouldShowCurrentUserNeedsUpgradeMessage(): Boolean =
        localParticipantId?.let { gssSessionState.shouldShowCurrentUserNeedsUpgradeMessage(it) } == true

    fun shouldShowOtherUserNeedsUpgradeMessage(): Boolean =
        localParticipantId?.let { gssSessionState.shouldShowOtherUserNeedsUpgradeMessage(it) } == true

    /** The cancel button shows while a photo or page started here is loading. */
    fun shouldShowCancelButton(): LiveData<Boolean> = gssResourceManager.loading

    /**
     * The receiver's view window, as the receiver reported it.
     */
    fun getReceiverVideoSize(): SizeF? {
        // Null when there is no receiver or the receiver has no view window.
        val window = getParticipantFromId(receiverId)?.viewWindow ?: return null
        // Needs at least two values with positive width and height: [1280, 720] gives 1280x720,
        // while [0, 720] or a one-value window gives null.
        return if (window.size >= 2 && window[0] > 0 && window[1] > 0) SizeF(window[0], window[1]) else null
    }

    fun fireEvent(event: Any, sticky: Boolean) {
        // Sticky events stay on the bus, so subscribers registered later still receive the last
        // one of their type.
        if (sticky) EventBus.getDefault().postSticky(event) else EventBus.getDefault().post(event)
    }

    /**
     * Runs the block in the client's dispatch chain; its result resolves the returned deferred.
     */
    fun runBlock(block: () -> Any?): Deferred = gssClient.runBlock { block() }

    fun updateState(command: GssStateCommand?): Deferred =
        if (command == null) runBlock { false } else gssClient.updateState(token, command)

    /**
     * The commands go out in one request under the session token.
     */
    fun updateBatchState(commands: List<GssStateCommand>): Deferred = gssClient.updateBatchState(token, commands)

    fun updatePhotoTransformMatrix(matrix: FloatArray): Deferred =
        updateState(gssSessionState.buildUpdatePhotoTransformMatrixCommand(matrix))

    fun setPhotoTransformMatrixFromGSS() {
        // Only a 16-value 4x4 matrix is accepted from the state; anything else gives a copy of the
        // identity, so later edits to the held matrix never touch the shared constant.
        photoTransformationMatrix = gssSessionState.photoTransformationMatrix?.takeIf { it.size == 16 }
            ?: LetterboxTransformController.IDENTITY_MATRIX.clone()
    }

    /**
     * Back to the untransformed photo; with sendToGss the other participants get it too.
     */
    fun resetPhotoTransformMatrix(sendToGss: Boolean) {
        // A new identity each time, so the controller never shares one array with the command.
        val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
        photoTransformationMatrix = identity
        // Without sendToGss only the local view resets and the others keep their matrix.
        if (sendToGss) {
            updatePhotoTransformMatrix(identity)
        }
    }

    fun updateViewWindow(width: Int, height: Int) {
        // The letterbox controller gets the new size first, then the others receive it as the
        // local view window in floats; getReceiverVideoSize reads this value back for the
        // receiver.
        letterboxTransformController.onScreenSizeChanged(width, height)
        localParticipantId?.let {
            updateState(gssSessionState.buildUpdateViewWindowCommand(it, width.toFloat(), height.toFloat()))
        }
    }

    fun updateIsArCapable(arCapable: Boolean) {
        // Skipped while the local id is unknown.
        localParticipantId?.let { updateState(gssSessionState.buildUpdateArCapableCommand(it, arCapable)) }
    }

    fun updateARChannel() {
        // Resends whatever AR flag the state holds for the local participant, which is the blank
        // participant's flag before the local entry exists.
        updateIsArCapable(getLocalParticipant().isArCapable)
    }

    fun updatePhotoArMetaData(): Deferred {
        // The 16 float values become doubles for the pose matrix, and both mirror flags are always
        // sent as false.
        val matrix = photoTransformationMatrix.map { it.toDouble() }.toTypedArray()
        return updateState(gssSessionState.buildUpdatePhotoArMetaDataCommand(
            PhotoArMetaData(mapOf("pose_matrix" to matrix, "mirror_x" to false, "mirror_y" to false))))
    }

    fun updateUsePhotoState(state: Int): Deferred = updateState(gssSessionState.buildUpdateUsePhotoCommand(state))

    fun updateUsePhotoUri(resourceId: String): Deferred = updateState(gssSessionState.buildUpdatePhotoUriCommand(resourceId))

    fun setCallQuality(status: HLCallQuality.Status) {
        // Without a local id neither the local LiveData nor the server is updated.
        val id = localParticipantId ?: return
        // The local quality shows at once, before the server echoes it back.
        setLive(callQualityData, HLCallQuality(status.value, id))
        updateState(gssSessionState.buildUpdateCallQualityCommand(id, status.value))
    }

    fun exitPhotoMode() = gssResourceManager.resetPhotoState()

    fun freezeField(freeze: Boolean): Deferred = gssResourceManager.freezePhoto(freeze)

    fun uploadResourceForFreeze(description: String, bitmap: Bitmap): Deferred =
        gssResourceManager.uploadBitmapGeneratedId(description, bitmap, "image/jpeg") { resourceId ->
            updateUsePhotoUri(resourceId)
        }

    fun setPhotoUriForGHoP(resourceId: String): Deferred = gssResourceManager.startGhopPhoto(resourceId)

    fun getResourceForChat(resourceId: String, mimeType: String): InputStream =
        gssResourceManager.openResourceStream(resourceId, mimeType)

    fun documentExit(): Deferred = gssResourceManager.exitDocumentSharing()

    fun documentSetNavigationMode(): Deferred = gssResourceManager.enterNavigationMode()

    fun documentSetMarkupMode(page: Int, bitmap: Bitmap?): Deferred =
        if (bitmap == null) gssClient.raiseError(IllegalArgumentException("no page image"))
        else gssResourceManager.setMarkupMode(gssSessionState, page, bitmap)

    fun telestrationUndo(): Deferred = gssClient.telestrationUndo(token)

    /**
     * Draws the session's telestration into the models: what others drew is rebuilt as the state
     * has it, the local participant's own strokes only where the models lack them.
     */
    fun drawTelestrationFromState() {
        // Redraws into the shared models from the state's telestration, skipping everything but
        // the final update when the state has none.
        val models = TelestrationManager.getInstance()
        gssSessionState.telestration?.let { t ->
            val draw = { id: String, owner: String?, drawable: () -> TelestrationDrawable ->
                if (owner != localParticipantId || models.telestrationModel.getTelestrationById(id) == null) {
                    // Removing first makes a rebuilt drawing replace its old copy; a null removal
                    // means the id was new.
                    val isNew = models.telestrationModel.removeTelestrationDrawableById(id) == null
                    drawable().let {
                        models.telestrationModel.addTelestration(id, it)
                        // Each drawable is set up and scaled to the current line width factor
                        // before it is shown.
                        it.setup()
                        it.setScale(TelestrationUtil.getTelestrationLineWidthScaleFactor())
                    }
                    // Only drawings new to the model fire the created event, so rebuilding an
                    // existing drawing stays silent.
                    if (isNew) fireEvent(TelestrationCreatedEvent(), false)
                }
            }
            // Curves, arrows and push pins each go through the same rule, keyed by their own id
            // and owner.
            t.curves.forEach { draw(it.id, it.owner) { TelestrationDrawableCurve(it.owner, null, it.getPoints(), it.zIndex, it.color, it.id) } }
            t.arrows.forEach { draw(it.id, it.owner) { TelestrationDrawableArrow(it.owner, null, it.start, it.end, it.zIndex, it.color, it.id) } }
            t.pushPins.forEach { draw(it.id, it.owner) { TelestrationDrawablePushPin(it.owner, null, it.position, it.zIndex, it.color, it.id) } }
            // Overlay images are only added when the overlay model lacks their id and are never
            // rebuilt.
            t.overlayImages.filter { models.telestrationModelQKO.getTelestrationById(it.id) == null }
                .forEach { models.telestrationModelQKO.newOverlaySticker(it, it.zIndex) }
            // Z order is recomputed once after all changes, not per drawing.
            models.telestrationModel.invalidateOpenGLZIndex()
        }
        // Runs even when the state holds no telestration.
        models.triggerUpdate()
    }

    /**
     * A delete command for the overlay image with this id goes out through the relay.
     */
    fun deleteQKO(uid: String): Deferred = telestrationCommunicator.sendTelestrationCommands(
        listOf(TelestrationCommandGenerator.deleteTelestration(TelestrationType.OVERLAY_IMAGES, uid)))

    fun muteParticipant(participantId: String): Deferred = gssClient.participantMute(token, participantId)

    fun removeParticipant(participantId: String): Deferred = gssClient.participantRemove(token, participantId)

    fun setParticipantCoHost(participantId: String, coHost: Boolean): Deferred =
        gssClient.participantSetCoHost(token, participantId, coHost)

    fun allowReceptionUser(participantId: String): Deferred = gssClient.receptionAccept(token, participantId)

    fun denyReceptionUser(participantId: String): Deferred = gssClient.receptionReject(token, participantId)

    /** Asks who waits in the reception room now, and tells the screen about each of them. */
    fun checkReceptionList(): Deferred {
        // Asks the server for the users currently waiting in reception.
        val deferred = gssClient.receptionList(token)
        deferred.addCallback { users: Any? ->
            val waiting = (users as? Array<*>)?.filterIsInstance<ReceptionUser>().orEmpty()
            // The set is rebuilt from the answer, so users who left without a cancel message are
            // dropped.
            waitingInReception.clear()
            waiting.forEach {
                waitingInReception.add(it.userId)
                fireEvent(ReceptionRequestedEvent(it), false)
            }
            // An empty room fires the cleared event instead of any request event.
            if (waiting.isEmpty()) fireEvent(ReceptionRoomClearedEvent(), false)
            // The answer is returned so later callbacks on the deferred still get it.
            users
        }
        return deferred
    }

    /**
     * Passes the current state to the countdown controller's single-participant path.
     */
    fun extendMaxMeetingDuration() = countdownController.onSingleParticipantLeft(gssSessionState)

    fun onMicOrCamPermissionsChanged(micPermission: Boolean, camPermission: Boolean) {
        micState.setPermissionGranted(micPermission)
        // The camera holder's setter recomputes whether the camera should be on.
        cameraState.permissionGranted = camPermission
    }

    fun onKnowledgeSelected(uri: Uri, knowledgeType: KnowledgeType) = fireEvent(KnowledgeShareEvent(uri, knowledgeType), false)

    fun onQuickKnowledgeOverlaySelected(uri: Uri) = fireEvent(QuickKnowledgeSelectedEvent(uri), false)

    // region media session
    fun getHLStreams(): Collection<ViewProvider> = videoStreamService?.hlStreams ?: emptyList()

    fun getParticipantStreams(start: Int, end: Int): List<B> =
        try {
            // Each stream is wrapped in B for the participant layout.
            streamSubscriptionManager.getParticipantViews(start, end).map { B(it) }
        } catch (e: IndexOutOfBoundsException) {
            // An out-of-range start or end is logged and gives an empty list instead of failing.
            Timber.w(e)
            emptyList()
        }

    fun subscribeToAudioStream(streamId: String?) {
        // Null or empty stream ids are ignored, as in the unsubscribe and resolution methods
        // below.
        if (!streamId.isNullOrEmpty()) videoStreamService?.subscribeStream(streamId)
    }

    fun subscribeToVideoStream(participant: StateParticipant) {
        // Passes the stream id the state currently holds, which can be null.
        videoStreamService?.onParticipantJoinedStream(participant, participant.openTokStreamId)
    }

    fun unSubscribeFromVideoStream(streamId: String?) {
        if (!streamId.isNullOrEmpty()) videoStreamService?.unsubscribeStream(streamId)
    }

    fun setPreferredResolutionForStream(streamId: String?, width: Int, height: Int) {
        if (!streamId.isNullOrEmpty()) videoStreamService?.setPreferredResolution(streamId, width, height)
    }

    /** Subscribed streams stop drawing into their own views; the call's renderer draws them. */
    fun switchToCustomRenderer() {
        videoStreamService?.disconnect()
    }

    fun updateVideoBufferRing() {
        // The AR Core camera feeds the AR ring; any other type, null included, feeds the local
        // I420 ring.
        videoStreamService?.setBufferRing(if (cameraType == CameraType.AR_CORE) BufferManager.arRing else BufferManager.localI420Ring)
    }

    fun endCall(message: String?) {
        // The host hears of the failure before the leave reports the EXCEPTION reason.
        Timber.w("ending the call: %s", message)
        hlCallDelegate?.onCallFailed(message)
        leaveVideoSession(CallEndReason.EXCEPTION)
    }

    override fun onOpenTokStreamCreated(streamId: String) {
        // The local participant's entry in the state records the stream only when the local id is
        // known.
        localParticipantId?.let { updateState(gssSessionState.buildUpdateOpenTokStreamIdCommand(it, streamId)) }
        // The stream id is also sent to the server directly, even without a local id.
        gssClient.sendVideoStreamId(token, streamId)
    }

    override fun onOpenTokStreamReceived(hlStream: ViewProvider) {
        // The subscription manager marks the stream started by its name before the screen is told.
        streamSubscriptionManager.onStreamStarted(hlStream.name)
        fireEvent(ParticipantStreamReceivedEvent(), false)
    }

    override fun onOpenTokVideoEstablished(webRtcInDroppedFrameCount: Int): Deferred {
        // Without a local id the deferred resolves to false and nothing is sent.
        val id = localParticipantId ?: return runBlock { false }
        return updateState(gssSessionState.buildUpdateVideoEstablishedTimeCommand(id, webRtcInDroppedFrameCount))
    }

    override fun getDeviceCallProfileLimit(): CallProfile =
        DeviceProfileFactory.getInstance().deviceProfile.maxCallProfile

    override fun updateDebugStats(streamStats: List<StatsSummary>) {
        // postValue works from any thread, so the list reaches observers on a later main-loop
        // pass.
        debugStats.postValue(streamStats.map { CallStats(it.resolution, it.toDisplayLines()) })
    }
    // endregion

    // region chat
    override fun getShouldRefreshChatMessages(): LiveData<Boolean> = shouldRefreshChatMessages

    override fun resetChatCount() {
        // Goes through setLive so it works from any thread.
        setLive(unseenChatCountData, 0)
    }

    override fun getChats(): Deferred = gssClient.getChats(token)

    override fun sendChat(channelKey: String, htmlMessage: String): Deferred = gssClient.sendChat(token, channelKey, htmlMessage)

    /**
     * The chat data source passes the file's mime type, uri, size and name: the file is uploaded,
     * then an attachment message naming the resource goes to the session's chat, then onSent runs.
     */
    override fun sendImageToChat(bitmap: Bitmap?, mimeType: String, uri: Uri?, size: Int, fileName: String?,
                                 onSent: Runnable) {
        // A null uri fails at once, before any upload starts.
        uri ?: throw IllegalArgumentException("no file to send")
        // The upload is named "Image" when there is no file name, while the message below uses an
        // empty name.
        gssResourceManager.uploadChatResource(fileName ?: "Image", bitmap, uri, size, mimeType)
            .addBlocks({ resourceId: Any? ->
                val body = HLMarkdownUtils.generateAttachMessage("gss", fileName ?: "", resourceId.toString(), null, mimeType)
                // The chat is looked up after each upload; only when the answer is a Chat is the
                // message sent to its id, and onSent runs only after that send's callback.
                getChats().addBlocks({ chat: Any? ->
                    (chat as? Chat)?.let { sendChat(it.id, body).addCallback { sent: Any? -> onSent.run(); sent } }
                }, { throwable -> Timber.e(throwable, "no chat to send the attachment to") })
                // The resource id is returned so it stays the deferred's result.
                resourceId
            }, { throwable ->
                Timber.e(throwable, "chat upload failed")
                // The upload error is passed on after logging, and onSent never runs.
                throwable
            })
    }

    override fun getUriFromResourceId(remoteResourceId: String): Uri? = gssResourceManager.getPhotoUri(remoteResourceId)

    override fun downloadAndGetLocalUriForChat(remoteResourceId: String, remoteResourceName: String): Deferred {
        // A fresh deferred lets the caller receive the local uri instead of the download's own
        // result.
        val deferred = Deferred()
        gssResourceManager.downloadChatResource(remoteResourceId, "image/jpeg").addBlocks({
            // The uri is read only after the download finished, so it points at the downloaded
            // file.
            deferred.resolve(gssResourceManager.getPhotoUri(remoteResourceId))
        }, { throwable ->
            deferred.reject(throwable as Throwable)
        })
        return deferred
    }
    // endregion

    fun onScreenCaptured(bitmap: Bitmap) {
        // Without a host listener the capture is only logged.
        hlCallDelegate?.onScreenCaptured(bitmap) ?: Timber.w("onScreenCaptured: no listener")
    }

    fun onSharingRenderableUpdate(renderable: Renderable?) = letterboxTransformController.onSharingRenderableUpdate(renderable)

    fun onRenderablesReset() = letterboxTransformController.onRenderablesReset()

    fun setSessionData(call: HLCall, delegate: CallEventListener?) {
        hlCall = call
        // The call id is taken from the call before the session starts.
        callId = call.sessionId
        hlCallDelegate = delegate
        // Clearing the flag lets leaveVideoSession run again for this call.
        callFinished = false
        firstFrameReceived = false
        // The call publishes as a call in a fresh process does, not by the permissions an earlier
        // call's screen reported; this call's screen reports the app's permissions once it opens.
        onMicOrCamPermissionsChanged(true, true)
        // Runs last, so the call and delegate are in place before any server callback can arrive.
        startSession(call)
    }

    /**
     * Connects to the call's session server, authenticates with the session token and joins; the
     * server then sends the session's state, and the media session starts from it.
     */
    private fun startSession(call: HLCall) {
        // The auth is stored before connecting.
        setSessionAuth(GssSessionAuth(call.sessionToken, call.gssUrl))
        connectToGss()
        // A failed connect reports failure and returns without leaving, so callFinished stays
        // false.
        if (!isActive) {
            hlCallDelegate?.onCallFailed("could not connect to the session server")
            return
        }
        val client = gssClient
        val deferred = authenticate(call.gssUrl, call.sessionToken, null)
        // The join starts from the authentication callback, so it is never sent unauthenticated.
        deferred.addCallback { _: Any? -> joinSession(call.sessionId, call.localUserDisplayName, participantType) }
        deferred.addBlocks({ response: Any? ->
            (response as? GssSessionJoinResponse)?.let { join ->
                joinResponse = join
                // Guests already waiting at join time are recorded and announced, just like later
                // reception requests.
                join.guests?.forEach {
                    waitingInReception.add(it.userId)
                    fireEvent(ReceptionRequestedEvent(it), false)
                }
            }
            // The response is returned so later callbacks still get it.
            response
        }, { throwable ->
            Timber.e(throwable, "joining the session failed")
            // A join that fails once the call was left (its client stopped) ends no later session.
            if (gssClient === client) endCall(throwable?.message)
            throwable
        })
    }

    init {
        // Alone in the call until the leave countdown ran out: the call ends.
        Handler(Looper.getMainLooper()).post {
            // observeForever must run on the main thread, hence the post; the observer lasts for
            // the life of this object, and the isActive check keeps a finished countdown from
            // leaving when no session is active.
            countdownController.getCountdownFinished().observeForever { finished ->
                if (finished == true && isActive) leaveVideoSession(CallEndReason.ENDED)
            }
        }
    }

    /**
     * Leaves the GSS session, closes the media and the client and tells the host why the call
     * ended.
     */
    fun leaveVideoSession(reason: CallEndReason) {
        // The flag is set before any teardown, so a second leave from the countdown, the server or
        // the host returns at once, including one triggered during teardown.
        if (callFinished) return
        callFinished = true
        // Timers stop first, so no countdown can fire during teardown.
        countdownController.cancelTimers()
        countdownController.reset()
        statsReporter.stopReporting()
        // A fresh reporter has no timer, which lets gssSessionReady start reporting for the next
        // call.
        statsReporter = StatsReporter()
        // The media session is cleared and dropped before the managers that use it are reset.
        videoStreamService?.clearSession()
        videoStreamService = null
        lockManagerQKO.reset()
        screenCaptureManager.reset()
        lockManager.reset()
        gssResourceManager.reset()
        streamSubscriptionManager.reset()
        videoStreamController.reset()
        // The client is stopped once the leave is answered; stopped at once, it closed the
        // connection before the leave was sent.
        val leaving = gssClient
        // The client stops on both the answer and the error.
        leaveSession().addBlocks({ r: Any? -> leaving.stop(); r }, { e -> leaving.stop(); e })
        // Swapping the client before the leave is answered means startSession's identity check no
        // longer matches for a join failing after this point.
        gssClient = NullClient.getInstance()
        shutdownGssClient()
        // With no state, canProcessCommands turns false and queued commands are no longer applied.
        sessionState = null
        hostId = null
        waitingInReception.clear()
        val event = CallFinishedEvent(reason)
        // The bus hears of the end before the host listener.
        fireEvent(event, false)
        hlCallDelegate?.onCallEnded(event)
    }

    /** With endForAll the call ends for every participant before the local one leaves. */
    fun leaveVideoSessionFromInCallActivity(reason: CallEndReason, endForAll: Boolean) {
        // Without endForAll the local participant just leaves.
        if (!endForAll) return leaveVideoSession(reason)
        // The leave waits for the end's answer; sent at once, it could reach the server first.
        gssClient.participantEndCall(localParticipantId)
            .addBlocks({ r: Any? -> leaveVideoSession(reason); r }, { e -> leaveVideoSession(reason); e })
    }

    /**
     * Takes the state as the server sent it and refreshes what is derived from it.
     */
    fun setSessionState(state: GssSessionState?) {
        // The old document mode and participants are captured before the state is replaced, so the
        // refresh event and the participant events compare against the previous state.
        val oldDocSharingMode = gssSessionState.docSharingMode
        val old = participantsSnapshot()
        sessionState = state
        refreshState()
        postParticipantChanges(old)
        // A null state skips the countdown update.
        state?.let { countdownController.onSessionStateChanged(it) }
        fireEvent(GssStateRefreshedEvent(oldDocSharingMode), false)
    }

    fun refreshState() {
        val state = gssSessionState
        val id = localParticipantId
        // An unknown local id falls back to the receiver role.
        setLive(localRoleTypeData, if (id != null) state.getLocalRoleType(id) else RoleType.RECEIVER)
        // Screen sharing and task field keep their last values when the state has none, while call
        // quality is set even when null.
        state.screenSharing?.let { setLive(screenSharingData, it) }
        setLive(callQualityData, state.callQuality)
        state.taskFieldType?.let { setLive(taskFieldTypeData, it) }
    }

    /**
     * Only the map is copied, not the participants, so a participant changed in place looks the
     * same in both copies; postParticipantChanges therefore also checks the command path.
     */
    private fun participantsSnapshot(): Map<String, StateParticipant> = HashMap(gssSessionState.stateParticipants)

    /** A command on a participant's own path changed that participant in place. */
    private fun postParticipantChanges(old: Map<String, StateParticipant>, path: String? = null) {
        val now = gssSessionState.stateParticipants
        now.forEach { (id, participant) ->
            val before = old[id]
            // A new id fires added; a changed text form, or a command path under that participant,
            // fires updated. For example, path "participants/p1/mic_on" fires updated for p1 even
            // when the text looks unchanged.
            when {
                before == null -> fireEvent(ParticipantAddedEvent(participant), false)
                // A full state refresh passes no path, so only a text difference counts there.
                before.toString() != participant.toString() || path?.startsWith("participants/$id/") == true ->
                    fireEvent(ParticipantUpdatedEvent(participant), false)
            }
        }
        // Ids missing from the new state fire deleted with the participant as it was before.
        old.filterKeys { it !in now }.values.forEach { fireEvent(ParticipantDeletedEvent(it), false) }
    }

    // region GssClientDelegate
    override fun gssSessionReady(sessionKey: String?, fromKey: String?, fromName: String?, readyInfoCandidate: GssSessionReadyInfo?,
                                 type: String?, ver: Int?): Boolean {
        readyInfo = readyInfoCandidate
        // Stored before the state is set, so anything reacting to the new state sees this
        // session's key.
        this.sessionKey = sessionKey
        // A missing revision resets the queue to 0.
        commandQueue.resetToRevision(ver ?: 0)
        // The state is set before the media connect and the ready callback, so both can read it.
        setSessionState(readyInfoCandidate?.state)
        // The host id arrives later, and a non-string answer stores null.
        gssClient.getSessionHostId(token).addCallback { id -> hostId = id as? String; id }
        videoStreamController.connectToOpenTok()
        if (statsReporter.statsTimer == null) statsReporter.startReporting()
        telestrationCommunicator.joinAllRelayingStreams()
        // The host also learns whether the call should open in the mini view.
        hlCallDelegate?.onCallReady(getCallId(), hlCall?.startInMiniView == true)
        return true
    }

    override fun gssSessionVideoEnded(sessionKey: String?, fromKey: String?, fromName: String?): Boolean {
        // The server ended the video, so the call is left with reason ENDED.
        leaveVideoSession(CallEndReason.ENDED)
        return true
    }

    override fun gssSessionAlertMessage(sessionKey: String?, fromKey: String?, fromName: String?, level: Int): Boolean {
        // Only the sender's name reaches the alert event; the level is not passed on.
        fireEvent(GssSessionAlertEvent(fromName), false)
        return true
    }

    override fun gssChatMessageReceived(fromKey: String?, message: String?, fromName: String?, messageObj: ChatMessage?): Boolean {
        // The local participant's own messages never raise the unseen count.
        if (fromKey != localParticipantId) {
            setLive(unseenChatCountData, (unseenChatCountData.value ?: 0) + 1)
        }
        setLive(shouldRefreshChatMessages, true)
        return true
    }

    override fun gssClientStateChanged(sessionKey: String?, fromKey: String?, fromName: String?, command: GssStateCommand?, schema: Int): Boolean =
        command != null && commandQueue.enqueueCommand(sessionKey, fromKey, fromName, command, schema)

    override fun gssClientStateBatchChanged(sessionKey: String?, fromKey: String?, fromName: String?, commands: ArrayList<GssStateCommand>?,
                                            uid: String?, schema: Int): Boolean =
        commands != null && commandQueue.enqueueCommands(sessionKey, fromKey, fromName, commands, uid, schema)

    override fun gssStateRefreshed(sessionKey: String?, fromKey: String?, state: GssSessionState?, schema: Int?): Boolean {
        // A full state resets the queue to its revision before it is applied.
        commandQueue.resetToRevision(schema ?: 0)
        setSessionState(state)
        return true
    }

    /** Another participant opened a direct stream to relay its drawing: it is joined. */
    override fun gssStreamRequested(sessionKey: String?, fromKey: String?, streamType: String?, option: String?): Boolean =
        streamType != null && option != null && telestrationCommunicator.onDirectStreamJoined(sessionKey, fromKey, streamType, option)

    override fun gssStreamClosed(sessionKey: String?, fromKey: String?, streamType: String?, option: String?): Boolean =
        streamType != null && option != null && telestrationCommunicator.onParticipantStreamChanged(sessionKey, "closed", streamType, option)

    /** Points and poses relayed on a direct stream go to the drawing they belong to. */
    override fun gssStreamMessage(sessionKey: String?, fromKey: String?, mt: Int?, meta: Array<Any?>?, input: InputStream?): Boolean =
        sessionKey != null && fromKey != null && telestrationCommunicator.dispatchRelayStream(sessionKey, fromKey, mt, meta, input)

    override fun gssHostChanged(sessionKey: String?, fromKey: String?, hostKey: String?): Boolean {
        hostId = hostKey
        return true
    }

    override fun gssParticipantRejected(sessionKey: String?, fromKey: String?, fromName: String?, code: RejectedReason?, detail: String?,
                                        deviceId: String?): Boolean {
        fireEvent(ParticipantRejectedEvent(fromKey, sessionKey, detail, code, deviceId, fromName), false)
        return true
    }

    override fun gssParticipantMuted(sessionKey: String?, fromKey: String?, fromName: String?, by: String?): Boolean {
        // Going through the micOn setter mutes the media session and also updates the state.
        micOn = false
        return true
    }

    override fun gssReceptionRequested(fromKey: String?, fromName: String?, receptionUser: ReceptionUser?): Boolean {
        // A null user is ignored; otherwise the user is recorded and announced.
        receptionUser?.let { waitingInReception.add(it.userId); fireEvent(ReceptionRequestedEvent(it), false) }
        return true
    }

    override fun gssReceptionCancelled(sessionKey: String?, senderKey: String?, receiverKey: String?): Boolean {
        // The cancel is announced before removal, and the cleared event follows only when nobody
        // is left waiting.
        fireEvent(ReceptionRequestCanceledEvent(senderKey), false)
        waitingInReception.remove(senderKey)
        if (waitingInReception.isEmpty()) fireEvent(ReceptionRoomClearedEvent(), false)
        return true
    }

    /**
     * Holds the ids of users waiting in reception; it is filled by join, list and request, emptied
     * by cancel and list, and cleared on leave.
     */
    private val waitingInReception = HashSet<String?>()

    override fun gssScreenshotRequested(screenshotToken: String?, userId: String?, fromClient: String?, fromMsgToken: String?): Boolean {
        Timber.d("gssScreenshotRequested: %s", screenshotToken)
        // A request without a token is reported as not handled.
        screenshotToken ?: return false
        screenCaptureManager.onScreenshotRequested(screenshotToken, fromClient)
        return true
    }

    override fun gssScreenshotCaptured(screenshotToken: String?, userId: String?, fromClient: String?, resourceId: String?,
                                       msgToken: String?, resourceName: String?): Boolean {
        Timber.d("gssScreenshotCaptured: %s", resourceId)
        // Logs only and reports the capture as not handled; the cancel below does the same.
        return false
    }

    override fun gssScreenshotCanceled(screenshotToken: String?, userId: String?, toClientId: String?, streamId: String?): Boolean {
        Timber.d("gssScreenshotCanceled: %s", screenshotToken)
        return false
    }
    // endregion

    // region GssStateHandler
    override fun canProcessCommands(): Boolean = sessionState != null

    override fun handleStateChange(sessionKey: String?, cmdSet: String?, from: String?, command: GssStateCommand?, revision: Int) {
        // Commands arriving with no state, or null commands, are dropped.
        val state = sessionState ?: return
        command ?: return
        val old = participantsSnapshot()
        // The photo mode is recorded before the command applies, so onUsePhotoStateChanged can
        // hand the previous mode to the resource manager.
        lastPhotoMode = state.photoMode ?: PhotoMode.PHOTO_MODE_OFF
        // Missing ids and keys are sent as empty strings; this object is passed to the state along
        // with the command.
        state.applyGssStateCommand(this, MetaDataStateCommand(localParticipantId ?: "", sessionKey ?: "", cmdSet ?: "", command, revision))
        refreshState()
        // The command's path is passed on so changes made in place still count as updates.
        postParticipantChanges(old, command.path)
    }

    override fun handleInvalidState() {
        // The whole state is fetched again and applied; an answer that is not a state is ignored.
        gssClient.getState(token).addCallback { state ->
            (state as? GssSessionState)?.let { setSessionState(it) }
            state
        }
    }
    // endregion

    // region GssSessionStateChangedListener
    private var lastPhotoMode = PhotoMode.PHOTO_MODE_OFF

    override fun onTelestrationChanged(from: String, isNew: Boolean) = drawTelestrationFromState()
    /**
     * Clears every model, while the next two methods clear only the 2D or only the AR model.
     */
    override fun onTelestrationCleared(from: String) = TelestrationManager.getInstance().reset()
    override fun onTelestration2dCleared(from: String) = TelestrationManager.getInstance().telestrationModel.clear()
    override fun onTelestration3dCleared(from: String) = TelestrationManager.getInstance().telestrationModelAR.clear()
    override fun onTelestrationDeleted(from: String, id: String) {
        // The drawable is removed and the rest is redrawn from the state.
        TelestrationManager.getInstance().removeDrawable(id)
        drawTelestrationFromState()
    }
    /**
     * The event says whether the local participant created the overlay.
     */
    override fun onQkoCreated(from: String, id: String) = fireEvent(QkoCreatedEvent(from == localParticipantId), false)
    override fun onRoleModeChanged(same: Boolean) = refreshState()
    /**
     * The event carries the frozen flag as it is after the change.
     */
    override fun onFreezeChanged() = fireEvent(CallDidFreezeTaskFieldEvent(this, isFrozen), false)
    override fun onParticipantCameraOnOffChanged(participantId: String, cameraOn: Boolean) =
        fireEvent(ParticipantStreamChangedEvent(), false)
    override fun onParticipantVideoProfileChanged(participantId: String, videoProfile: Int) {}
    override fun onParticipantStatusChanged(participantId: String, status: String) {}
    override fun onParticipantAdded(participant: StateParticipant) = countdownController.onSessionStateChanged(gssSessionState)
    override fun onParticipantDeleted(participant: StateParticipant?) = countdownController.onSingleParticipantLeft(gssSessionState)
    override fun onParticipantVideoEstablishedTimeChanged(participantId: String, videoEstablishedTime: Int) {}
    override fun onCallQualityChanged(from: String, callQuality: HLCallQuality) = setLive(callQualityData, callQuality)
    override fun onTaskFieldChanged(taskFieldType: TaskFieldType) = setLive(taskFieldTypeData, taskFieldType)
    override fun onScreenSharingChanged(from: String, screenSharing: ScreenSharing) = setLive(screenSharingData, screenSharing)
    override fun onParticipantVideoEffectChanged(participantId: String, videoEffect: Int) {}
    /**
     * Passes the mode from before the command, not the new one.
     */
    override fun onUsePhotoStateChanged(photoMode: PhotoMode) = gssResourceManager.onPhotoModeChanged(lastPhotoMode)
    override fun onFeaturesChanged(features: List<Feature>) = fireEvent(FeaturesUpdatedEvent(features, features), false)
    override fun onDisabledFeaturesChanged() =
        fireEvent(DisabledFeaturesUpdatedEvent(gssSessionState.disabledFeatures.filterNotNull()), false)
    override fun onParticipantMirrorXChanged(participantId: String, mirrorX: Boolean) {}
    override fun onParticipantMirrorYChanged(participantId: String, mirrorY: Boolean) {}
    override fun onParticipantStreamIdChanged(participantId: String, streamId: String) {
        // The media session switches to the new stream only for participants found in the state.
        getParticipantFromId(participantId)?.let { videoStreamService?.onParticipantStreamChanged(it, streamId) }
        fireEvent(ParticipantStreamChangedEvent(), false)
    }
    override fun onPhotoLockAcquired(participantId: String, photoLockType: PhotoLockType) {
        // Participants missing from the state fire no event.
        getParticipantFromId(participantId)?.let { fireEvent(PhotoLockAcquiredEvent(it, photoLockType), false) }
    }
    override fun onPhotoTransformMatrixChanged(from: String, matrix: FloatArray) {
        // The local participant's own change is not read back, because the local matrix already
        // holds what it sent.
        if (from != localParticipantId) setPhotoTransformMatrixFromGSS()
        fireEvent(PhotoTransformationMatrixChangedEvent(), false)
    }
    override fun onParticipantViewWindowChanged(participantId: String, viewWindow: FloatArray) {}
    override fun onDocSharingChanged(from: String, docSharingMode: DocSharingMode) =
        gssResourceManager.updateDocSharingMode(gssResourceManager.docSharingMode.value ?: DocSharingMode.DOC_SHARING_OFF)
    override fun onDocSharingModeChanged(from: String, docSharingMode: DocSharingMode) =
        gssResourceManager.updateDocSharingMode(gssResourceManager.docSharingMode.value ?: DocSharingMode.DOC_SHARING_OFF)
    override fun onDocSharingPageChanged(from: String, page: Int) = fireEvent(DocSharingResourceReadyEvent(), false)
    override fun onDocSharingParticipantPageShowingUpdated(participantId: String, page: String) {}
    override fun onDocSharingCurrentPageChanged(from: String, page: Int) = gssResourceManager.updateCurrentPage()
    /** The receiver that becomes AR capable opens a stream to each other participant. */
    override fun onParticipantArCapableChanged(participantId: String, arCapable: Boolean) =
        if (participantId == localParticipantId) telestrationCommunicator.joinAllRelayingStreams()
        else telestrationCommunicator.maybeJoinRelayingStream(participantId, false)
    override fun onParticipantCameraTypeChanged(participantId: String, cameraType: CameraType) {}
    override fun onPhotoArMetaDataChanged(from: String, metaData: PhotoArMetaData) {}
    override fun onSessionArTrackingStatusChanged(from: String, status: SessionArTrackingStatus?) =
        fireEvent(SessionArTrackingStatusChangedEvent(status), false)
    override fun onSessionTelestrationModeChanged(from: String, mode: SessionTelestrationMode) =
        fireEvent(SessionTelestrationModeChangedEvent(mode), false)
    override fun onParticipantMicOnChanged(participantId: String, micOn: Boolean) {}
    override fun onParticipantIsCoHostChanged(participantId: String, coHost: Boolean) {}
    override fun onParticipantJoinedAtChanged(participantId: String, joinedAt: Double) {}
    override fun onParticipantAvatarUrlChanged(participantId: String, avatarUrl: String) {}
    override fun onParticipantTitleChanged(participantId: String, title: String) {}
    // endregion

    private fun <T> setLive(data: MutableLiveData<T>, value: T) {
        // On the main thread the value is set at once so readers see it immediately; from any
        // other thread it is posted to the main loop.
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = value else data.postValue(value)
    }
}
