/*
 * Implements version 1 of the GSS session state. It answers queries about roles, features and
 * participants, mostly with fixed values or values read from the role, and turns local actions
 * into GssStateCommand path, operation and parameter triples. Only the pen-only, freeze and role
 * builders produce commands, and the three overridden setters only log a warning. Incoming
 * commands enter through applyGssStateCommand, which dispatches on the path: telestration to
 * applyStateCommand, role paths to the role object, and participant paths through
 * handleParticipantStateChange into applyParticipantCommand and the setters that edit
 * stateParticipants. A result of 0 means handled and -1 means not handled.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

import timber.log.Timber

/**
 * Most optional capabilities report disabled here, and their command builders return null, so
 * callers must check for a null command before sending.
 */
open class GssSessionStateSchema1 : GssSessionStateBase {
    /**
     * Passes the caller's version through unchanged, unlike the overload below, which fixes the
     * version at 1.
     */
    constructor(
        version: Int,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : super(version, stateParticipants, role, telestration, features, disabledFeatures)

    @JvmOverloads
    constructor(
        stateParticipants: Map<String, StateParticipant> = HashMap(),
        role: Role = RoleSchema1(RoleType.FACE_TO_FACE.roleType),
        telestration: Telestration = Telestration(),
        features: List<String> = ArrayList(),
        disabledFeatures: List<String> = ArrayList()
    ) : super(1, stateParticipants, role, telestration, features, disabledFeatures)

    override fun getLocalRoleType(participantId: String): RoleType {
        return role.getRoleTypeFromParticipantId(participantId)
    }

    /**
     * Reads always give null and writes are dropped after the warning, so AR tracking status
     * cannot be stored in this schema.
     */
    override var sessionArTrackingStatus: SessionArTrackingStatus?
        get() = null
        set(status) {
            Timber.w("GssSessionStateSchema1 doesn't support setting sessionArTrackingStatus: $status")
        }
    /**
     * Reads come from the role, but writes never reach it.
     */
    override var usePhotoResourceId: String
        get() = role.usePhotoResourceId
        set(usePhotoResourceId) {
            Timber.w("GssSessionStateSchema1 doesn't support setting usePhotoResourceId: $usePhotoResourceId")
        }
    override var usePhotoInitiator: String?
        get() = null
        set(id) {
            Timber.w("GssSessionStateSchema1 doesn't support setting usePhotoInitiator: $id")
        }
    override val sessionTelestrationMode: SessionTelestrationMode
        get() = SessionTelestrationMode.TWO_D
    override val usePhotoState: Int
        get() = 0
    override val giveHelpOnPhotoEnabled: Boolean
        get() = false
    override val penOnly: Boolean
        get() = role.penOnly
    override val panZoomOnPhotoEnabled: Boolean
        get() = false
    override val threePartyCallEnabled: Boolean
        get() = false
    override val docSharingEnabled: Boolean
        get() = false
    override val screenSharingEnabled: Boolean
        get() = false
    override val messagingEnabled: Boolean
        get() = false
    override val recordingEnabled: Boolean
        get() = false
    override val callCenterModeEnabled: Boolean
        get() = false
    override val telestrationOnFieldEnabled: Boolean
        get() = false
    /**
     * Builds a new empty list on every read, so anything a caller adds is not kept, and the
     * disabledFeatures constructor argument does not appear here.
     */
    override val disabledFeatures: MutableList<Feature>
        get() = mutableListOf()
    override val helperId: String
        get() = role.helperId
    override val receiverId: String
        get() = role.receiverId
    override val observerId: String
        get() = role.observerId
    override val callQuality: HLCallQuality
        get() = HLCallQuality(2, "")

    /**
     * Applying this command comes back through the "role/params/pen_only" branch of
     * applyGssStateCommand, with the single Boolean as its parameters.
     */
    override fun buildUpdatePenOnlyCommand(penOnly: Boolean): GssStateCommand? {
        return GssStateCommand(
            "role/params/pen_only",
            StateOperation.UPDATE,
            listOf<Any>(penOnly))
    }

    /**
     * Paired with the "role/params/frozen" branch of applyGssStateCommand, which expects the
     * parameters to be a Boolean.
     */
    override fun buildUpdateFreezeCommand(frozen: Boolean): GssStateCommand? {
        return GssStateCommand(
            "role/params/frozen",
            StateOperation.UPDATE,
            listOf<Any>(frozen))
    }

    override fun buildUpdateCallQualityCommand(participantId: String, callQuality: Int): GssStateCommand? {
        return null
    }

    override fun buildUpdateOpenTokStreamIdCommand(
            participantId: String,
            streamId: String
    ): GssStateCommand? {
        return null
    }

    override fun buildUpdateCallProfileCommand(participantId: String, callProfile: Int): GssStateCommand? {
        return null
    }

    override fun buildUpdateVideoEstablishedTimeCommand(participantId: String, videoEstablishedTime: Int): GssStateCommand? {
        return null
    }

    /**
     * A face-to-face role sends its own roleType with an empty array. Any other role sends
     * "cooperation" with [helper, receiver]. For local "A" and remote "B", HELPER gives ["A","B"]
     * and any other role gives ["B","A"].
     */
    override fun buildUpdateRoleCommand(role: RoleType, localId: String, mode: String): GssStateCommand? {
        if (role === RoleType.FACE_TO_FACE) {
            return GssStateCommand(
                "role",
                StateOperation.UPDATE,
                listOf<Any?>(role.roleType, arrayOf<Any>()))
        }
        var helper = localId
        var receiver = getRemoteParticipantId(localId)
        // The local participant is the helper only for HELPER, so every other role swaps the pair.
        if (role !== RoleType.HELPER) {
            helper = receiver
            receiver = localId
        }
        return GssStateCommand(
            "role",
            StateOperation.UPDATE,
            listOf("cooperation", arrayOf(helper, receiver)))
    }

    override fun buildUpdateCameraStatusCommand(participantId: String, cameraOn: Boolean): GssStateCommand? {
        return null
    }

    override fun buildUpdateCameraTypeCommand(participantId: String, cameraType: String): GssStateCommand? {
        return null
    }

    override fun buildUpdateMicOnCommand(participantId: String, micOn: Boolean): GssStateCommand? {
        return null
    }

    override fun buildUpdateVideoEffectCommand(participantId: String, videoEffect: Int): GssStateCommand? {
        return null
    }

    override fun buildUpdateViewWindowCommand(participantId: String, width: Float, height: Float): GssStateCommand? {
        return null
    }

    override fun buildUpdateArCapableCommand(participantId: String, isArCapable: Boolean): GssStateCommand? {
        return null
    }

    override fun buildUpdateSessionArTrackingStatusCommand(status: SessionArTrackingStatus): GssStateCommand? {
        return null
    }

    override fun buildUpdateMirrorXCommand(participantId: String, isMirrorX: Boolean): GssStateCommand? {
        return null
    }

    override fun buildUpdateMirrorYCommand(participantId: String, isMirrorY: Boolean): GssStateCommand? {
        return null
    }

    override fun buildUpdatePhotoUriCommand(resourceId: String): GssStateCommand? {
        return null
    }

    override fun buildUpdatePhotoModeCommand(mode: PhotoMode): GssStateCommand? {
        return null
    }

    override fun buildUpdatePhotoArMetaDataCommand(metaData: PhotoArMetaData): GssStateCommand? {
        return null
    }

    override fun buildUpdatePhotoTransformMatrixCommand(matrix: FloatArray): GssStateCommand? {
        return null
    }

    override fun buildUpdateUsePhotoCommand(state: Int): GssStateCommand? {
        return null
    }

    override fun buildUpdateResourceStateCommand(resourceId: String, resourceState: Int): GssStateCommand? {
        return null
    }

    /**
     * Only a pen-only helper is treated as camera off. A helper with penOnly true gives false, a
     * helper with penOnly false gives true, and any non-helper gives true.
     */
    override fun isParticipantCameraOn(participantId: String): Boolean {
        val isHelper = getLocalRoleType(participantId) === RoleType.HELPER
        return !isHelper || !penOnly
    }

    override val photoMode: PhotoMode
        get() = PhotoMode.PHOTO_MODE_OFF
    override val inPhotoMode: Boolean
        get() = false

    // Returns 0 when the command was handled, -1 otherwise.
    override fun applyGssStateCommand(
        listener: GssSessionStateChangedListener,
        command: MetaDataStateCommand
    ): Int {
        // The !! throws if the incoming command has no path.
        val path = command.command.path
        // For example, "participants/abc/status" splits into ["participants", "abc", "status"].
        val pathArr = path!!.split("/").toTypedArray()
        // Any path whose first segment is "telestration" is handed over whole, with the sender,
        // and counts as handled.
        if (pathArr[0] == "telestration") {
            applyStateCommand(
                listener,
                pathArr,
                command.participantFrom,
                command.command)
            return 0
        } else if (command.command.path == "role/params/helper") {
            if (command.command.stateOperation == StateOperation.UPDATE) {
                role.setHelperId(command.command.parameters.toString())
                listener.onRoleModeChanged(true)
                return 0
            }
        } else if (TextUtils.equals(command.command.path, "role")) {
            // The previous mode is captured before the role is replaced, so the listener learns
            // whether the newly parsed role kept the same mode.
            val prevRole = role.roleMode
            role = GssSessionStateDeserializer.parseRole(version,
                    (command.command.parameters as Map<String, Any?>))
            val same = prevRole == role.roleMode
            listener.onRoleModeChanged(same)
            return 0
        } else if (TextUtils.equals(command.command.path, "role/params/frozen")) {
            // The cast throws if the parameters are not a Boolean. The listener is told only on a
            // real change, but the command counts as handled either way.
            val isFrozen = command.command.parameters as Boolean
            if (frozen != isFrozen) {
                role.setFrozen(isFrozen)
                listener.onFreezeChanged()
            }
            return 0
        } else if (TextUtils.equals(command.command.path, "role/params/pen_only")) {
            // Unlike frozen, this branch neither compares with the old value nor notifies a
            // separate pen-only change. Instead, the helper's camera is set to the opposite of
            // pen-only, which matches isParticipantCameraOn.
            val isPenOnly = command.command.parameters as Boolean
            this.role.penOnly = isPenOnly
            val helperId = this.role.helperId
            if (helperId != null) {
                setParticipantCameraOn(helperId, !isPenOnly)
                listener.onParticipantCameraOnOffChanged(helperId, !isPenOnly)
            }
            return 0
        } else if (TextUtils.equals(pathArr[0], "participants")) {
            // The handler's result is passed back, so unhandled "participants" paths return -1.
            return handleParticipantStateChange(listener, pathArr, command.command)
        }
        return -1
    }

    open fun handleParticipantStateChange(
        listener: GssSessionStateChangedListener,
        brokenPath: Array<String>,
        command: GssStateCommand
    ): Int {
        // With a participant id in the path, the third segment is the leaf, and "" when absent:
        // ["participants","abc"] gives leaf "". Segments after the third are ignored.
        return if (brokenPath.size > 1) {
            val participantId = brokenPath[1]
            val leaf = if (2 <= brokenPath.lastIndex) brokenPath[2] else ""
            applyParticipantCommand(listener, command, participantId, leaf)
        } else if (command.stateOperation == StateOperation.UPDATE) {
            val id2ParticipantDataMap: Map<String, StateParticipant> = GssSessionStateDeserializer.parseParticipants(
                command.parameters as Map<String, Map<String, Any?>>)!!
            stateParticipants = id2ParticipantDataMap
            0
        } else {
            -1
        }
    }

    fun applyParticipantCommand(
        listener: GssSessionStateChangedListener,
        cmd: GssStateCommand,
        pid: String,
        subPath: String
    ): Int {
        // In the UPDATE branch, an unknown subPath returns -1. A null video_profile value is
        // skipped but still returns 0.
        when (cmd.stateOperation) {
            StateOperation.UPDATE -> if (TextUtils.equals(subPath, "video_profile")) {
                val videoProfile = cmd.parameters
                if (videoProfile != null) {
                    val i = videoProfile as Int
                    // If the pid is unknown, nothing is stored but the listener is still notified.
                    // The !! throws when the participant map is null.
                    val stateParticipant = stateParticipants!![pid]
                    stateParticipant?.setVideoProfile(i)
                    listener.onParticipantVideoProfileChanged(pid, i)
                }
            } else if (TextUtils.equals(subPath, "status")) {
                val status = cmd.parameters as String
                setParticipantStatus(pid, status)
                listener.onParticipantStatusChanged(pid, status)
            } else if (TextUtils.equals(subPath, "camera_on")) {
                val cameraOn = cmd.parameters as Boolean
                setParticipantCameraOn(pid, cameraOn)
                listener.onParticipantCameraOnOffChanged(pid, cameraOn)
            } else if (TextUtils.equals(subPath, "supported_schemas")) {
                // Supported schemas are stored without any listener call.
                setParticipantSupportedSchemas(pid, cmd.parameters as Array<Any?>)
            } else {
                return -1
            }
            StateOperation.ADD -> {
                // ADD expects the parameters to map the pid to that participant's own field map.
                // The !! throws if the factory returns null.
                val data = cmd.parameters as HashMap<String?, Any>
                val p = GssSessionStateFactory.getInstance().getStateParticipantFromMap(
                    data[pid] as HashMap<String, Any?>)!!
                addStateParticipant(p)
                listener.onParticipantAdded(p)
            }
            StateOperation.DELETE -> {
                // The id to delete comes from the parameters, not the path. A missing id yields
                // null, which is still passed to the listener.
                val removed = removeParticipant(cmd.parameters as String)
                listener.onParticipantDeleted(removed)
            }
            else -> {
                Timber.w("Unsupported operation " + cmd.stateOperation)
                return -1
            }
        }
        return 0
    }

    /**
     * Each entry must be an Int, or the cast throws a ClassCastException partway through the
     * conversion.
     */
    fun setParticipantSupportedSchemas(participantId: String, schemas: Array<Any?>) {
        val toIntArr: MutableList<Int> = ArrayList(schemas.size)
        for (i in schemas) {
            toIntArr.add(i as Int)
        }
        val part = stateParticipants!![participantId]
        part?.supportedSchemas = toIntArr
    }

    fun removeParticipant(participantId: String): StateParticipant? {
        return stateParticipantsHolder.remove(participantId)
    }

    /**
     * This setter and the two below do nothing for an unknown id, and they throw if the
     * participant map is null.
     */
    fun setParticipantStatus(participantId: String, status: String?) {
        val part = stateParticipants!![participantId]
        part?.status = status
    }

    fun setParticipantCameraOn(participantId: String, cameraOn: Boolean) {
        val part = stateParticipants!![participantId]
        part?.isCameraOn = cameraOn
    }

    fun setParticipantVideoProfile(participantId: String, profile: Int) {
        val part = stateParticipants!![participantId]
        part?.videoProfile = profile
    }
}
