/*
 * Extends the schema-6 state with per-participant camera-type and AR-capability updates, plus
 * builders for the matching outgoing commands. It also holds a task field type derived from the
 * rest of the state. Participant sub-paths are first checked in handleParticipantStateChange,
 * which falls back to the parent for anything it does not handle. After each incoming command,
 * handled or not, updateTaskFieldType recomputes the type from the role, the doc-sharing mode,
 * screen sharing and the receiver's camera, and tells the listener only when the type changes.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils

import com.renvevex.libballyhooj.gss.models.CameraType
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

import timber.log.Timber

/**
 * This class manages the GSS state object, at a specific version.
 */
open class GssSessionStateSchema7 : GssSessionStateSchema6 {

    /**
     * Fixes the version at 7 and logs the state dump from toString once construction finishes.
     */
    constructor(
            docSharing: DocSharing?,
            stateParticipants: Map<String, StateParticipant>,
            role: Role,
            telestration: Telestration,
            features: List<String>,
            disabledFeatures: List<String>)
            : super(7,
            docSharing,
            stateParticipants,
            role,
            telestration,
            features,
            disabledFeatures) {
        Timber.d(toString())
    }

    /**
     * For subclasses passing their own version; unlike the other constructor, it does not log the
     * state.
     */
    constructor(
        version: Int,
        docSharing: DocSharing?,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>)
        : super(
        version,
        docSharing,
        stateParticipants,
        role,
        telestration,
        features,
        disabledFeatures)

    /**
     * An unknown participant id is only logged, and the listener is not called.
     */
    private fun updateParticipantArCapable(
            participantId: String,
            arCapable: Boolean,
            listener: GssSessionStateChangedListener
    ) {
        val participant = stateParticipants[participantId]
        if (participant != null) {
            participant.isArCapable = arCapable
            // The listener receives the value read back from the participant after it has been
            // stored.
            listener.onParticipantArCapableChanged(participantId, participant.isArCapable)
        } else {
            Timber.e("updateStateParticipantArCapable - Participant $participantId is null")
        }
    }

    private fun updateParticipantCameraType(
            participantId: String,
            cameraType: String,
            listener: GssSessionStateChangedListener) {
        val participant = stateParticipants[participantId]
        if (participant != null) {
            // The wire string is converted through CameraType.fromString, and the listener
            // receives the converted value as stored.
            participant.cameraType = CameraType.fromString(cameraType)
            listener.onParticipantCameraTypeChanged(participantId, participant.cameraType)
        } else {
            Timber.e("updateStateParticipantCameraType - Participant $participantId is null")
        }
    }

    override fun applyGssStateCommand(
        listener: GssSessionStateChangedListener,
        command: MetaDataStateCommand
    ): Int {
        // The parent runs first, so the recomputation below sees any role or doc-sharing change
        // this command made.
        val result = super.applyGssStateCommand(listener, command)
        // Update task field type on EVERY state change that involves possible change in task field type
        updateTaskFieldType(listener)

        // Any negative parent result becomes -1 and anything else becomes 0.
        return if (result < 0) {
            -1
        } else {
            0
        }
    }

    override val telestrationOnFieldEnabled: Boolean get() {
        return features.contains(Feature.TELESTRATION_ON_FIELD)
    }

