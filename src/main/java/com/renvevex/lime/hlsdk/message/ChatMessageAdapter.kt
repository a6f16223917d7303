/*
 * Turns a list of chat messages into RecyclerView rows of four kinds: text or attachment, each
 * either incoming or outgoing. ListAdapter diffs submitted lists with ChatMessageDiffCallback.
 * getItemViewType picks the kind for each position, onCreateViewHolder inflates the matching
 * layout, and binding passes straight to the view holder's bind. One Markwon instance, with image
 * loading through HLImageSchemeHandler and link detection, is built per adapter and shared by
 * every text row.
 */
package com.renvevex.lime.hlsdk.message

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.views.chatbox.HLImageSchemeHandler
import io.noties.markwon.Markwon
import io.noties.markwon.image.ImagesPlugin
import io.noties.markwon.linkify.LinkifyPlugin

abstract class ChatMessageAdapter(
    context: Context,
    private val resourceRepository: AttachmentRepository
) : ListAdapter<ChatMessageUi, ChatMessageViewHolder>(ChatMessageDiffCallback()) {

    /**
     * Built once when the adapter is constructed, so all text rows reuse the same renderer and
     * plugins. The image scheme handler is given the attachment repository and the context.
     */
    private val markwon =
        Markwon.builder(context)
            .usePlugin(
                ImagesPlugin.create { plugin: ImagesPlugin ->
                    plugin.addSchemeHandler(HLImageSchemeHandler(resourceRepository, context))
                }
            )
            .usePlugin(LinkifyPlugin.create())
            .build()

    fun createViewHolder(view: View): ChatMessageViewHolder {
        return ImageChatViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        val message = getItem(position)
        // Attachment detection runs first, so an attachment message from either side gets an image
        // type and never a markdown one. For example, an outgoing attachment yields
        // TYPE_IMAGE_OUTGOING (3), while an outgoing plain message yields TYPE_MARKDOWN_OUTGOING
        // (1).
        if (HLMarkdownUtils.isAttachmentMessage(message.chatMessage)) {
            return if (message.isFromCurrentUser) ChatMessageViewHolder.TYPE_IMAGE_OUTGOING
            else ChatMessageViewHolder.TYPE_IMAGE_INCOMING
        }

        return if (message.isFromCurrentUser) ChatMessageViewHolder.TYPE_MARKDOWN_OUTGOING
        else ChatMessageViewHolder.TYPE_MARKDOWN_INCOMING
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatMessageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            ChatMessageViewHolder.TYPE_MARKDOWN_OUTGOING -> {
                val view =
                    inflater.inflate(R.layout.chat_markdown_outgoing, parent, false)
                TextChatViewHolder(view, markwon)
            }
            ChatMessageViewHolder.TYPE_MARKDOWN_INCOMING -> {
                val view =
                    inflater.inflate(R.layout.chat_markdown_incoming, parent, false)
                TextChatViewHolder(view, markwon)
            }
            ChatMessageViewHolder.TYPE_IMAGE_OUTGOING -> {
                val view = inflater.inflate(R.layout.chat_image_outgoing, parent, false)
                ImageChatViewHolder(view)
            }
            ChatMessageViewHolder.TYPE_IMAGE_INCOMING -> {
                val view = inflater.inflate(R.layout.chat_image_incoming, parent, false)
                ImageChatViewHolder(view)
            }
            else -> {
                val view =
                    inflater.inflate(R.layout.chat_markdown_outgoing, parent, false)
                TextChatViewHolder(view, markwon)
            }
        }
    }

    fun bind(holder: ChatMessageViewHolder, chatMessageUi: ChatMessageUi, showTimestamp: Boolean) {
        holder.bind(chatMessageUi, showTimestamp)
    }
}
