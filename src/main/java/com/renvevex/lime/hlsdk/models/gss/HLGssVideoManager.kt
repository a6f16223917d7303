package com.renvevex.lime.hlsdk.models.gss

import android.content.Context
import android.graphics.Bitmap
import android.opengl.Matrix
import android.os.Looper
import android.util.SizeF
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing
import com.renvevex.lime.hlsdk.client.HLCall
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.locks.PhotoLockManager
import com.renvevex.lime.hlsdk.models.renderer.Renderable
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * The call: one GSS session with its state, the local participant, photo transform, locks and
 * telestration relay.
 */
object HLGssVideoManager : GssSessionManager() {

    var context: Context? = null

    var localParticipantId: String? = null
        get() = field ?: joinResponse?.id

    val letterboxTransformController = LetterboxTransformController()
    val lockManager: PhotoLockManager by lazy { PhotoLockManager(this) }
    val telestrationCommunicator: TelestrationRelayManager by lazy { TelestrationRelayManager(this) }
    var hlCallDelegate: CallEventListener? = null
    var hlCall: HLCall? = null

    private val localRoleTypeData = MutableLiveData(RoleType.RECEIVER)
    val localRoleType: LiveData<RoleType> get() = localRoleTypeData
    private val screenSharingData = MutableLiveData<ScreenSharing>()
    val screenSharingState: LiveData<ScreenSharing> get() = screenSharingData

    val localParticipant: StateParticipant
        get() = getParticipantFromId(localParticipantId) ?: StateParticipant(localParticipantId ?: "", null, null,
            null, 0, null, false, null, false, false, null, null, null, null, false, false, false, 0.0, null,
            null, null, null, null, 0, 0)

    val participants: List<StateParticipant>
        get() = gssSessionState.stateParticipants.values.filterNotNull()

    val remoteParticipants: List<StateParticipant>
        get() = participants.filter { it.participantId != localParticipantId }

    val observerId: String? get() = gssSessionState.observerId
    val receiverId: String? get() = gssSessionState.receiverId
    val helperId: String? get() = gssSessionState.helperId

    val isFrozen: Boolean get() = gssSessionState.frozen
    val isPhotoMode: Boolean get() = gssSessionState.inPhotoMode
    val isDocSharing: Boolean get() = gssSessionState.docSharingUuid != null
    val isInCall: Boolean get() = isActive

    val isArTelestrationAvailable: Boolean
        get() = getParticipantFromId(receiverId)?.isArCapable == true

    val isArTelestrationEnabled: Boolean
        get() = isArTelestrationAvailable && !isFrozen && !isPhotoMode && !isDocSharing

    val stateRenderData: StateRenderData
        get() {
            val state = gssSessionState
            val renderParticipants = participants.map {
                StateRenderData.RenderParticipant(state.getLocalRoleType(it.participantId), it.participantId,
                    it.openTokStreamId ?: "", it.isCameraOn, it.isMirrorX, it.isMirrorY, it.videoEffect)
            }
            return StateRenderData(renderParticipants.find { it.id == localParticipantId }, renderParticipants, isPhotoMode)
        }

    var photoTransformationMatrix: FloatArray
        get() = letterboxTransformController.getPhotoTransformationMatrix()
        set(matrix) = letterboxTransformController.setPhotoTransformationMatrix(matrix)

    val invertedPhotoTransformationMatrix: FloatArray
        get() = letterboxTransformController.getInvertedPhotoTransformationMatrix()

    val photoScale: Float get() = letterboxTransformController.getPhotoScale()

    fun getParticipantFromId(participantId: String?): StateParticipant? =
        participantId?.let { gssSessionState.stateParticipants[it] }

    fun isStateParticipantCameraOn(participant: StateParticipant): Boolean =
        gssSessionState.isParticipantCameraOn(participant.participantId)

    fun isPanZoomOnPhotoEnabled(): Boolean = gssSessionState.panZoomOnPhotoEnabled

    fun inMarkupMode(): Boolean = isDocSharing && gssSessionState.docSharingMode == DocSharingMode.MARKUP_MODE

    /**
     * The receiver's view window, as the receiver reported it.
     */
    fun getReceiverVideoSize(): SizeF? {
        val window = getParticipantFromId(receiverId)?.viewWindow ?: return null
        return if (window.size >= 2 && window[0] > 0 && window[1] > 0) SizeF(window[0], window[1]) else null
    }

