/*
 * Immutable chat record pairing participant user ids with its messages.
 */
package com.renvevex.libballyhooj.gss.models

data class Chat(
    val id: String,
    val userIds: List<String>,
    val messages: List<ChatMessage>
)
