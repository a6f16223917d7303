/*
 * Base row for chat messages. It holds the four view-type constants that the adapter returns, plus
 * the binding shared by every message kind: the upload spinner, the time label, and a tap handler
 * that reports the row's message through its onRowSelected callback.
 */
package com.renvevex.lime.hlsdk.message

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.lime.hlsdk.R

abstract class ChatMessageViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
    companion object {
        const val TYPE_MARKDOWN_INCOMING = 0
        const val TYPE_MARKDOWN_OUTGOING = 1
        const val TYPE_IMAGE_INCOMING = 2
        const val TYPE_IMAGE_OUTGOING = 3
    }

    open fun bind(chatMessageUi: ChatMessageUi, showTimestamp: Boolean) {
        // common stuff for all types of messages
        val container = rootView.findViewById<ConstraintLayout>(R.id.message_container)
        val timestamp = rootView.findViewById<TextView>(R.id.message_timestamp)
        // A nullable lookup, so layouts without this view skip it. The spinner shows while the
        // message has no server id.
        val uploadingProgress = rootView.findViewById<ProgressBar?>(R.id.uploading_progress)

        if (chatMessageUi.isServerIdMissing) {
            uploadingProgress?.visibility = View.VISIBLE
        } else {
            uploadingProgress?.visibility = View.GONE
        }

        val ts: String = chatMessageUi.timestamp.formatTimeOnly()
        timestamp.text = ts
        if (chatMessageUi.isShowingTimeStamp) {
            timestamp.visibility = View.VISIBLE
        } else {
            timestamp.visibility = View.GONE
        }

        container.setOnClickListener {
            chatMessageUi.onRowSelected.invoke(chatMessageUi)
        }
    }
}
