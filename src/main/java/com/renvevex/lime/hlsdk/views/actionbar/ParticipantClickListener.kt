package com.renvevex.lime.hlsdk.views.actionbar

import com.renvevex.libballyhooj.gss.models.StateParticipant

/**
 * Told which participant row of the participant menu was tapped.
 */
fun interface ParticipantClickListener {
    fun onParticipantClick(participant: StateParticipant)
}
