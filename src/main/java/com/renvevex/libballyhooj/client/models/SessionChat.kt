/*
 * Bundles a GaldrSession with its most recent read message, latest message and unread count.
 */
package com.renvevex.libballyhooj.client.models

data class SessionChat(
    val session: GaldrSession,
    val mostRecentReadMessage: SessionMessage,
    val latestMessage: SessionMessage,
    val unreadCount: Int
)
