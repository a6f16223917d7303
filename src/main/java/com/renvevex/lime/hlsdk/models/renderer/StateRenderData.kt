package com.renvevex.lime.hlsdk.models.renderer

import com.renvevex.libballyhooj.gss.models.RoleType

/**
 * This class represents the render state for a specific state in the stream.
 */
class StateRenderData(
    val localRenderParticipant: RenderParticipant?,
    private val renderParticipantList: List<RenderParticipant>,
    private val photoMode : Boolean
) {
    /**
     * data class describing a participant such that all aspects of said participants are
     * compilled for rendering decision
     */
    data class RenderParticipant(
        /** current role of the participant */
        val role: RoleType,
        /** id of the participant */
        val id: String,
        /** id of stream the participant is sharing */
        var streamId: String,
        /** flag to indicate weather the stream should be shown and rendered */
        val shouldShowStream: Boolean,
        /** flag to indicate weather texture mirror around X-axis */
        val isMirrorX: Boolean,
        /** flag to indicate weather texture mirror around Y-axis */
        val isMirrorY: Boolean,
        /** the video effect of this participant */
        val videoEffect: Int
    )

    val isPhotoMode: Boolean
        get() = photoMode

    /**
     * Returns the first participant in list order with this role. Later duplicates are ignored,
     * and null is returned when no participant has the role.
     */
    private fun findParticipantByRole(role: RoleType): RenderParticipant? {
        return renderParticipantList.find {
            it.role == role
        }
    }

    /**
     * Looks only in renderParticipantList. localRenderParticipant is not searched.
     */
    val helper: RenderParticipant?
        get() = findParticipantByRole(RoleType.HELPER)

    val receiver: RenderParticipant?
        get() = findParticipantByRole(RoleType.RECEIVER)
}
