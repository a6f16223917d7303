/*
 * Version 4 of the session state builds outgoing GssStateCommand updates for the photo resource,
 * the photo transform matrix and participant view windows, and applies incoming commands to the
 * shared role and stateParticipants. applyGssStateCommand first replaces the whole role on a bare
 * "role" path and then asks the Schema3 parent. Only when the parent returns a negative result
 * does it try the photo lock, photo resource and transform matrix paths itself. Changes are
 * reported through the GssSessionStateChangedListener passed in, and this schema emits no pen-only
 * or freeze updates.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import com.renvevex.libballyhooj.utils.Utils
import timber.log.Timber

open class GssSessionStateSchema4(
    version: Int,
    stateParticipants: Map<String, StateParticipant>,
    role: Role,
    telestration: Telestration,
    features: List<String>,
    disabledFeatures: List<String>,
) : GssSessionStateSchema3(version, stateParticipants, role, telestration, features, disabledFeatures) {

    /**
     * Fixes the schema version at 4, while the primary constructor keeps the version open so
     * subclasses such as GssSessionStateSchema5 can pass their own.
     */
    constructor(
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
    ) : this(4, stateParticipants, role, telestration, features, disabledFeatures)

    /**
     * Read from the current role on each access, so it follows the new role object whenever a full
     * "role" command replaces it.
     */
    override val photoTransformationMatrix: FloatArray
        get() = role.photoTransformationMatrix

    override fun buildUpdatePhotoUriCommand(resourceId: String) =
        GssStateCommand(
            "role/params/photo_resource/photo_uri",
            StateOperation.UPDATE,
            listOf(ParamsBase.getResourceUriFromResourceId(resourceId))
        )

    override fun buildUpdateUsePhotoCommand(state: Int) =
        GssStateCommand(
            "role/params/photo_resource/use_photo",
            StateOperation.UPDATE,
            listOf(state)
        )

    /**
     * The mode is sent as its ordinal, and handlePhotoModeChange maps it back with
     * PhotoMode.values(), so reordering PhotoMode changes what peers read.
     */
    override fun buildUpdatePhotoModeCommand(mode: PhotoMode) =
        GssStateCommand("role/params/photo_resource/use_mode", StateOperation.UPDATE, listOf(mode.ordinal))

    /**
     * The float array is boxed into an Array<Float> and sent as the single parameter.
     */
    override fun buildUpdatePhotoTransformMatrixCommand(matrix: FloatArray) =
        GssStateCommand("role/params/photo_transform_matrix", StateOperation.UPDATE,
            listOf(matrix.map { it }.toTypedArray()))

    /**
     * Expects the parameters as a map keyed by the leaf names under photo_resource, and ignores
     * unknown keys. Only a change of use_photo notifies the listener, which gets the photo mode
     * captured before the loop, so a command that only changes use_mode or photo_uri updates the
     * role silently.
     */
    fun handlePhotoModeChange(listener: GssSessionStateChangedListener, command: GssStateCommand) {
        val params = command.parameters as Map<String, Any>
        var changed = false
        val oldUsePhotoMode = photoMode
        params.keys.forEach { key ->
            when (key) {
                "use_photo" -> {
                    if (role.usePhotoState != params[key] as Int) {
                        changed = true
                        role.usePhotoState = params[key] as Int
                    }
                }

                "photo_uri" -> {
                    // A null uri is stored as an empty resource id.
                    role.usePhotoResourceId = params[key] as String? ?: ""
                }
                "use_mode" -> {
                    val modeIndex = params[key] as Int
                    // An out-of-range index, for example -1, only logs a warning and leaves the
                    // previous mode in place.
                    PhotoMode.values().getOrNull(modeIndex)?.let { role.usePhotoMode = it }
                        ?: Timber.w("Unsupported photo mode: $modeIndex")
                }
                "use_photo_initiator" -> role.usePhotoInitiator = params[key] as String?
            }
        }

        if (changed) {
            listener.onUsePhotoStateChanged(oldUsePhotoMode)
        }
    }

    /**
     * Returns 0 when a branch here or in the parent took the command and -1 when none did; a bare
     * "role" command is still passed on to the parent afterwards.
     */
    override fun applyGssStateCommand(
        listener: GssSessionStateChangedListener,
        command: MetaDataStateCommand,
    ): Int {
        var result = -1
        if (TextUtils.equals(command.command.path, "role")) {
            result = 0
            val oldUsePhotoState = usePhotoState
            val oldUsePhotoMode = photoMode
            val oldRole = role.roleMode
            // The role is replaced by one parsed from the parameters alone, so state held only in
            // the old role object, such as its photo locks, is dropped.
            role = GssSessionStateDeserializer.parseRole(version, command.command.parameters as Map<String, Any?>)
            if (oldUsePhotoState != usePhotoState) {
                listener.onUsePhotoStateChanged(oldUsePhotoMode)
            }
            // Called on every role replacement, with true when the role mode stayed the same.
            listener.onRoleModeChanged(oldRole == role.roleMode)
        }

        if (super.applyGssStateCommand(listener, command) < 0) {
            // For lock paths the lock belongs to the sender, not to the path suffix. CREATE parses
            // the lock name from the parameters and skips names that fromLockName does not know,
            // DELETE removes whatever lock the sender held, and any other operation only logs.
            if (command.command.path.matches(Regex("role/params/photo_locks/.*"))) {
                result = 0
                val type = when (command.command.stateOperation) {
                    StateOperation.CREATE -> 1
                    StateOperation.DELETE -> 2
                    else -> 0
                }
                when (type) {
                    1 -> {
                        PhotoLockType.fromLockName(command.command.parameters as String)?.let { photoLockType ->
                            role.addPhotoLock(command.participantFrom, photoLockType)
                            listener.onPhotoLockAcquired(command.participantFrom, photoLockType)
                        }
                    }
                    2 -> {
                        role.removePhotoLock(command.participantFrom)
                    }
                    else -> {
                        result = 0
                        Timber.w("Unsupported photo lock operation: ${command.command.stateOperation}")
                    }
                }
            } else if (command.command.path.contains("role/params/photo_resource")) {
                result = 0
                Timber.d("applyGssStateCommand: %s", command.command.parameters)
                handlePhotoModeChange(listener, command.command)
            } else if (TextUtils.equals(command.command.path, "role/params/photo_transform_matrix")) {
                result = 0
                (command.command.parameters as Array<Any>?)?.let {
                    val matrix = Utils.getFloatArrayFromObjectArray(it)
                    role.photoTransformationMatrix = matrix
                    listener.onPhotoTransformMatrixChanged(command.participantFrom, matrix)
                }
            }
        } else {
            // Already handled by the parent schema
            result = 0
        }

        return result
    }

    /**
     * For a path broken into [participants, abc, view_window] with an UPDATE, participant abc's
     * view window is set here; any other shape or operation falls through to the parent.
     */
    override fun handleParticipantStateChange(
        listener: GssSessionStateChangedListener,
        brokenPath: Array<String>,
        command: GssStateCommand
    ): Int {
        if (brokenPath.size > 1) {
            val participantId = brokenPath[1]
            when (command.stateOperation) {
                StateOperation.UPDATE -> {
                    if (brokenPath.size > 2 && TextUtils.equals(brokenPath[2], "view_window")) {
                        updateParticipantViewWindow(participantId, command.parameters as Array<Any>, listener)
                        return 0
                    }
                }
                else -> {}
            }
        }

        return super.handleParticipantStateChange(listener, brokenPath, command)
    }

    /**
     * Converts each entry from any Number to Float, so [640, 480.5] becomes [640.0f, 480.5f], and
     * a null input becomes [0f, 0f]. An unknown participant only logs an error, and the listener
     * is not called.
     */
    fun updateParticipantViewWindow(participantId: String, viewWindowState: Array<Any>?, listener: GssSessionStateChangedListener) {
        val viewWindow = viewWindowState?.let {
            FloatArray(viewWindowState.size) { index ->
                (viewWindowState[index] as Number).toFloat()
            }
        } ?: FloatArray(2)
        stateParticipants[participantId]?.apply {
            this.viewWindow = viewWindow
            listener.onParticipantViewWindowChanged(participantId, this.viewWindow)
        } ?: Timber.e("updateStateParticipantViewWindow Participant $participantId is null")
    }

    override val photoLocks: MutableMap<String, PhotoLockType> get() = role.getPhotoLocks()

    /**
     * A lock is required only when the pan-zoom-on-photo feature is on and the session is in photo
     * mode.
     */
    override val photoLockRequired: Boolean
        get() = if (features.contains(Feature.PAN_ZOOM_ON_PHOTO)) {
            inPhotoMode
        } else false

    /**
     * Returning null means no pen-only command is sent at this version.
     */
    override fun buildUpdatePenOnlyCommand(penOnly: Boolean): GssStateCommand? = null

    override fun buildUpdateFreezeCommand(frozen: Boolean): GssStateCommand? = null

    override val panZoomOnPhotoEnabled: Boolean
        get() = features.contains(Feature.PAN_ZOOM_ON_PHOTO)

    override val penOnly: Boolean
        get() = false

    /**
     * Width and height are sent together as one array parameter under the participant's
     * view_window path.
     */
    override fun buildUpdateViewWindowCommand(participantId: String,
                                              width: Float, height: Float): GssStateCommand {
        return GssStateCommand(
            "participants/$participantId/view_window",
            StateOperation.UPDATE,
            listOf(arrayOf(width, height)))
    }
}
