/*
 * Says whether a participant's image is mirrored along the x axis.
 */
package com.renvevex.lime.hlsdk.models.renderer.events

data class ParticipantImageMirrorXEvent(val participantId: String, val isMirrorX: Boolean)
