/*
 * Extends schema 2 with per-participant mirroring, camera and stream id fields, a recording flag
 * and a replaceable disabled-feature list, and sets version 3 by default. Outgoing changes are
 * built as UPDATE commands on "participants/<id>/<field>" paths. Incoming ones arrive through
 * handleParticipantStateChange, which updates the stored participant and then notifies the
 * listener. applyGssStateCommand lets the parent chain try first and handles only
 * "disabled_features" itself, returning 0 when something claimed the command and -1 otherwise.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

open class GssSessionStateSchema3: GssSessionStateSchema2 {

    constructor(
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : this(3, stateParticipants, role, telestration, features, disabledFeatures)
    constructor(
        version: Int,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : super(version, stateParticipants, role, telestration, features, disabledFeatures)

    override val recordingEnabled: Boolean get() {
        return features.contains(Feature.RECORDING)
    }

    /**
     * Callers get null here in place of a command.
     */
    override fun buildUpdatePenOnlyCommand(penOnly: Boolean): GssStateCommand? {
        return null // this schema doesn't support pen only
    }

    /**
     * An unknown or null id finds no entry in stateParticipants, and the call does nothing; the
     * same holds for the mirror Y and stream id setters.
     */
    fun setParticipantMirrorX(participantId: String?, isMirrorX: Boolean) {
        val participant: StateParticipant? = stateParticipants[participantId]
        participant?.setMirrorX(isMirrorX)
    }

    fun setParticipantMirrorY(participantId: String?, isMirrorY: Boolean) {
        val participant: StateParticipant? = stateParticipants[participantId]
        participant?.setMirrorY(isMirrorY)
    }

    /**
     * An id with no stored participant reports the camera as off.
     */
    override fun isParticipantCameraOn(participantId: String): Boolean {
        val participant: StateParticipant? = stateParticipants[participantId]
        return participant != null && participant.isCameraOn
    }

    override fun buildUpdateCameraStatusCommand(participantId: String, cameraOn: Boolean): GssStateCommand {
        return GssStateCommand("participants/$participantId/camera_on", StateOperation.UPDATE, listOf(cameraOn))
    }

    override fun buildUpdateMirrorXCommand(participantId: String, isMirrorX: Boolean): GssStateCommand {
        return GssStateCommand("participants/$participantId/mirror_x", StateOperation.UPDATE, listOf(isMirrorX))
    }

    override fun buildUpdateMirrorYCommand(participantId: String, isMirrorY: Boolean): GssStateCommand {
        return GssStateCommand("participants/$participantId/mirror_y", StateOperation.UPDATE, listOf(isMirrorY))
    }

    override fun buildUpdateOpenTokStreamIdCommand(participantId: String, streamId: String): GssStateCommand {
        return GssStateCommand("participants/$participantId/stream_id", StateOperation.UPDATE, listOf(streamId))
    }

    fun setParticipantStreamId(participantId: String?, streamId: String?) {
        val participant: StateParticipant? = stateParticipants[participantId]
        participant?.setOpenTokStreamId(streamId)
    }

    /**
     * Clears and rebuilds the list returned by disabledFeatures, converting each name with
     * Feature.fromGssName; each element must be a String or the cast throws.
     */
    fun replaceDisabledFeatures(features: Array<Any>) {
        disabledFeatures.clear()
        for (f in features) {
            val feature: Feature = Feature.fromGssName(f as String)
            disabledFeatures.add(feature)
        }
    }

    /**
     * Exposes the mutable backing list directly, so replaceDisabledFeatures edits the same list
     * that readers see.
     */
    override val disabledFeatures: MutableList<Feature> get() {
        return storedDisabledFeatures
    }

    /**
     * Any non-negative parent result becomes 0. A "disabled_features" command is claimed with 0
     * even when its operation is not UPDATE; in that case nothing changes and the listener is not
     * called.
     */
    override fun applyGssStateCommand(listener: GssSessionStateChangedListener, command: MetaDataStateCommand): Int {
        val retval: Int = super.applyGssStateCommand(listener, command)
        if (retval >= 0) return 0
        if (TextUtils.equals(command.command.path, "disabled_features")) {
            if (command.command.stateOperation === StateOperation.UPDATE) {
                replaceDisabledFeatures(command.command.parameters as Array<Any>)
                // Fires after the replace and passes no arguments, so listeners read the new list
                // from disabledFeatures.
                listener.onDisabledFeaturesChanged()
            }
            return 0
        }
        return -1
    }

    /**
     * Expects brokenPath as [section, participantId, field, ...], so it needs at least three
     * segments. For a path split into ["participants", "p1", "mirror_x"], the id is p1 and the
     * field is mirror_x.
     */
    override fun handleParticipantStateChange(listener: GssSessionStateChangedListener, brokenPath: Array<String>, command: GssStateCommand): Int {
        // add handlers for mirror x and y
        if (brokenPath.size > 2) {
            val participantId: String = brokenPath[1]
            // Only UPDATE operations on mirror_x, mirror_y and stream_id are handled here, and the
            // parameters must be the bare Boolean or String value. Local state is updated before
            // the listener call, and the listener fires even when the participant id is unknown.
            // Everything else falls through to the parent.
            if (command.stateOperation === StateOperation.UPDATE) {
                if (TextUtils.equals(brokenPath[2], "mirror_x")) {
                    setParticipantMirrorX(participantId, command.parameters as Boolean)
                    listener.onParticipantMirrorXChanged(participantId, command.parameters as Boolean)
                    return 0
                }
                if (TextUtils.equals(brokenPath[2], "mirror_y")) {
                    setParticipantMirrorY(participantId, command.parameters as Boolean)
                    listener.onParticipantMirrorYChanged(participantId, command.parameters as Boolean)
                    return 0
                }
                if (TextUtils.equals(brokenPath[2], "stream_id")) {
                    setParticipantStreamId(participantId, command.parameters as String)
                    listener.onParticipantStreamIdChanged(participantId, command.parameters as String)
                    return 0
                }
            }
        }
        // allow super
        return super.handleParticipantStateChange(listener, brokenPath, command)
    }

}
