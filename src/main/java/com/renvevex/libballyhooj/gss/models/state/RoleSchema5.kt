/*
 * Classifies a participant by role mode and by the helper and receiver ids in a ParamsSchema5, and
 * prints the params when there are any.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils

import com.renvevex.libballyhooj.gss.models.RoleType

open class RoleSchema5 : RoleSchema4 {

    constructor(name: String) : super(name)

    constructor(name: String, params: Map<String, Any>) : super(name) {
        if (resolveRoleMode() == RoleBase.RoleMode.COOPERATION) {
            this.params = ParamsSchema5(params)
        }
    }

    override fun getRoleTypeFromParticipantId(participantId: String): RoleType {
        return when (roleMode) {
            RoleBase.RoleMode.FACE_TO_FACE -> RoleType.FACE_TO_FACE
            RoleBase.RoleMode.REAR_CAMERA_PREVIEW -> RoleType.SOURCE_PREVIEW
            else -> {
                // Helper is checked first, so an id that matches both ids is HELPER. With params
                // null both ids are null, TextUtils.equals with the non-null participantId is
                // false, and the result is OBSERVER.
                when {
                    TextUtils.equals(participantId, params?.helperId) -> RoleType.HELPER
                    TextUtils.equals(participantId, params?.receiverId) -> RoleType.RECEIVER
                    else -> RoleType.OBSERVER
                }
            }
        }
    }

    override fun toString(): String {
        return params?.toString() ?: super.toString()
    }

}
