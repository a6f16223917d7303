/*
 * Represents a chat call with an optional user array, typed as CHAT.
 */
package com.renvevex.lime.hlsdk.client.model

import com.renvevex.libballyhooj.client.models.User

class HLChatCall(val users: Array<User>?): HLAbstractCall(true) {
    override fun getCallType(): Type {
        return Type.CHAT
    }
}
