/*
 * Adapts GssDataSource to ChatMessageStore by exposing its refresh signal, local participant and
 * unread-count reset. It also turns the fetched chat's ChatMessage list into ChatMessageUi models
 * and hands them to publishMessages. Each model's remote id is a hash of body, sender id and
 * timestamp, and resolveLocalId derives from it the local id used for the starred and selected
 * lookups. Only the star action is wired; the view and attachment callbacks do nothing.
 */
package com.renvevex.lime.hlsdk.message.datasource

import android.content.Context
import android.view.View
import androidx.lifecycle.LiveData
import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.message.AttachmentRepository
import com.renvevex.lime.hlsdk.message.ChatMessageStore
import com.renvevex.lime.hlsdk.message.ChatMessageUi
import com.renvevex.lime.hlsdk.message.Timestamp
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import java.util.Objects

class GssChatRepository(private val networkDataSource: GssDataSource, resourceRepository: AttachmentRepository) : ChatMessageStore(resourceRepository) {

    /**
     * This is the data source's own LiveData instance, so observers of either one see the same
     * values.
     */
    val shouldRefresh: LiveData<Boolean> = networkDataSource.shouldRefreshChatMessages

    fun resetUnreadCount() {
        networkDataSource.resetChatCount()
    }

    override suspend fun refreshMessages() {
    }

    override fun currentUserIdentity(): AbstractNamedAvatarIdentifiable {
        return networkDataSource.localParticipant
    }

    /**
     * Builds the attachment's markdown body from its file name and MIME type through
     * HLMarkdownUtils.
     */
    override fun toMessageBody(attachItem: AttachItem): String {
        return HLMarkdownUtils.generateAttachMessage("gss", attachItem.fileName, "STUB", null, attachItem.mimeType);
    }

    override fun isLocalSender(senderId: String?): Boolean {
        // Only the part of the local participant id before the first ':' is compared
        val localParticipantIdStripped = networkDataSource.localParticipant.participantId.split(":")[0]
        return senderId == localParticipantIdStripped
    }

    private fun toMessageModels(messages: List<ChatMessage>): List<ChatMessageUi> {
        val models: MutableList<ChatMessageUi> = ArrayList(messages.size)

        for (it in messages) {
            // Messages that are identical in body, sender id and timestamp get the same remote id.
            val remoteId = Objects.hash(it.body, it.chatSender.id, it.timestamp).toString()
            val attachmentModel = parseAttachmentFromMessage(it.body)
            val localId = resolveLocalId(it, remoteId, attachmentModel)
            // Starred and selected are copied as booleans at build time, so models must be rebuilt
            // to show later changes. The participant is looked up by it.sender, while local-sender
            // detection uses it.chatSender.id.
            models.add(ChatMessageUi(
                    localId,
                    remoteId,
                    it.body,
                    Timestamp(it.timestamp.toLong()),
                    networkDataSource.getParticipantFromId(it.sender),
                    starredMessageIds.contains(localId),
                    attachmentModel,
                    isLocalSender(it.chatSender.id),
                    null,
                    { message -> toggleStarred(message) },
                    NoOpViewCallback,
                    NoOpAttachmentCallback,
                    selectedMessageIds.contains(localId)
            ))
        }
        return models
    }

    override suspend fun clearMessages() {
        // A failed fetch yields null, and the method then returns without publishing anything.
        val chat = networkDataSource.fetchChat() ?: return
        val messages = toMessageModels(chat.messages)
        publishMessages(messages)
    }

    companion object {
        /**
         * Shared by every model built here; invoking either one has no effect.
         */
        private object NoOpViewCallback: (View, ChatMessageUi) -> Unit {
            override fun invoke(view: View, message: ChatMessageUi) {}
        }
        private object NoOpAttachmentCallback: (ChatMessageUi, Context) -> Unit {
            override fun invoke(message: ChatMessageUi, context: Context) {}
        }
    }

}
