/*
 * Extends the schema 9 session state with a call-quality value and a per-participant
 * video-established time. Outgoing changes are built as GssStateCommand objects with the UPDATE
 * operation on slash-separated paths. Incoming commands come in through two methods.
 * applyGssStateCommand lets the superclass try first and handles call_quality only when the
 * superclass returns a negative value. handleParticipantStateChange checks its own
 * video_established_time path before falling back to the superclass. A return of 0 means the
 * command was handled and -1 means it was not recognised.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils

import com.renvevex.libballyhooj.PathBuilder
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

open class GssSessionStateSchema10 : GssSessionStateSchema9 {
    final override var callQuality: HLCallQuality

    /**
     * Lets the caller choose the version number, so subclasses can pass their own schema version
     * to schema 9.
     */
    constructor(
        version: Int,
        docSharing: DocSharing?,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int,
        callQuality: HLCallQuality
    ) : super(
        version, docSharing, stateParticipants, role,
        telestration, features, disabledFeatures, maxParticipantAllowed
    ) {
        this.callQuality = callQuality
    }

    /**
     * Fixes the version number at 10.
     */
    constructor(
        docSharing: DocSharing?,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int,
        callQuality: HLCallQuality
    ) : super(
        10, docSharing, stateParticipants, role,
        telestration, features, disabledFeatures, maxParticipantAllowed
    ) {
        this.callQuality = callQuality
    }

    override fun buildUpdateResourceStateCommand(
        resourceId: String, resourceState: Int
    ): GssStateCommand {
        val statusPath = PathBuilder.build("resources/", resourceId, "/status")
        // The new state is wrapped in a single-element list as the command parameters.
        return GssStateCommand(statusPath, StateOperation.UPDATE, listOf(resourceState))
    }

    override fun buildUpdateVideoEstablishedTimeCommand(
        participantId: String, videoEstablishedTime: Int
    ): GssStateCommand {
        val videoEstablishedTimePath = PathBuilder.build(
            "participants/", participantId, "/video_established_time"
        )
        return GssStateCommand(
            videoEstablishedTimePath, StateOperation.UPDATE,
            listOf(videoEstablishedTime)
        )
    }

    override fun handleParticipantStateChange(
        listener: GssSessionStateChangedListener,
        brokenPath: Array<String>,
        command: GssStateCommand
    ): Int {
        // Needs at least three segments: index 1 names the participant and index 2 the field, for
        // example participants, p1, video_established_time.
        if (brokenPath.size > 2) {
            val participantName = brokenPath[1]
            if (command.stateOperation == StateOperation.UPDATE
                && TextUtils.equals(brokenPath[2], "video_established_time")
            ) {
                val videoEstablishedTime = command.parameters as Int
                val stateParticipant = stateParticipants[participantName]
                // If the participant is unknown, nothing is stored, but the listener below is
                // still notified.
                if (stateParticipant != null) {
                    stateParticipant.videoEstablishedTime = videoEstablishedTime
                }
                listener.onParticipantVideoEstablishedTimeChanged(
                    participantName,
                    command.parameters as Int
                )
                // Returns without calling the superclass, so schema 9 never sees this path.
                return 0
            }
        }
        return super.handleParticipantStateChange(listener, brokenPath, command)
    }

    @Suppress("UNCHECKED_CAST")
    override fun applyGssStateCommand(
        listener: GssSessionStateChangedListener,
        stateCommand: MetaDataStateCommand
    ): Int {
        // Any non-negative result from the superclass means it consumed the command, so this level
        // reports success without checking its own paths.
        if (super.applyGssStateCommand(listener, stateCommand) >= 0) return 0
        val splitPath = stateCommand.command.path.split("/")
        // The first path segment selects the handler, so call_quality/x also lands in the
        // call_quality branch.
        return when (splitPath[0]) {
            "call_quality" -> {
                val callQualityJson = stateCommand.command.parameters as Map<String?, Any?>
                callQuality = GssSessionStateDeserializer.parseCallQuality(callQualityJson)
                // Runs after the assignment, so the listener gets the freshly parsed value
                // together with the sender's id.
                listener.onCallQualityChanged(stateCommand.participantFrom, callQuality)
                0
            }
            else -> -1
        }
    }

    /**
     * Changes local state only, sends no command and does not notify any listener. Unknown ids are
     * ignored.
     */
    fun updateVideoEstablishedTime(participantId: String, videoEstablishedTime: Int) {
        stateParticipants[participantId]?.let {
            it.videoEstablishedTime = videoEstablishedTime
        }
    }

    /**
     * participantId is not used, because call quality is stored at the top-level call_quality path
     * rather than per participant.
     */
    override fun buildUpdateCallQualityCommand(
        participantId: String,
        callQuality: Int
    ): GssStateCommand {
        return GssStateCommand("call_quality", StateOperation.UPDATE, listOf(callQuality))
    }

    /**
     * Read from the features list each time it is accessed, so it reflects any later change to
     * features.
     */
    override val messagingEnabled: Boolean get() {
        return features.contains(Feature.ENABLE_MESSAGING)
    }

}
