/*
 * Carries the GaldrSession to join; its call type is JOIN_ACTIVE_SESSION.
 */
package com.renvevex.lime.hlsdk.client.model

import com.renvevex.libballyhooj.client.models.GaldrSession

class JoinActiveSessionCall(val session: GaldrSession) : HLAbstractCall(false) {
    override fun getCallType(): Type {
        return Type.JOIN_ACTIVE_SESSION
    }
}
