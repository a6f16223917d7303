/*
 * A suspending send of optional attachment items and optional message text.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

interface ChatMessageSender {

    suspend fun sendMessages(attachItems: List<AttachItem>?, message: String?)
}
