/*
 * Immutable chat participant profile; its id becomes ChatMessage's sender value.
 */
package com.renvevex.libballyhooj.gss.models

data class ChatSender(
    val avatarColor: String,
    val avatarUrl: String,
    val name: String,
    val id: String,
    val userInitials: String
)