    fun fireEvent(event: Any, sticky: Boolean) {
        if (sticky) EventBus.getDefault().postSticky(event) else EventBus.getDefault().post(event)
    }

    /**
     * Runs the block now; the result resolves the returned deferred, a throw rejects it.
     */
    fun runBlock(block: () -> Any?): Deferred {
        val deferred = Deferred()
        try {
            deferred.resolve(block())
        } catch (e: Exception) {
            deferred.reject(e)
        }
        return deferred
    }

    fun updateState(command: GssStateCommand?): Deferred =
        if (command == null) runBlock { false } else gssClient.updateState(sessionKey, command)

    fun updateBatchState(commands: List<GssStateCommand>): Deferred = gssClient.updateBatchState(sessionKey, commands)

    fun updatePhotoTransformMatrix(matrix: FloatArray): Deferred =
        updateState(gssSessionState.buildUpdatePhotoTransformMatrixCommand(matrix))

    fun setPhotoTransformMatrixFromGSS() {
        photoTransformationMatrix = gssSessionState.photoTransformationMatrix?.takeIf { it.size == 16 }
            ?: LetterboxTransformController.IDENTITY_MATRIX.clone()
    }

    /**
     * Back to the untransformed photo; with sendToGss the other participants get it too.
     */
    fun resetPhotoTransformMatrix(sendToGss: Boolean) {
        val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
        photoTransformationMatrix = identity
        if (sendToGss) {
            updatePhotoTransformMatrix(identity)
        }
    }

    fun updateViewWindow(width: Int, height: Int) {
        letterboxTransformController.onScreenSizeChanged(width, height)
        localParticipantId?.let {
            updateState(gssSessionState.buildUpdateViewWindowCommand(it, width.toFloat(), height.toFloat()))
        }
    }

    fun onSharingRenderableUpdate(renderable: Renderable?) = letterboxTransformController.onSharingRenderableUpdate(renderable)

    fun onRenderablesReset() = letterboxTransformController.onRenderablesReset()

    fun onScreenCaptured(bitmap: Bitmap) {
        hlCallDelegate?.onScreenCaptured(bitmap) ?: Timber.w("onScreenCaptured: no listener")
    }

    fun setSessionData(call: HLCall, delegate: CallEventListener?) {
        hlCall = call
        hlCallDelegate = delegate
    }

    /**
     * Leaves the GSS session, closes the client and tells the host why the call ended.
     */
    fun leaveVideoSession(reason: CallEndReason) {
        leaveSession()
        shutdownGssClient()
        val event = CallFinishedEvent(reason)
        fireEvent(event, false)
        hlCallDelegate?.onCallEnded(event)
    }

    /**
     * Takes the state as the server sent it and refreshes what is derived from it.
     */
    fun setSessionState(state: GssSessionState?) {
        sessionState = state
        refreshState()
    }

    fun refreshState() {
        val state = gssSessionState
        val id = localParticipantId
        setLive(localRoleTypeData, if (id != null) state.getLocalRoleType(id) else RoleType.RECEIVER)
        state.screenSharing?.let { setLive(screenSharingData, it) }
    }

    override fun gssStateRefreshed(sessionKey: String?, fromKey: String?, state: GssSessionState?, schema: Int?): Boolean {
        setSessionState(state)
        return true
    }

    override fun gssScreenshotRequested(screenshotToken: String?, userId: String?, fromClient: String?, fromMsgToken: String?): Boolean {
        Timber.d("gssScreenshotRequested: %s", screenshotToken)
        return false
    }

    override fun gssScreenshotCaptured(screenshotToken: String?, userId: String?, fromClient: String?, resourceId: String?,
                                       msgToken: String?, resourceName: String?): Boolean {
        Timber.d("gssScreenshotCaptured: %s", resourceId)
        return false
    }

    override fun gssScreenshotCanceled(screenshotToken: String?, userId: String?, toClientId: String?, streamId: String?): Boolean {
        Timber.d("gssScreenshotCanceled: %s", screenshotToken)
        return false
    }

    private fun <T> setLive(data: MutableLiveData<T>, value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = value else data.postValue(value)
    }
}
