package com.renvevex.lime.hlsdk.message

import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

/**
 * Abstraction for sending chat messages.
 */
abstract class MessageSender {
    /** Label of this sender. */
    abstract val label: String

    /**
     * Send a single attachment item.
     */
    abstract suspend fun sendItem(item: AttachItem)

    /**
     * Send a plain text message.
     */
    abstract suspend fun sendText(text: String)

    /**
     * Send all [items] first (in list order), then [text].
     */
    suspend fun sendAll(items: List<AttachItem>?, text: String) {
        // Attachments are sent before the text.
        items?.forEach { item -> sendItem(item) }
        // Text is always sent, even when items is null or empty. A failing sendItem stops the
        // remaining items and the text.
        sendText(text)
    }
}
