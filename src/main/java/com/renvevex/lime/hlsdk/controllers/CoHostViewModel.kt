/*
 * Publishes whether the local user counts as a co-host, and recomputes the flag from
 * HLGssVideoManager on each participant added, deleted or updated event from the default EventBus.
 * The model registers itself on creation and unregisters in onCleared, so events reach it only
 * while it is alive.
 */
package com.renvevex.lime.hlsdk.controllers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

internal class CoHostViewModel : ViewModel() {
    private val mutableCoHost = MutableLiveData<Boolean>(computeCoHostState())
    val coHost: LiveData<Boolean> = mutableCoHost

    init {
        // The check stops this instance from being registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun computeCoHostState(): Boolean {
        // True only with at least two participants and a co-host local participant, so a co-host
        // alone in the call gives false.
        return HLGssVideoManager.getParticipants().size > 1 && HLGssVideoManager.getLocalParticipant().isCoHost
    }

    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onParticipantAdded(event: ParticipantAddedEvent) {
        mutableCoHost.value = computeCoHostState()
    }

    @Subscribe
    fun onParticipantDeleted(event: ParticipantDeletedEvent) {
        mutableCoHost.value = computeCoHostState()
    }

    @Subscribe
    fun onParticipantUpdatedEvent(event: ParticipantUpdatedEvent) {
        mutableCoHost.value = computeCoHostState()
    }
}
