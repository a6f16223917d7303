package com.renvevex.lime.hlsdk.controllers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * State of the share menu, scoped to the activity: what the call shares now and who shares it,
 * which share options are offered, and the participants whose video can be shared. Participant
 * and feature updates of the call raise a refresh.
 */
class ParticipantFeaturesHandler : ViewModel() {

    sealed class ShareOption {
        object CapturedPhoto : ShareOption()
        object LibraryPhoto : ShareOption()
        object Document : ShareOption()
        object Whiteboard : ShareOption()
        object QuickKnowledge : ShareOption()
        object ScreenShare : ShareOption()
        object FaceToFace : ShareOption()
    }

    /**
     * receiverName is the name of the participant who shares the field; option is the share
     * option in use, or null when none of them is.
     */
    data class ShareMenuState(
        val fieldType: TaskFieldType,
        val isLocal: Boolean,
        val receiverName: String?,
        val option: ShareOption?
    )

    val refreshRequested = MutableLiveData(false)

    private val mutableShareState = MutableLiveData<ShareMenuState>()
    private val mutableFaceToFaceVisible = MutableLiveData<Boolean>()
    private val mutableScreenVisible = MutableLiveData<Boolean>()

    val shareState: LiveData<ShareMenuState> = mutableShareState
    val faceToFaceVisible: LiveData<Boolean> = mutableFaceToFaceVisible
    val screenVisible: LiveData<Boolean> = mutableScreenVisible

    /**
     * Passes on every value of refreshRequested while observed. A raised request first brings
     * the share state and the option visibility up to date.
     */
    val refreshTrigger: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(refreshRequested) { requested ->
            if (requested) updateStates()
            value = requested
        }
    }

    val knowledgeAvailable: Boolean
        get() = HLGssVideoManager.hlCallDelegate?.isShareKnowledgeEnabled() == true

    init {
        updateStates()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun isAudioPlusMode(): Boolean =
        HLGssVideoManager.gssSessionState.callQuality.status == HLCallQuality.Status.AUDIO_PLUS

    fun participants(): List<StateParticipant> = HLGssVideoManager.participants

    /**
     * The participant whose field is shared with the others.
     */
    fun activeParticipantId(): String? = HLGssVideoManager.gssSessionState.receiverId

    // The events may come from any thread, so the request is posted.
    @Subscribe
    fun onParticipantUpdated(event: ParticipantUpdatedEvent) {
        refreshRequested.postValue(true)
    }

    @Subscribe
    fun onFeaturesUpdated(event: FeaturesUpdatedEvent) {
        refreshRequested.postValue(true)
    }

    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
    }

    private fun updateStates() {
        val state = HLGssVideoManager.gssSessionState
        val fieldType = state.taskFieldType ?: TaskFieldType.NONE
        val faceToFace = HLGssVideoManager.localRoleType.value == RoleType.FACE_TO_FACE
        val sharerId = when (fieldType) {
            TaskFieldType.SCREEN_SHARING -> state.screenSharing?.presenter
            TaskFieldType.GHOD_NAVIGATION, TaskFieldType.GHOD_MARKUP -> state.docSharingPresenterParticipantId
            TaskFieldType.GHOP -> state.usePhotoInitiator
            else -> state.receiverId
        }
        val option = when {
            faceToFace -> ShareOption.FaceToFace
            fieldType == TaskFieldType.SCREEN_SHARING -> ShareOption.ScreenShare
            fieldType == TaskFieldType.GHOD_NAVIGATION || fieldType == TaskFieldType.GHOD_MARKUP ->
                ShareOption.Document
            fieldType == TaskFieldType.GHOP -> when (state.shareMode) {
                ShareMode.CapturePhoto -> ShareOption.CapturedPhoto
                ShareMode.LibraryPhoto -> ShareOption.LibraryPhoto
                ShareMode.Whiteboard -> ShareOption.Whiteboard
                ShareMode.QuickKnowledge -> ShareOption.QuickKnowledge
                null -> null
            }
            else -> null
        }
        mutableShareState.value = ShareMenuState(
            fieldType,
            sharerId != null && sharerId == HLGssVideoManager.localParticipant.participantId,
            HLGssVideoManager.getParticipantFromId(sharerId)?.name,
            option
        )
        mutableFaceToFaceVisible.value = !faceToFace
        mutableScreenVisible.value = state.screenSharingEnabled
    }
}
