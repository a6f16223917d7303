/*
 * Chat list adapter that marks each message as the first of a run when its sender differs from the
 * message above it.
 */
package com.renvevex.lime.hlsdk.views.chatbox

import android.content.Context
import com.renvevex.lime.hlsdk.message.AttachmentRepository
import com.renvevex.lime.hlsdk.message.ChatMessageAdapter
import com.renvevex.lime.hlsdk.message.ChatMessageViewHolder

class ChatAdapter(context: Context, resourceRepository: AttachmentRepository) :
    ChatMessageAdapter(context, resourceRepository) {
    override fun onBindViewHolder(holder: ChatMessageViewHolder, position: Int) {

        // For senders A, A, B the flags are true, false, true.
        val firstInRow = position == 0 || getItem(position - 1).participant != getItem(position).participant
        bind(holder, getItem(position), firstInRow)
    }
}