    /**
     * In Schema 7, TaskFieldType is derived entirely from existing attributes in the schema.
     */
    open fun updateTaskFieldType(listener: GssSessionStateChangedListener) {
        // The branch order sets the priority. For example, a frozen role during doc-sharing markup
        // yields FROZEN, not GHOD_MARKUP, because the frozen check comes first.
        val oldTaskFieldType = taskFieldType
        if (role.getRoleMode() == RoleBase.RoleMode.FACE_TO_FACE ||
                role.getRoleMode() == RoleBase.RoleMode.REAR_CAMERA_PREVIEW) {
            // Task field is not enabled for FACE_TO_FACE and RCP calls
            taskFieldType = TaskFieldType.NONE
        } else if (role.getFrozen()) {
            taskFieldType = TaskFieldType.FROZEN
        } else if (role.getUsePhotoMode() == PhotoMode.PHOTO_MODE_GHOP) {
            taskFieldType = TaskFieldType.GHOP
        } else if (docSharingMode == DocSharingMode.NAVIGATION_MODE) {
            taskFieldType = TaskFieldType.GHOD_NAVIGATION
        } else if (docSharingMode == DocSharingMode.MARKUP_MODE) {
            taskFieldType = TaskFieldType.GHOD_MARKUP
        } else if (!screenSharing.isScreenSharing) {
            // if it's NOT in Screen Share mode, check if Camera is on for the receiver to show live view
            // otherwise it's NONE
            val participants = stateParticipants
            // Live view depends only on the receiver's camera; a missing receiver or a camera that
            // is off yields NONE.
            val firstParticipant = participants[role.getReceiverId()]

            if (firstParticipant != null) {
                if (firstParticipant.isCameraOn) {
                    taskFieldType = TaskFieldType.LIVE
                } else {
                    taskFieldType = TaskFieldType.NONE
                }
            } else {
                taskFieldType = TaskFieldType.NONE
            }
        } else {
            // Reached only when screen sharing is active and none of the earlier conditions
            // applied.
            taskFieldType = TaskFieldType.SCREEN_SHARING
        }

        // Listeners are told only on a real change, so repeated commands with no effect stay
        // silent.
        if (oldTaskFieldType != taskFieldType) {
            listener.onTaskFieldChanged(taskFieldType)
        }
    }

    override fun handleParticipantStateChange(
        listener: GssSessionStateChangedListener,
        brokenPath: Array<String>,
        command: GssStateCommand
    ): Int {
        // This override handles only UPDATE commands on paths like "participants/<id>/camera_type"
        // or ".../ar_capable". Every other path or operation goes to the parent.
        if (brokenPath.size > 1) {
            // participants -> participant_id -> .. path
            val participantId = brokenPath[1]
            when (command.stateOperation) {
                StateOperation.UPDATE -> {
                    // participants -> participant_id -> attribute key & value path
                    if (TextUtils.equals(brokenPath.getOrNull(2), "camera_type")) {
                        val cameraType = command.parameters as String
                        updateParticipantCameraType(
                                participantId,
                                cameraType,
                                listener)
                        return 0
                    } else if (TextUtils.equals(brokenPath.getOrNull(2), "ar_capable")) {
                        updateParticipantArCapable(
                            participantId,
                            command.parameters as Boolean,
                            listener
                        )
                        return 0
                    }
                }
                else -> {
                }
            }
        }

        return super.handleParticipantStateChange(listener, brokenPath, command)
    }

    override fun buildUpdateCameraTypeCommand(participantId: String, cameraType: String):
            GssStateCommand {
        // The path matches the one handleParticipantStateChange handles, and the value is sent
        // inside a one-element list.
        return GssStateCommand(
                "participants/" + participantId + "/camera_type",
                StateOperation.UPDATE,
                listOf(cameraType))
    }

    override fun buildUpdateArCapableCommand(participantId: String,
                                             arCapable: Boolean): GssStateCommand {
        // Builds the outgoing path for AR capability and wraps the flag in a one-element list.
        return GssStateCommand(
            "participants/" + participantId + "/ar_capable",
            StateOperation.UPDATE,
            listOf(arCapable)
        )
    }

    /**
     * Dumps only the role and each participant; doc-sharing, features and the task field are left
     * out.
     */
    override fun toString(): String {
        val stateString = StringBuilder()
        stateString.append("\n\n>>>>>>> Gss State\n")
        stateString.append(role.toString())
        for (stateParticipant in stateParticipants.values) {
            stateString.append(stateParticipant.toString())
        }
        return stateString.toString()
    }
}
