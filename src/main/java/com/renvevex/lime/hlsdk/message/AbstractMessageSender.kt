/*
 * Sends each attachment in list order, awaiting each send, then sends the text last; subclasses
 * implement both sends, and sendText also receives null or empty text.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

abstract class AbstractMessageSender : ChatMessageSender {

    override suspend fun sendMessages(attachments: List<AttachItem>?, message: String?) {
        attachments?.forEach { attachItem ->
            sendAttachment(attachItem)
        }
        sendText(message)
    }

    protected abstract suspend fun sendAttachment(attachItem: AttachItem)

    protected abstract suspend fun sendText(message: String?)
}
