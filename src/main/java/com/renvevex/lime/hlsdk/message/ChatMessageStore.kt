/*
 * Keeps the chat list shown to the UI as a StateFlow, merging messages supplied by subclasses with
 * locally created pending ones. saveMessages turns outgoing attachments and text into pending
 * entries with fresh UUIDs. publishMessages appends those entries after the given list, then
 * fetches missing thumbnails and patches the resolved URIs into the published list. When a server
 * message arrives, resolveLocalId pairs it with a matching pending entry and drops that entry, so
 * the server copy keeps the local ID. Star toggles and read marks are held in ID collections and
 * reported through separate flows.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.libballyhooj.message.BaseMessage
import com.renvevex.libballyhooj.message.MessageAttachment
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.misc.Resource2
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class ChatMessageStore(
    protected val resourceRepository: AttachmentRepository
) : ChatMessageRepository {

    /**
     * Replaced as a whole on every change; as a StateFlow it only notifies observers when the new
     * list differs by equals from the previous one.
     */
    private val messages = MutableStateFlow<List<ChatMessageUi>>(emptyList())
    private val messagesState = messages.asStateFlow()
    override fun observeMessages(): StateFlow<List<ChatMessageUi>> = messagesState

    /**
     * Starts as an empty Resource2 and afterwards holds the message most recently starred or
     * unstarred by toggleStarred.
     */
    private val lastToggledMessage = MutableStateFlow<Resource2<ChatMessageUi>>(Resource2(null))
    private val lastToggledMessageState = lastToggledMessage.asStateFlow()
    override fun observeMessageEvents(): StateFlow<Resource2<ChatMessageUi>> = lastToggledMessageState

    /**
     * This is a list, so toggleStarred checks membership before adding to keep each ID at most
     * once.
     */
    protected val starredMessageIds = mutableListOf<String>()
    /**
     * Holds local IDs of messages that setMessageRead marked as read, and drops them when marked
     * unread.
     */
    protected val selectedMessageIds = mutableSetOf<String>()

    // Maps server message IDs to the local IDs assigned to them.
    private val serverToLocalIds = HashMap<String, String>()
    /**
     * Outgoing messages not yet paired with a server copy, in send order; publishMessages shows
     * them after the rest, and resolveLocalId removes each one once it is matched.
     */
    private val pendingMessages = mutableListOf<PendingMessage>()

    protected abstract fun isLocalSender(sender: String?): Boolean
    protected abstract fun currentUserIdentity(): AbstractNamedAvatarIdentifiable?
    protected abstract fun toMessageBody(attachment: AttachItem): String

    /**
     * Pending entries follow the call order: attachments first, in list order, then the text; a
     * null or empty text adds no entry.
     */
    override suspend fun saveMessages(attachments: List<AttachItem>?, message: String?) {
        attachments?.forEach { attachment ->
            createPendingMessage(null, attachment)?.let { pendingMessages.add(it) }
        }
        if (!message.isNullOrEmpty()) {
            createPendingMessage(message, null)?.let { pendingMessages.add(it) }
        }
        // Pending entries already in the current list are filtered out because publishMessages
        // re-appends all of them, so each appears once, at the end.
        publishMessages(messages.value.filter { shown -> pendingMessages.none { it.id == shown.id } })
    }

    /**
     * With two loaded messages and one pending, the emitted list holds the two followed by the
     * pending one; the thumbnail pass only scans the passed list, not the pending entries.
     */
    protected suspend fun publishMessages(list: List<ChatMessageUi>) {
        if (pendingMessages.isNotEmpty()) {
            val displayed = mutableListOf<ChatMessageUi>()
            displayed.addAll(list)
            displayed.addAll(pendingMessages.map { it.chatMessageUi })
            messages.value = displayed
        } else {
            messages.value = list
        }
        fetchMissingThumbnails(list)
    }

    // Downloads the thumbnail of every attachment that has a thumbnail ID but no
    // thumbnail URI yet, one after another.
    private suspend fun fetchMissingThumbnails(list: List<ChatMessageUi>) {
        for (message in list) {
            val attachment = message.messageAttachment ?: continue
            val thumbnailId = attachment.thumbnailId ?: continue
            if (attachment.thumbnailUri != null) continue
            downloadThumbnail(thumbnailId, attachment.mimeType)
        }
    }

    private suspend fun downloadThumbnail(thumbnailId: String, mimeType: String?) {
        // A null result from the repository ends here with no list update; otherwise every shown
        // message is rescanned, not just the one whose thumbnail arrived.
        resourceRepository.downloadAttachment(
            thumbnailId,
            mimeType,
            true
        ) ?: return
        applyResolvedThumbnails()
    }

    // Walks the current messages and sets the thumbnail URI on every attachment that has a
    // thumbnail ID but no URI yet, if the repository can now resolve it. Published immediately
    // so the UI updates without waiting for a manual refresh.
    private fun applyResolvedThumbnails() {
        val currentMessages = messages.value
        if (currentMessages.isEmpty()) return

        val updated = currentMessages.map { message ->
            val attachment = message.messageAttachment
            val attachmentThumbId = attachment?.thumbnailId
            if (attachment == null || attachmentThumbId == null || attachment.thumbnailUri != null) {
                message
            } else {
                val resolvedUri = resourceRepository.getUriFromResourceId(attachmentThumbId)

                if (resolvedUri != null) {
                    message.copy(
                        messageAttachment = attachment.copy(
                            thumbnailUri = resolvedUri
                        )
                    )
                } else {
                    message
                }
            }
        }
        // Assigned even when no URI resolved; the StateFlow then sees a list equal to the old one
        // and observers are not notified.
        messages.value = updated
    }


    /**
     * Returns null when there is neither an attachment nor non-empty text, so callers add nothing.
     */
    private fun createPendingMessage(message: String?, attachment: AttachItem?): PendingMessage? {
        val id = UUID.randomUUID().toString()
        // For an attachment, its URI is registered under the new ID, which is also used as the
        // attachment's resourceId; the elvis branch runs only when there is no attachment, where
        // non-empty text proceeds and anything else returns null.
        val resourceId = attachment?.let {
            resourceRepository.registerResourceUri(id, it.uri)
            id
        } ?: if (message != null && message.length > 0) {
            null
        } else {
            return null
        }
        // An attachment's body comes from toMessageBody and overrides any text passed with it; a
        // text-only entry uses the text.
        val actualMessage = attachment?.let {
            toMessageBody(it)
        } ?: message.orEmpty()
        val messageAttachment = attachment?.let {
            MessageAttachment(
                resourceId = id,
                mimeType = it.mimeType,
                thumbnailId = null,
                contentName = it.fileName,
                resourceUri = it.uri
            )
        }
        // serverId stays null on the optimistic copy. The timestamp is in whole seconds,
        // truncated, so 5,999 ms since the epoch gives 5. Clicking the row toggles its star, while
        // the click and long-click handlers do nothing.
        val chatMessage = ChatMessageUi(
            id = id,
            serverId = null,
            chatMessage = actualMessage,
            timestamp = Timestamp(
                TimeUnit.MILLISECONDS.toSeconds(
                    System.currentTimeMillis()
                )
            ),
            participant = currentUserIdentity(),
            messageAttachment = messageAttachment,
            isFromCurrentUser = true,
            onRowSelected = { message -> toggleStarred(message) },
            isShowingTimeStamp = false,
            onItemClick = { _, _ -> Unit },
            onItemLongClick = { _, _ -> Unit },
            isDownloading = false
        )
        return PendingMessage(
            id,
            message,
            attachment,
            chatMessage
        )
    }

    /**
     * When either the resource or its thumbnail has a local URI, this returns a copy that carries
     * both lookups, so the one that did not resolve becomes null; otherwise it returns the parsed
     * value, which may be null.
     */
    fun parseAttachmentFromMessage(message: String): MessageAttachment? {
        val attachment = HLMarkdownUtils.getAttachmentsFromMessage(message)
        val localUri = attachment?.let {
            resourceRepository.getUriFromResourceId(it.resourceId)
        }
        val thumbnailUri = attachment?.thumbnailId?.let {
            resourceRepository.getUriFromResourceId(it)
        }
        return if (attachment != null && (localUri != null || thumbnailUri != null)) {
            attachment.copy(resourceUri = localUri, thumbnailUri = thumbnailUri)
        } else {
            attachment
        }
    }

    // Resolves the local ID for a message. Checks serverToLocalIds cache first.
    // On cache miss:
    //   - If a pending message matches (by attachment filename or body), reuse its local ID
    //     and remove it from pending (the optimistic version is being replaced by the server version).
    //   - Otherwise generate a fresh UUID.
    // The UUID is stored in serverToLocalIds so future lookups are fast.
    fun resolveLocalId(
        message: BaseMessage,
        serverMessageId: String,
        attachment: MessageAttachment?
    ): String {
        // Fast path: server ID already mapped to a local ID
        serverToLocalIds[serverMessageId]?.let { return it }

        // Slow path: check if this is an echo of a message we just sent
        if (pendingMessages.isNotEmpty() && isLocalSender(message.sender)) {
            // The body decides the match key: attachment messages are paired by file name against
            // contentName, and plain messages by exact text.
            val isAttachment = HLMarkdownUtils.isAttachmentMessage(message.body)
            // firstOrNull picks the oldest pending entry, so two identical sends pair with their
            // server copies in send order.
            val match = pendingMessages.firstOrNull {
                if (isAttachment) it.attachItem?.fileName == attachment?.contentName
                else it.message == message.body
            }
            if (match != null) {
                val localId = match.id
                serverToLocalIds[serverMessageId] = localId
                // Removing the entry stops publishMessages from appending the optimistic copy next
                // to the server one.
                pendingMessages.remove(match)
                return localId
            }
        }
        // No pending message matched: assign a fresh local ID
        return UUID.randomUUID().toString().also {
            serverToLocalIds[serverMessageId] = it
        }
    }

    /**
     * Flips membership in starredMessageIds and mutates the message itself so its timestamp shows
     * only while starred; the change is emitted on lastToggledMessage, not on the message list.
     */
    protected fun toggleStarred(message: ChatMessageUi) {
        if (starredMessageIds.contains(message.id)) {
            starredMessageIds.remove(message.id)
        } else {
            starredMessageIds.add(message.id)
        }
        message.isShowingTimeStamp = starredMessageIds.contains(message.id)
        lastToggledMessage.value = Resource2(message)
    }

    /**
     * Acts on the first message whose attachment resourceId matches; with no match nothing
     * changes. The read flag is stored in selectedMessageIds and also as the row's isDownloading
     * value, so marking a message read sets isDownloading to true.
     */
    override fun setMessageRead(resourceId: String, read: Boolean) {
        val target = messages.value.firstOrNull { it.messageAttachment?.resourceId == resourceId }
        if (target != null) {
            if (read) {
                selectedMessageIds.add(target.id)
            } else {
                selectedMessageIds.remove(target.id)
            }
            messages.value = messages.value.map {
                if (it.id == target.id) it.copy(isDownloading = read) else it
            }
        }
    }

    /**
     * Bypasses publishMessages, so pending entries are not appended and no thumbnails are fetched.
     */
    protected fun setMessages(list: List<ChatMessageUi>) {
        messages.value = list
    }
}
