/*
 * Adds screen-sharing state on top of schema 11. The value lives in screenSharing2 and is exposed
 * through the overridden screenSharing property, so readers always see the latest applied command.
 * A screen_sharing command is parsed, stored, and then used to recompute the task field type
 * before the listener hears of the share change. That order matters because updateTaskFieldType
 * reads screenSharing. The task field type is chosen by a fixed priority: role mode first, then
 * the frozen flag, photo mode, doc-sharing mode, and finally the screen-sharing or camera state.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

open class GssSessionStateSchema12 : GssSessionStateSchema11 {

    /**
     * Backing store for the screenSharing property, exposed as a plain field to Java callers.
     */
    @JvmField
    var screenSharing2: ScreenSharing

    constructor(
        version: Int,
        docSharing: DocSharing?,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int,
        callQuality: HLCallQuality,
        screenSharing: ScreenSharing
    ) :
        super(
            version, docSharing, stateParticipants, role,
            telestration, features, disabledFeatures, maxParticipantAllowed, callQuality
        ) {
        this.screenSharing2 = screenSharing
    }

    constructor(
        docSharing: DocSharing?,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int,
        callQuality: HLCallQuality,
        screenSharing: ScreenSharing
    ) :
        super(
            12, docSharing, stateParticipants, role,
            telestration, features, disabledFeatures, maxParticipantAllowed, callQuality
        ) {
        this.screenSharing2 = screenSharing
    }

    override fun updateTaskFieldType(listener: GssSessionStateChangedListener) {
        val previousTaskFieldType = taskFieldType
        // Face-to-face and rear-camera-preview modes give NONE ahead of every other check,
        // including frozen.
        if (role.getRoleMode() == RoleBase.RoleMode.FACE_TO_FACE
            || role.getRoleMode() == RoleBase.RoleMode.REAR_CAMERA_PREVIEW
        ) {
            taskFieldType = TaskFieldType.NONE
        } else {
            // A frozen role takes priority over photo mode, doc sharing and screen sharing.
            if (role.frozen) taskFieldType = TaskFieldType.FROZEN
            else {
                if (role.usePhotoMode == PhotoMode.PHOTO_MODE_GHOP) {
                    taskFieldType = TaskFieldType.GHOP
                } else if (docSharingMode == DocSharingMode.NAVIGATION_MODE) {
                    taskFieldType = TaskFieldType.GHOD_NAVIGATION
                } else if (docSharingMode == DocSharingMode.MARKUP_MODE) {
                    taskFieldType = TaskFieldType.GHOD_MARKUP
                } else if (!screenSharing.isScreenSharing) {
                    // With no active share, the type follows the receiver's camera: LIVE when it
                    // is on and NONE when it is off. If the receiver is missing from
                    // stateParticipants, taskFieldType keeps its previous value.
                    stateParticipants[role.getReceiverId()]?.let {
                        taskFieldType = if (it.isCameraOn) TaskFieldType.LIVE else TaskFieldType.NONE
                    }
                }  else {
                    taskFieldType = TaskFieldType.SCREEN_SHARING
                }
            }
        }
        val currentTaskFieldType = taskFieldType
        // The listener fires only on an actual change, so repeated calls with the same state are
        // silent.
        if (previousTaskFieldType != currentTaskFieldType) {
            listener.onTaskFieldChanged(currentTaskFieldType)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun parseScreenSharing(participantFrom: String, command: GssStateCommand):
            ScreenSharing {
        val parameters = command.parameters as Map<String?, Any?>
        var screenSharing = GssSessionStateDeserializer.parseScreenSharing(parameters)
        // When sharing has stopped but no presenter is named, a presenter is filled in. If a share
        // was active with a named presenter, that presenter is kept; otherwise the sender is used.
        // For example, if A was sharing and B sends a stop with an empty presenter, the result is
        // ScreenSharing(false, A).
        if (!screenSharing.isScreenSharing) {
            val presenter = screenSharing.presenter
            if (presenter.isNullOrEmpty()) {
                // this.screenSharing still holds the previous state here, because
                // applyGssStateCommand assigns the result only after this returns.
                val oldPresenter = this.screenSharing.presenter
                if (this.screenSharing.isScreenSharing &&
                    !oldPresenter.isNullOrEmpty()
                ) {
                    screenSharing = ScreenSharing(false, oldPresenter)
                } else {
                    screenSharing = ScreenSharing(false, participantFrom)
                }
            }
        }
        return screenSharing
    }

    override fun applyGssStateCommand(
        listener: GssSessionStateChangedListener,
        stateCommand: MetaDataStateCommand
    ): Int {
        if (super.applyGssStateCommand(listener, stateCommand) >= 0) return 0
        val splitPath = stateCommand.command.path.split("/")
        return when (splitPath[0]) {
            "screen_sharing" -> {
                // Must be stored before updateTaskFieldType runs, since that method reads
                // screenSharing.isScreenSharing.
                this.screenSharing2 = parseScreenSharing(stateCommand.participantFrom, stateCommand.command)
                updateTaskFieldType(listener)
                // Passes the stored value, which may carry a filled-in presenter rather than the
                // raw parameters.
                listener.onScreenSharingChanged(stateCommand.participantFrom, screenSharing)
                return 0
            }
            else -> return -1
        }
    }

    override val screenSharing: ScreenSharing get() = screenSharing2

    /**
     * Read from the features list on each access.
     */
    override val screenSharingEnabled: Boolean get() = features.contains(Feature.SCREEN_SHARING)
}
