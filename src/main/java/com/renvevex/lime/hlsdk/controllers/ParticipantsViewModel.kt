/*
 * Mirrors HLGssVideoManager.remoteParticipants into LiveData. Whenever an added, deleted or
 * updated participant event arrives on the default EventBus, it rereads the whole list from the
 * manager. The view model registers with the bus in init and unregisters in onCleared, so the
 * subscriptions last as long as the view model. The other methods either pass moderation actions
 * (mute, remove, co-host toggle, invite) to the manager or its call delegate, or compute simple
 * checks.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ParticipantsViewModel: ViewModel() {

    private val mutableRemoteParticipants = MutableLiveData(HLGssVideoManager.remoteParticipants)
    internal val remoteParticipants: LiveData<List<StateParticipant>> = mutableRemoteParticipants

    init {
        // The guard avoids the exception EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun isHost(participant: StateParticipant): Boolean {
        return HLGssVideoManager.hostId == participant.participantId
    }

    fun inviteThirdParticipant() {
        // Does nothing when no call delegate is set.
        HLGssVideoManager.hlCallDelegate?.onInviteThirdParticipant()
    }

    fun muteParticipant(participantId: String) {
        HLGssVideoManager.muteParticipant(participantId)
    }

    fun removeParticipant(participantId: String) {
        HLGssVideoManager.removeParticipant(participantId)
    }

    // Returns the removal warning for the participant along with the localized OK label
    fun buildRemoveConfirmation(context: Context, participant: StateParticipant): Pair<String, String> {
        val message = context.getString(
            R.string.remove_participant_warning,
            participant.name
        )
        val removeParticipant = context.getString(android.R.string.ok)
        return Pair(message, removeParticipant)
    }

    fun getRemoteParticipants() = remoteParticipants
    /**
     * Reads the manager directly, so the result can differ from the last value the LiveData
     * delivered.
     */
    fun fetchRemoteParticipants() = HLGssVideoManager.remoteParticipants

    fun toggleCoHost(participant: StateParticipant) {
        // Sends the opposite of the flag held by the passed object, not a fresh read from the
        // manager.
        HLGssVideoManager.setParticipantCoHost(participant.participantId, !participant.isCoHost)
    }

    /**
     * The +1 counts the local participant and the check is strict: with a maximum of 4, two remote
     * participants give 3 < 4, which is allowed, while three remote give 4 < 4, which is not. A
     * null list counts as zero.
     */
    fun canAddParticipant()
            = (mutableRemoteParticipants.value?.size ?: 0) + 1 <
            HLGssVideoManager.maxParticipantsAllowed && !HLGssVideoManager.localParticipant.isAnonymous

    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
    }

    /**
     * These handlers use EventBus's default posting thread and set the LiveData value directly,
     * which LiveData only allows on the main thread.
     */
    @Subscribe
    fun onParticipantAdded(event: ParticipantAddedEvent) {
        mutableRemoteParticipants.value = HLGssVideoManager.remoteParticipants
    }

    @Subscribe
    fun onParticipantDeleted(event: ParticipantDeletedEvent) {
        mutableRemoteParticipants.value = HLGssVideoManager.remoteParticipants
    }

    @Subscribe
    fun onParticipantUpdated(event: ParticipantUpdatedEvent) {
        mutableRemoteParticipants.value = HLGssVideoManager.remoteParticipants
    }
}
