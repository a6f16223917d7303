/*
 * Says whether a participant's image is mirrored along the y axis.
 */
package com.renvevex.lime.hlsdk.models.renderer.events

data class ParticipantImageMirrorYEvent(val participantId: String, val isMirrorY: Boolean)
