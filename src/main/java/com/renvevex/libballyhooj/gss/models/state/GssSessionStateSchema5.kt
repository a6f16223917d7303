/*
 * Version 5 of the session state adds the three-party-call feature flag and changes how role
 * changes are requested. A face-to-face request sends the role type with an empty argument array.
 * Any other role becomes a "cooperation" update, whose helper and receiver ids are worked out from
 * the local id and the current helperId and receiverId.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

open class GssSessionStateSchema5(
    version: Int,
    stateParticipants: Map<String, StateParticipant>,
    role: Role,
    telestration: Telestration,
    features: List<String>,
    disabledFeatures: List<String>,
) : GssSessionStateSchema4(version, stateParticipants, role, telestration, features, disabledFeatures) {
    /**
     * True only when the session's features include THREE_PARTY_CALL.
     */
    override val threePartyCallEnabled: Boolean
        get() = features.contains(Feature.THREE_PARTY_CALL)

    /**
     * Fixes the schema version at 5.
     */
    constructor(
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
    ) : this(5, stateParticipants, role, telestration, features, disabledFeatures)

    override fun buildUpdateRoleCommand(
        role: RoleType,
        localId: String,
        mode: String
    ): GssStateCommand = if (role == RoleType.FACE_TO_FACE) {
        GssStateCommand("role", StateOperation.UPDATE, listOf(role.roleType, arrayOf<Any>()))
    } else {
        buildCooperationRoleCommand(role, localId, mode)
    }

    /**
     * The local participant takes the requested seat. If it is currently face to face, the remote
     * participant gets the other seat. If it currently holds the other seat, the previous holder
     * of the requested seat moves across, or the remote participant does when that seat was empty.
     * Otherwise the other seat keeps its holder. For example, with helper A and receiver B, B
     * asking for HELPER yields helper B and receiver A.
     */
    fun buildCooperationRoleCommand(
        role: RoleType,
        localId: String,
        mode: String
    ): GssStateCommand {
        val remoteId = getRemoteParticipantId(localId)
        // Absent ids become empty strings, so they never equal a non-empty localId and count as
        // empty in the checks below.
        val helper = helperId ?: ""
        val receiver = receiverId ?: ""

        return GssStateCommand(
            "role",
            StateOperation.UPDATE,
            listOf(
                "cooperation",
                toRoleUpdateArgs(
                    when (role) {
                        RoleType.HELPER -> {
                            RoleUpdateParams(
                                localId,
                                if (getLocalRoleType(localId) == RoleType.FACE_TO_FACE) {
                                    remoteId
                                } else {
                                    if (TextUtils.equals(localId, receiver)) {
                                        if (TextUtils.isEmpty(helper)) remoteId else helper
                                    } else {
                                        receiver
                                    }
                                },
                                mode
                            )
                        }

                        else -> {
                            RoleUpdateParams(
                                if (getLocalRoleType(localId) == RoleType.FACE_TO_FACE) {
                                    remoteId
                                } else {
                                    if (TextUtils.equals(localId, helper)) {
                                        if (TextUtils.isEmpty(receiver)) remoteId else receiver
                                    } else {
                                        helper
                                    }
                                },
                                localId,
                                mode
                            )
                        }
                    }
                )
            )
        )
    }

    /**
     * The base form sends only helper and receiver and leaves out mode; subclasses can override it
     * to send more.
     */
    open fun toRoleUpdateArgs(params: RoleUpdateParams): Array<Any?> =
        arrayOf<Any?>(params.helper, params.receiverId)

    /**
     * Unlike buildUpdateRoleCommand, this sends the ids exactly as given without consulting the
     * current roles.
     */
    override fun buildUpdateCoopRolesCommand(helperId: String, receiverId: String) =
        GssStateCommand(
            "role",
            StateOperation.UPDATE,
            listOf("cooperation", arrayOf<Any>(helperId, receiverId))
        )
}
