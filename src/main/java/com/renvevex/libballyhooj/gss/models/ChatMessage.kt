/*
 * Chat message that satisfies BaseMessage by reporting its ChatSender's id as the sender string,
 * while keeping the full ChatSender in a mutable field.
 */
package com.renvevex.libballyhooj.gss.models

import com.renvevex.libballyhooj.message.BaseMessage

data class ChatMessage(
    var chatSender: ChatSender,
    override val body: String,
    override val timestamp: Double,
) : BaseMessage {
    override val sender: String
        get() = chatSender.id

    // Equality is based on body, sender id and timestamp rather than the full sender.
    override fun equals(other: Any?): Boolean {
        if (other is ChatMessage) {
            if (other.body == body && other.sender == sender && other.timestamp == timestamp) {
                return true
            }
        }
        return false
    }

    /**
     * Mixes the same three fields as equals, so two messages with equal body, sender id and
     * timestamp hash alike even when other ChatSender fields differ.
     */
    override fun hashCode(): Int {
        var result = 7
        result = 31 * result + body.hashCode()
        result = 31 * result + sender.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }
}
