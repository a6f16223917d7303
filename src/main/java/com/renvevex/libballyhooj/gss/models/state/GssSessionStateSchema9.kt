/*
 * Holds schema version 9 of the session state, which adds a participant cap and handles updates to
 * single participant fields sent as state commands. handleParticipantStateChange reads a path
 * already split into segments. For an UPDATE on a known participant it writes the new value
 * through the matching setter, then tells the listener, and returns 0. Every other command falls
 * through to the schema 8 handler. buildUpdateMicOnCommand builds outgoing commands in the same
 * path format that this handler parses.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import timber.log.Timber

open class GssSessionStateSchema9 : GssSessionStateSchema8 {
    final override val maxParticipantAllowed: Int

    /**
     * Takes the version explicitly, unlike the public constructor, which fixes it at 9 and also
     * logs the new state.
     */
    internal constructor(
        version: Int,
        docSharing: DocSharing?,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int
    ) : super(version, docSharing, stateParticipants, role, telestration, features, disabledFeatures
    ) {
        this.maxParticipantAllowed = maxParticipantAllowed
    }

    constructor(
        docSharing: DocSharing?,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int
    ) : super(9, docSharing, stateParticipants, role, telestration, features, disabledFeatures
    ) {
        this.maxParticipantAllowed = maxParticipantAllowed
        // Runs after the cap is assigned, so the logged text can include it.
        Timber.d(this.toString())
    }

    /**
     * Writes to the object passed in, unlike setParticipantMicOn, which looks the participant up
     * again by id.
     */
    fun setParticipantAvatarUrl(participant: StateParticipant, url: String?) {
        participant.avatarUrl = url
    }

    fun setParticipantMicOn(participant: StateParticipant, micOn: Boolean) {
        // A participant whose id is not in stateParticipants is ignored without any error, and
        // only the instance held in the map is changed.
        val p = stateParticipants[participant.participantId]

        if (p != null) {
            p.isMicOn = micOn
        }
    }

    /**
     * For example, participantId "p1" with micOn true gives path "participants/p1/mic_on",
     * operation UPDATE and parameters [true].
     */
    override fun buildUpdateMicOnCommand(participantId: String, micOn: Boolean): GssStateCommand {
        return GssStateCommand(
            "participants/$participantId/mic_on",
            StateOperation.UPDATE,
            listOf(micOn))
    }

    override fun handleParticipantStateChange(listener: GssSessionStateChangedListener,
                                              brokenPath: Array<String>, command: GssStateCommand): Int {
        // participants/<participantId>/<field>
        if (brokenPath.size > 2) {
            // A path like "participants/p1/mic_on" splits into three segments, so index 1 is the
            // id and index 2 is the field; the size check above makes index 2 safe to read.
            val participantId = brokenPath[1]
            val participant = stateParticipants[participantId]

            // Unknown participants and any operation other than UPDATE skip every branch below and
            // go to the parent handler.
            if (participant != null && command.stateOperation === StateOperation.UPDATE) {
                if (TextUtils.equals(brokenPath[2], "mic_on")) {
                    // State is changed before the listener runs, so the listener sees the new
                    // value. If parameters is not a Boolean, the cast throws.
                    setParticipantMicOn(participant, command.parameters as Boolean)
                    listener.onParticipantMicOnChanged(participantId, command.parameters as Boolean)

                    return 0
                } else if (TextUtils.equals(brokenPath[2], "co_host")) {
                    setParticipantCoHost(participant, command.parameters as Boolean)
                    listener.onParticipantIsCoHostChanged(participantId, command.parameters as Boolean)

                    return 0
                } else if (TextUtils.equals(brokenPath[2], "join_at")) {
                    // join_at must arrive as a Double, or the cast throws.
                    setParticipantJoinedAt(participant, command.parameters as Double)
                    listener.onParticipantJoinedAtChanged(participantId, command.parameters as Double)

                    return 0
                } else if (TextUtils.equals(brokenPath[2], "avatar_url")) {
                    setParticipantAvatarUrl(participant, command.parameters as String)
                    listener.onParticipantAvatarUrlChanged(participantId, command.parameters as String)

                    return 0
                } else if (TextUtils.equals(brokenPath[2], "title")) {
                    // The title is only logged and never stored on the participant, but the
                    // listener still gets it.
                    logParticipantTitle(participant, command.parameters as String)
                    listener.onParticipantTitleChanged(participantId, command.parameters as String)

                    return 0
                }
            }
        }

        // Field names not matched above, and paths with fewer than three segments, are left to
        // older schemas.
        return super.handleParticipantStateChange(listener, brokenPath, command)
    }

    fun setParticipantCoHost(participant: StateParticipant, coHost: Boolean) {
        participant.isCoHost = coHost
    }

    fun logParticipantTitle(participant: StateParticipant?, titleString: String?) {
        Timber.d("updateStateParticipantTitle: $participant -> $titleString")
    }

    fun setParticipantJoinedAt(participant: StateParticipant, joinedAt: Double) {
        participant.joinedAt = joinedAt
    }

    /**
     * True only when the features list contains CALL_CENTER_MODE.
     */
    override val callCenterModeEnabled: Boolean
        get() = features.contains(Feature.CALL_CENTER_MODE)
}
