/*
 * Adds a last-shared-video record and handling of role photo-mode updates. Both constructors store
 * lastSharedVideo after the schema 12 constructor has run. applyGssStateCommand lets the
 * superclass try first. It then handles a last_shared_video command, which is stored without
 * notifying the listener. It also handles the exact path role/params/photo_mode, which updates the
 * role's share mode and notifies the listener. toRoleUpdateArgs builds the arguments for a role
 * update as a three-element array.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

open class GssSessionStateSchema13 : GssSessionStateSchema12 {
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
        screenSharing: ScreenSharing,
        lastSharedVideo: LastSharedVideo
    ) :
            super(
                version,
                docSharing, stateParticipants, role, telestration,
                features, disabledFeatures, maxParticipantAllowed, callQuality, screenSharing
            ) {
        this.lastSharedVideo = lastSharedVideo
    }

    /**
     * Fixes the version at 13.
     */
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
                13,
                docSharing, stateParticipants, role, telestration,
                features, disabledFeatures, maxParticipantAllowed, callQuality, screenSharing
            ) {
        this.lastSharedVideo = lastSharedVideo
    }

    @Suppress("UNCHECKED_CAST")
    override fun applyGssStateCommand(
        listener: GssSessionStateChangedListener,
        stateCommand: MetaDataStateCommand
    ): Int {
        if (super.applyGssStateCommand(listener, stateCommand) >= 0) return 0

        val splitPath = stateCommand.command.path.split("/")
        // The first branch matches on the first path segment. The second requires the whole path
        // to be equal, so a longer path under role/params/photo_mode falls to -1.
        when {
            splitPath[0] == "last_shared_video" -> {
                val lastSharedVideoPath = stateCommand.command.parameters as Map<String?, Any?>
                val lastSharedVideo = GssSessionStateDeserializer.parseLastSharedVideo(lastSharedVideoPath)
                // Stored without any listener call, unlike the other handlers.
                this.lastSharedVideo = lastSharedVideo
            }
            stateCommand.command.path == "role/params/photo_mode" -> {
                // The parameters are converted with toString before the lookup, so any parameter
                // type is accepted here.
                role.shareMode = ShareMode.fromTitle(stateCommand.command.parameters.toString())
                // Always passes true.
                listener.onRoleModeChanged(true)
            }
            else -> return -1
        }
        return 0
    }

    override fun toRoleUpdateArgs(params: RoleUpdateParams): Array<Any?> {
        // Order is helper, receiverId, mode.
        return arrayOf(params.helper, params.receiverId, params.mode)
    }
}
