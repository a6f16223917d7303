/*
 * Immutable record keyed by id, where the text and the attachment may each be null but a
 * ChatMessageUi is always present.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

data class PendingMessage(
        val id: String,
        val message: String?,
        val attachItem: AttachItem?,
        val chatMessageUi: ChatMessageUi,
)
