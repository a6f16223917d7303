/*
 * Carries a workbox id; its call type is WORKBOX.
 */
package com.renvevex.lime.hlsdk.client.model

class WorkboxCall(val workboxId: Int) : HLAbstractCall(true) {
    override fun getCallType(): Type {
        return Type.WORKBOX
    }
}
