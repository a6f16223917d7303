/*
 * Models a session message as a BaseMessage whose sender is ownerId, with equality set by body,
 * sender and timestamp only.
 */
package com.renvevex.libballyhooj.client.models

import com.renvevex.libballyhooj.message.BaseMessage

data class SessionMessage (
    val id: String,
    val replyToId: String,
    val sessionId: String,
    override val timestamp: Double,
    val ownerId: String,
    val ownerName: String,
    var readFlag: Boolean,
    override val body: String
) : BaseMessage {
    override val sender: String
        get() = ownerId

    /**
     * Messages with different id, replyToId or readFlag but the same body, owner and timestamp are
     * equal.
     */
    override fun equals(other: Any?) = other is SessionMessage
            && other.body == body
            && other.sender == sender
            && other.timestamp == timestamp

    /**
     * Hashes the same three fields equals compares, so equal messages hash alike.
     */
    override fun hashCode(): Int {
        var result = 7
        result = 31 * result + body.hashCode()
        result = 31 * result + sender.hashCode()
        result = 31 * result + timestamp.hashCode()

        return result
    }
}
