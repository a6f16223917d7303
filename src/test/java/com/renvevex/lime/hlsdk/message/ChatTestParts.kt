/*
 * Shared helpers for the chat tests. MapAttachments keeps attachment storage and downloads in
 * plain maps, TestStore gives ChatMessageStore a server side that tests drive with receive, and
 * chat builds a server message. receive maps each ChatMessage through the store's own
 * parseAttachmentFromMessage and resolveLocalId, so the pairing and attachment logic under test
 * are the store's.
 */
package com.renvevex.lime.hlsdk.message

import android.net.Uri
import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.libballyhooj.gss.models.ChatSender
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import kotlinx.coroutines.runBlocking

/** Resource ids to Uris; downloads resolve the ids listed in remote. */
class MapAttachments : AttachmentRepository {
    /**
     * Resource ids the repository knows, with their Uris.
     */
    val uris = HashMap<String, Uri>()
    /**
     * What a download can fetch; ids missing here don't resolve.
     */
    val remote = HashMap<String, Uri>()
    /**
     * Each requested id, in order, repeats included.
     */
    val downloads = mutableListOf<String>()

    override suspend fun downloadAttachment(resourceId: String, resourceExt: String?, revisit: Boolean): Uri? {
        downloads.add(resourceId)
        // A remote hit is copied into uris; otherwise the result is whatever is already
        // registered, which may be null.
        remote[resourceId]?.let { uris[resourceId] = it }
        return uris[resourceId]
    }

    /**
     * Every upload reports success.
     */
    override suspend fun uploadAttachment(resourceId: String, resourcePath: String, mimeType: String) = true

    override fun registerResourceUri(resourceId: String, result: Uri) {
        uris[resourceId] = result
    }

    override fun getUriFromResourceId(resourceId: String): Uri? = uris[resourceId]
}

/** A store whose server side is the test: the local user is "me", received lists are published in the order given. */
class TestStore(attachments: AttachmentRepository) : ChatMessageStore(attachments) {
    override suspend fun refreshMessages() {}
    override suspend fun clearMessages() {}
    override fun isLocalSender(sender: String?) = sender == "me"
    override fun currentUserIdentity(): AbstractNamedAvatarIdentifiable? = null
    /**
     * Attachment bodies get the fixed resource id "STUB" and no thumbnail.
     */
    override fun toMessageBody(attachment: AttachItem) =
        HLMarkdownUtils.generateAttachMessage("gss", attachment.fileName, "STUB", null, attachment.mimeType)

    fun receive(vararg messages: ChatMessage) = runBlocking {
        publishMessages(messages.map {
            val attachment = parseAttachmentFromMessage(it.body)
            // For example chat("me", "x", 2.0) gives "sme2.0", so ids differ by sender and time,
            // and the same message received again gets the same id.
            val serverId = "s${it.sender}${it.timestamp}"
            val localId = resolveLocalId(it, serverId, attachment)
            // The timestamp is truncated to a Long; the star callback toggles the message in the
            // store, and the other two callbacks do nothing.
            ChatMessageUi(localId, serverId, it.body, Timestamp(it.timestamp.toLong()), null,
                false, attachment, isLocalSender(it.sender), it, { m -> toggleStarred(m) }, { _, _ -> }, { _, _ -> })
        })
    }
}

/**
 * The same name fills two fields of the ChatSender; the other three are empty.
 */
fun chat(sender: String, body: String, at: Double) = ChatMessage(ChatSender("", "", sender, sender, ""), body, at)
