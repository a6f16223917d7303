package com.renvevex.lime.hlsdk.message

import androidx.recyclerview.widget.DiffUtil

/**
 * Rows are the same message when their local ids match; a row is rebound when any field changed.
 */
class ChatMessageDiffCallback : DiffUtil.ItemCallback<ChatMessageUi>() {

    override fun areItemsTheSame(oldItem: ChatMessageUi, newItem: ChatMessageUi): Boolean =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: ChatMessageUi, newItem: ChatMessageUi): Boolean =
        oldItem == newItem
}
