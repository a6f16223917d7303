/*
 * Turns a session's messages into chat rows and passes user actions to the session repository.
 * refreshMessages collects message lists from the session store, maps each list through
 * toUiMessages and hands the rows to the inherited publishMessages. The submit, send and clear
 * paths share the isSending flag, so while one of them runs, submitText and sendMessage return
 * without starting another call. clearMessages fills the draft LiveData with initialMessageId only
 * when the repository's endSession returns true.
 */
package com.renvevex.lime.hlsdk.message.galdr

import androidx.lifecycle.MutableLiveData
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.message.AttachmentRepository
import com.renvevex.lime.hlsdk.message.ChatMessageStore
import com.renvevex.lime.hlsdk.message.ChatMessageUi
import com.renvevex.lime.hlsdk.message.Timestamp
import com.renvevex.lime.hlsdk.models.galdr.GaldrSessionStore
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import kotlinx.coroutines.delay

class GaldrChatViewModel(
    private val sessionId: String,
    private val initialMessageId: String,
    val users: Array<User>,
    resourceRepository: AttachmentRepository,
    private val galdrChatDataSource: GaldrSessionRepository,
    private val galdrChatManagerFacade: GaldrSessionStore
) : ChatMessageStore(resourceRepository) {

    /**
     * Set to true for the duration of each repository call; submitText and sendMessage return
     * immediately while it is true.
     */
    private var isSending = false

    private val mutableDraft = MutableLiveData<String?>(null)
    /**
     * Exposes the same object as mutableDraft, so outside callers can write to it as well as
     * observe it.
     */
    val draft: MutableLiveData<String?> = mutableDraft

    override fun currentUserIdentity(): AbstractNamedAvatarIdentifiable? =
        users.firstOrNull { u -> u.id == HLClient.currentUser.id }

    /**
     * Compares against the string form of the current user's id, the same form findUserById uses
     * to match message senders.
     */
    override fun isLocalSender(senderId: String?): Boolean =
        senderId == HLClient.currentUser.id.toString()

    private fun findUserById(id: String?): User? =
        users.firstOrNull { it.id.toString() == id }

    override fun toMessageBody(attachItem: AttachItem): String =
        HLMarkdownUtils.generateAttachMessage(
            "galdr", attachItem.fileName, "STUB", null, attachItem.mimeType
        )

    override suspend fun refreshMessages() {
        // Suspends for as long as the store keeps emitting, and each emitted list replaces the
        // published rows.
        galdrChatManagerFacade.getMessages(sessionId).collect { messages ->
            publishMessages(toUiMessages(messages))
        }
    }

    private fun toUiMessages(baseMessages: List<SessionMessage>): List<ChatMessageUi> =
        baseMessages.map { msg ->
            val attachment = parseAttachmentFromMessage(msg.body)
            // The resolved local id drives the starred and selected lookups below, while serverId
            // keeps the message's own id.
            val localId = resolveLocalId(msg, msg.id, attachment)

            // Row state comes from inherited sets: a starred id turns on the timestamp, and a
            // selected id sets the downloading flag.
            ChatMessageUi(
                id = localId,
                serverId = msg.id,
                chatMessage = msg.body,
                timestamp = Timestamp(msg.timestamp.toLong()),
                participant = findUserById(msg.sender),
                isShowingTimeStamp = localId in starredMessageIds,
                messageAttachment = attachment,
                isFromCurrentUser = isLocalSender(msg.sender),
                origin = msg,
                onRowSelected = { toggleStarred(it) },
                onItemLongClick = { _, _ -> },
                onItemClick = { _, _ -> },
                isDownloading = localId in selectedMessageIds
            )
        }

    suspend fun submitText(messageText: String?) {
        // Null text or a call already in progress drops the request without queuing it.
        if (isSending || messageText == null) return
        isSending = true
        galdrChatDataSource.leaveSession(sessionId, messageText)
        isSending = false
    }

    suspend fun sendMessage(text: String?) {
        if (isSending || text == null) return
        isSending = true
        galdrChatDataSource.authorizeSession(sessionId, text)
        isSending = false
    }

    override suspend fun clearMessages() {
        isSending = true
        val readyForCleanup = pollUntilReady()
        // A false result, or three failed attempts, leaves the draft untouched.
        if (readyForCleanup && !initialMessageId.isNullOrEmpty()) {
            mutableDraft.value = initialMessageId
        }
        isSending = false
    }

    // Tries up to three times, waiting a second after each failed attempt.
    private suspend fun pollUntilReady(): Boolean {
        var attempts = 0
        while (attempts < 3) {
            try {
                // Any returned value, true or false, ends the loop; only a thrown exception leads
                // to another try.
                return galdrChatDataSource.endSession(sessionId, initialMessageId)
            } catch (_: Exception) {
                delay(1000)
                attempts++
            }
        }
        return false
    }

    fun clearDraft() {
        mutableDraft.value = null
    }

    fun getChatManagerFacade(): GaldrSessionStore = galdrChatManagerFacade

    fun deleteMessage(chatMessageUi: ChatMessageUi) {
        // A row without an origin is ignored, and one whose origin is not a SessionMessage fails
        // the cast below.
        val origin = chatMessageUi.origin ?: return
        galdrChatDataSource.addSessionMessage(sessionId, origin as SessionMessage)
    }
}
