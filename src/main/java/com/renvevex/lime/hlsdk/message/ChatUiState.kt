/*
 * Bundles the chat rows with an optional updated row, long-clicked item and full-screen item.
 */
package com.renvevex.lime.hlsdk.message

data class ChatUiState(
    val chatList: List<ChatMessageUi>,
    val updatedMessage: ChatMessageUi? = null,
    val longClickItem: LongClickItem? = null,
    val fullScreenItem: FullScreenItem? = null,
)
