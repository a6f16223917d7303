/*
 * Adds a per-participant video effect on top of schema 13. Its only constructor fixes the version
 * at 14. Incoming participant commands go to the superclass first, and video_effect is handled
 * only when the superclass did not return 0. Handled effects update the matching entry in
 * stateParticipants, then notify the listener. updateVideoEffect changes the local entry without
 * sending or notifying anything.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.PathBuilder
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

open class GssSessionStateSchema14 : GssSessionStateSchema13 {

    constructor(
        docSharing: DocSharing?,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int,
        callQuality: HLCallQuality,
        screenSharing: ScreenSharing,
        lastSharedVideo: LastSharedVideo
    ) :
            super(
                14,
                docSharing, stateParticipants, role, telestration,
                features, disabledFeatures, maxParticipantAllowed,
                callQuality, screenSharing, lastSharedVideo
            )

    override fun buildUpdateVideoEffectCommand(
        participantId: String,
        videoEffect: Int
    ): GssStateCommand {
        val videoEffectPath = PathBuilder.build("participants/", participantId, "/video_effect")
        // Unlike the schema 10 builders, the integer itself is the parameters value rather than a
        // single-element list.
        return GssStateCommand(videoEffectPath, StateOperation.UPDATE, videoEffect)
    }

    override fun handleParticipantStateChange(
        listener: GssSessionStateChangedListener,
        brokenPath: Array<String>,
        command: GssStateCommand
    ): Int {
        var result = super.handleParticipantStateChange(listener, brokenPath, command)
        // A result of 0 means an ancestor already handled the command. A path with fewer than
        // three segments cannot name a field, so the superclass result is returned unchanged.
        if (result == 0 || brokenPath.size <= 2) {
            return result
        }

        if (command.stateOperation == StateOperation.UPDATE &&
            brokenPath[2] == "video_effect") {
            // Any other participant field keeps the superclass's non-zero result.
            result = 0

            val participantName = brokenPath[1]
            val videoEffect = command.parameters as Int

            val stateParticipant = stateParticipants.get(participantName)
            // An unknown participant stores nothing, but the listener below is still notified.
            if (stateParticipant != null) {
                stateParticipant.videoEffect = videoEffect
            }

            listener.onParticipantVideoEffectChanged(brokenPath[1], command.parameters as Int)
        }
        return result
    }

    /**
     * Changes only the local entry; ids missing from stateParticipants are ignored.
     */
    fun updateVideoEffect(participantId: String, videoEffect: Int) {
        val stateParticipant = stateParticipants.get(participantId)
        if (stateParticipant != null) {
            stateParticipant.videoEffect = videoEffect
        }
    }
}
