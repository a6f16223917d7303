/*
 * Holds one chat row's display data together with the callbacks its views call back into, so a
 * view holder can bind the content and wire listeners from a single object. Because the lambdas
 * are constructor properties, the generated equals and hashCode include them, so two rows with
 * identical data but different callback instances are not equal.
 */
package com.renvevex.lime.hlsdk.message

import android.content.Context
import android.view.View
import com.renvevex.libballyhooj.message.BaseMessage
import com.renvevex.libballyhooj.message.MessageAttachment
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable

data class ChatMessageUi(
    val id: String,
    val serverId: String?,
    val chatMessage: String,
    val timestamp: Timestamp,
    val participant : AbstractNamedAvatarIdentifiable?,
    var isShowingTimeStamp: Boolean,
    val messageAttachment: MessageAttachment?,
    val isFromCurrentUser: Boolean,
    val origin: BaseMessage? = null,
    val onRowSelected: (ChatMessageUi) -> Unit,
    val onItemLongClick: (view: View, chatMessageUi : ChatMessageUi) -> Unit,
    val onItemClick: (chatMessageUi : ChatMessageUi, context: Context) -> Unit,
    var isDownloading: Boolean = false,
) {
    /**
     * True when serverId is null; ImageChatViewHolder uses it to choose between the local resource
     * URI and the server thumbnail.
     */
    val isServerIdMissing: Boolean
        get() = serverId == null

    /**
     * Lists the same fields as the generated version, but labels isFromCurrentUser as
     * isMessageFromCurrentUser; the lambdas print in their default form.
     */
    override fun toString(): String {
        return "ChatMessageUi(id=$id, serverId=$serverId, chatMessage=$chatMessage, timestamp=$timestamp, participant=$participant, isShowingTimeStamp=$isShowingTimeStamp, messageAttachment=$messageAttachment, isMessageFromCurrentUser=$isFromCurrentUser, origin=$origin, onRowSelected=$onRowSelected, onItemLongClick=$onItemLongClick, onItemClick=$onItemClick, isDownloading=$isDownloading)"
    }
}
