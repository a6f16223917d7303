/*
 * Models a chat session whose serialized fields (token, users, pin, updatedAt) describe the
 * session, while transient fields hold client-side message state. Messages live in a private
 * MutableStateFlow whose value is replaced wholesale only by addSessionMessages, which merges,
 * drops duplicate ids and sorts, so observers of getMessageList receive each new list. Assigning
 * latestMessage can feed into that same path when the stored list still ends with the previous
 * latest message. Sessions order newest first by latest message timestamp, falling back to
 * updatedAt when either side lacks one, and equality and hashing cover only id and the serialized
 * fields.
 */
package com.renvevex.libballyhooj.client.models

import com.google.gson.annotations.SerializedName
import com.renvevex.libballyhooj.model.IdentifiedModel
import com.renvevex.libballyhooj.model.Tokenized
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import java.io.Serializable
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GaldrSession : IdentifiedModel<String>, Tokenized, Comparable<GaldrSession> {

    /**
     * Gives each session built this way its own new, empty message flow.
     */
    constructor(id: String, token: String, users: Array<User>, pin: String, updatedAt: Date, videoActive: Boolean)
            : this(id, token, users, pin, updatedAt, videoActive, MutableStateFlow(emptyList()))

    /**
     * The messages flow may be shared with another session, since the caller can pass an existing
     * one in and later writes then go to that same flow.
     */
    constructor(id: String?, mToken: String, users: Array<User>, pin: String?, updatedAt: Date, isVideoActive: Boolean, messages: MutableStateFlow<List<SessionMessage>> = MutableStateFlow(emptyList()))
            : super(id) {
        this.token = mToken
        this.users = users
        this.pin = pin
        this.updatedAt = updatedAt
        this.isVideoActive = isVideoActive
        this.messages = messages
        // A read-only view of the same flow, so callers can observe the messages but cannot set
        // them directly.
        this.messageList = messages.asStateFlow()
    }

    constructor(id: String?, token: String, users: Array<User>, updatedAt: Date, isVideoActive: Boolean)
            : this(id, token, users, null, updatedAt, isVideoActive)

    constructor(id: String?, token: String, users: Array<User>, updatedAt: Date, isVideoActive: Boolean, messageFlow: MutableStateFlow<List<SessionMessage>>)
            : this(id, token, users, null, updatedAt, isVideoActive, messageFlow)

    /**
     * Copies only id and the serialized fields; latestMessage, the read and unread state and the
     * message ids start at their defaults, and the messages come from messageFlow.
     */
    constructor(galdrSession: GaldrSession, messageFlow: MutableStateFlow<List<SessionMessage>>)
            : this(galdrSession.id, galdrSession.token, galdrSession.users, galdrSession.pin, galdrSession.updatedAt, galdrSession.isVideoActive, messageFlow)

    @SerializedName("token")
    override val token: String

    @SerializedName("users")
    var users: Array<User>

    @SerializedName("pin")
    var pin: String?

    @SerializedName("updatedAt")
    var updatedAt: Date

    @SerializedName("is_video_active")
    @Transient
    var isVideoActive: Boolean

    // The message is only appended to the list when the list is empty or still ends with the current latest message
    @Transient
    var latestMessage: SessionMessage? = null
        set(message) {
            val messageList = messages.value
            // A null current field compares as "", so a first assignment on a non-empty list
            // appends only if the last stored id is "".
            val itemInListIsSame = messageList.isNotEmpty() && messageList.last().id == (field?.id ?: "")
            // For example, a list ending in "a" with field "a" appends a new "b" and then stores
            // it, while a list ending in "c" with field "a" only stores "b". Since
            // addSessionMessages sorts, a new message that does not end up last makes the next
            // assignment take the store-only branch.
            if(!itemInListIsSame && messageList.isNotEmpty())
                field = message
            else
                message?.let {
                    addSessionMessage(it)
                }
            // Runs on both branches, so the field always ends up as the assigned value, including
            // null.
            field = message
        }

    @Transient
    var mostRecentReadMessage: SessionMessage? = null

    @Transient
    var unreadMessageCount: Int = 0

    @Transient
    private val messages: MutableStateFlow<List<SessionMessage>>

    @Transient
    private val messageList: StateFlow<List<SessionMessage>>

    fun getMessageList(): StateFlow<List<SessionMessage>> {
        return messageList
    }

    @Transient
    var oldestMessageId: String = ""

    @Transient
    var newestMessageId: String = ""

    /**
     * Orders descending: a latest timestamp of 200 against 100 returns -1, putting this session
     * first. The inner let yields null when the other session has no latestMessage, which also
     * falls through to the updatedAt comparison.
     */
    override fun compareTo(other: GaldrSession): Int {
        return latestMessage?.let { myLatestMessage ->
            other.latestMessage?.let { otherLatestMessage ->
                when {
                    myLatestMessage.timestamp > otherLatestMessage.timestamp -> -1
                    myLatestMessage.timestamp < otherLatestMessage.timestamp -> 1
                    else -> 0
                }
            }
        } ?: run {
            when {
                updatedAt > other.updatedAt -> -1
                updatedAt < other.updatedAt -> 1
                else -> 0
            }
        }
    }

    fun addSessionMessage(sessionMessage: SessionMessage) {
        addSessionMessages(listOf(sessionMessage))
    }

    /**
     * Existing messages come first in the merged list, so on a duplicate id the stored copy wins:
     * existing [a, b] plus new [b', c] gives [a, b, c] with the old b, then sorted by
     * SessionMessage's natural order.
     */
    fun addSessionMessages(sessionMessages: List<SessionMessage>) {
        val unifiedList = ArrayList<SessionMessage>()
        unifiedList.addAll(messages.value)
        unifiedList.addAll(sessionMessages)
        val seen = HashSet<String?>()
        val uniqueList = ArrayList<SessionMessage>()
        for (message in unifiedList) {
            if (seen.add(message.id))
                uniqueList.add(message)
        }
        // Assigning a new list, not mutating the old one, is what makes the state flow emit to
        // collectors.
        messages.value = uniqueList.sorted()
    }

    companion object {

        fun formatNameList(names: List<String>): String {
            return if(names.size > 1) {
                // With two or more names each is cut to its first space-separated word and joined
                // with ", ", so ["Ann Lee", "Bo Kim"] becomes "Ann, Bo"; a single name is returned
                // whole and an empty list gives "".
                names.joinToString(transform = {
                    it.split(" ")[0]
                })
            }else if(names.size == 1) {
                names[0]
            }else{
                ""
            }
        }
        fun getFormattedMessage(sessionMessage: SessionMessage?): String {
            return sessionMessage?.let {
                // Attachment bodies are replaced by a label, "[Image]" when the mime type starts
                // with "image" and "[Document]" otherwise; a null message gives "".
                if (HLMarkdownUtils.isAttachmentMessage(it.body)) {
                    val mimeType = HLMarkdownUtils.getAttachmentMimeType(it.body)
                    if (mimeType.startsWith("image")) "[Image]" else "[Document]"
                } else it.body
            } ?: ""
        }

        fun getUserNames(users: List<User>): String {
            val names = users.map { it.name }
            return formatNameList(names)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as GaldrSession

        if (token != other.token) return false
        // Arrays compare by identity with !=, so contentEquals is needed to compare users element
        // by element.
        if (!users.contentEquals(other.users)) return false
        if (pin != other.pin) return false
        if (updatedAt != other.updatedAt) return false
        if (isVideoActive != other.isVideoActive) return false

        return true
    }

    fun getNextOtherUser(userId: Serializable?) : User? {
        users.forEach {
            // Returns the first user in array order whose id differs from userId, or null when
            // every id matches or users is empty.
            if (it.id != userId) return it
        }
        return null
    }

    fun getOtherUsers(userId: Serializable?) : Array<User> {
        val users = ArrayList<User>()
        // Builds a new array, so changing the result does not change this session's users.
        users.addAll(this.users.filter {
            it.id != userId
        })
        return users.toTypedArray()
    }

    /**
     * Uses the same fields as equals, plus id and the super hash, so equal sessions hash alike.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (id?.hashCode() ?: "".hashCode())
        result = 31 * result + token.hashCode()
        result = 31 * result + users.contentHashCode()
        result = 31 * result + (pin?.hashCode() ?: 0)
        result = 31 * result + updatedAt.hashCode()
        result = 31 * result + isVideoActive.hashCode()
        return result
    }

    override fun toString(): String {
        return "GaldrSession(id=$id, mToken='$token', users=${users.contentToString()}, pin=$pin, updatedAt=$updatedAt, isVideoActive=$isVideoActive)"
    }
}
