/*
 * Pairs a participant id with an integer video effect value.
 */
package com.renvevex.lime.hlsdk.models.renderer.events

data class ParticipantVideoEffectEvent(val participantId: String, val videoEffect: Int)
