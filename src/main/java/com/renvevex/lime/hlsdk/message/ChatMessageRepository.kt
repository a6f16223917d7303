/*
 * Exposes messages as two Flows, one of single message events wrapped in Resource2 and one of the
 * full list. It also offers suspend calls to clear, save and refresh messages, and a plain setter
 * for the read flag.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.lime.hlsdk.misc.Resource2
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import kotlinx.coroutines.flow.Flow

/**
 * Source of the chat box messages.
 */
interface ChatMessageRepository {

    fun observeMessageEvents(): Flow<Resource2<ChatMessageUi>>

    fun observeMessages(): Flow<List<ChatMessageUi>>

    fun setMessageRead(messageId: String, read: Boolean)

    suspend fun clearMessages()

    suspend fun saveMessages(attachItems: List<AttachItem>?, message: String?)

    suspend fun refreshMessages()
}
