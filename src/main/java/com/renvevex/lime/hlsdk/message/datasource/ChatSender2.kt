/*
 * Sends chat text and attachments through GssDataSource; text needs a chat id, which is fetched on
 * the first text send and kept in chatId, while attachments are uploaded without one.
 */
package com.renvevex.lime.hlsdk.message.datasource

import com.renvevex.lime.hlsdk.message.AbstractMessageSender
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

class ChatSender2(private val networkDataSource: GssDataSource) : AbstractMessageSender() {

    private var chatId: String? = null

    private suspend fun resolveChatId() = networkDataSource.fetchChat()?.id

    override suspend fun sendAttachment(attachItem: AttachItem) {
        networkDataSource.sendImageToChat(attachItem.mimeType, attachItem.uri, attachItem.size, attachItem.fileName)
    }

    override suspend fun sendText(text: String?) {
        if (text.isNullOrEmpty()) return
        // The chat id is looked up once and then reused
        if (chatId.isNullOrEmpty()) {
            chatId = resolveChatId()
        }
        // If fetchChat returns null or a chat without an id, chatId stays null, the text is
        // dropped, and the next send tries the lookup again.
        chatId?.let {
            networkDataSource.sendChatMessage(it, text)
        }
    }

}
