/*
 * Binds a plain text chat row. After the base binding, it shows the date, avatar and sender name
 * or hides them depending on showHeader. It then attaches the long-click callback and renders
 * chatMessage as Markdown through the injected Markwon instance.
 */
package com.renvevex.lime.hlsdk.message

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.misc.MediaUtils
import io.noties.markwon.Markwon

class TextChatViewHolder(view: View, private val markwon: Markwon) : ChatMessageViewHolder(view) {
    companion object {
        private fun invokeLongClick(chatMessageUi: ChatMessageUi, view: View): Boolean {
            chatMessageUi.onItemLongClick.invoke(view, chatMessageUi)
            // Returning true consumes the long press, so the text view reacts to it no further.
            return true
        }

    }

    override fun bind(chatMessageUi: ChatMessageUi, showHeader: Boolean) {
        super.bind(chatMessageUi, showHeader)

        val markdownTextView = itemView.findViewById<TextView>(R.id.chat_text)
        val dateText = itemView.findViewById<TextView>(R.id.date_text)

        // A null participant shows an empty name; in the else branch the avatar becomes INVISIBLE
        // rather than GONE, so its width still indents the message text.
        if (showHeader) {
            dateText.text = chatMessageUi.timestamp.formatDateOnly()
            dateText.visibility = View.VISIBLE

            val user = itemView.findViewById<TextView>(R.id.user)
            MediaUtils.getInstance().setAvatar(
                itemView.context,
                itemView.findViewById(R.id.avatar),
                chatMessageUi.participant,
            )
            itemView.findViewById<FrameLayout>(R.id.avatar).visibility = View.VISIBLE
            user.visibility = View.VISIBLE
            user.text = chatMessageUi.participant?.name ?: ""
        }
        else {
            dateText.visibility = View.GONE
            itemView.findViewById<View>(R.id.user).visibility = View.GONE
            itemView.findViewById<FrameLayout>(R.id.avatar).visibility = View.INVISIBLE
        }

        // The listener is replaced on every bind, so a recycled view reports the row bound last.
        markdownTextView.setOnLongClickListener {
            invokeLongClick(chatMessageUi, it)
        }

        // The rendered Markdown replaces whatever text the recycled view held.
        markwon.setMarkdown(markdownTextView, chatMessageUi.chatMessage)
    }
}
