/*
 * Binds a chat row that carries an image or video attachment. bind runs the base binding, then the
 * header, then the image. bindImage chooses a URI by whether the message has a server ID: before
 * upload it uses the local resource with its real MIME type, and after upload it uses the server
 * thumbnail treated as JPEG. loadImage then has Picasso decode natively supported images, uses a
 * content-resolver thumbnail for videos on Android Q and later, or otherwise shows the file-type
 * icon. Click and long-click on the image forward to the row's callbacks.
 */
package com.renvevex.lime.hlsdk.message

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView
import com.squareup.picasso.Picasso
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.misc.MediaFileHelper
import com.renvevex.lime.hlsdk.misc.MediaUtils
import timber.log.Timber

class ImageChatViewHolder(view: View) : ChatMessageViewHolder(view) {

    companion object {
        /**
         * Returning true marks the long press as consumed, so no plain click fires after it.
         */
        private fun invokeLongClick(chatMessageUi: ChatMessageUi, view: View): Boolean {
            chatMessageUi.onItemLongClick.invoke(view, chatMessageUi)
            return true
        }

        private fun handleItemClick(chatMessageUi: ChatMessageUi, imageView: AppCompatImageView, view: View) {
            chatMessageUi.onItemClick.invoke(chatMessageUi, imageView.context)
        }
    }

    override fun bind(chatMessageUi: ChatMessageUi, showHeader: Boolean) {
        super.bind(chatMessageUi, showHeader)
        bindHeader(showHeader, chatMessageUi)
        bindImage(chatMessageUi)
    }

    // Loads a 512x512 preview thumbnail for the given content URI.
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun loadThumbnail2(uri: Uri) : Bitmap? {
        return try {
            // Failures such as a missing file or an unsupported URI are logged and return null, so
            // the caller keeps the placeholder.
            itemView.context.contentResolver.loadThumbnail(uri, Size(512, 512), null)
        } catch (ex: Exception) {
            Timber.e(ex)
            null
        }
    }

    private fun loadImage(uri: Uri?, mimeType: String?, placeholderResId: Int, view: AppCompatImageView) {
        // centerInside with resize scales the image to fit inside 512x512 and keeps the aspect
        // ratio, for example 2048x1024 becomes 512x256; the placeholder shows until loading
        // finishes.
        if (ExtensionConstants.isNativelySupportedImageType(mimeType)) {
            Picasso.get()
                .load(uri)
                .resize(512 ,512)
                .centerInside()
                .placeholder(placeholderResId)
                .transform(MediaUtils.DocumentExifTransform(view.context, uri))
                .into(view)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null && ExtensionConstants.isVideoMimeType(mimeType)) {
            // The placeholder is set first so that a failed thumbnail leaves the icon rather than
            // a previous row's image on a recycled view.
            view.setImageResource(placeholderResId)
            val thumbNail = loadThumbnail2(uri)
            if (thumbNail != null) {
                view.setImageBitmap(thumbNail)
            }
        }
        else {
            // Reached for other MIME types, for videos below Q, and for videos with a null URI.
            view.setImageResource(placeholderResId)
        }
    }

    private fun setClickListeners(view: AppCompatImageView, chatMessageUi: ChatMessageUi) {
        // Setting a listener replaces the previous one, so a recycled view always calls back with
        // the row bound last.
        view.setOnClickListener {
            handleItemClick(chatMessageUi, view, it)
        }

        view.setOnLongClickListener {
            invokeLongClick(chatMessageUi, it)
        }
    }

    private fun bindImage(chatMessageUi: ChatMessageUi) {
        val view = itemView.findViewById<AppCompatImageView>(R.id.chat_image)

        // A missing attachment or MIME type defaults to image/jpeg, which picks the icon and,
        // before upload, routes the load through Picasso.
        val mimeType: String = chatMessageUi.messageAttachment?.mimeType ?: "image/jpeg"
        val placeholderResId = MediaFileHelper.getFileIconResId(mimeType)

        val loadMimeType: String
        // If there is no Server ID, then the image has not yet been uploaded, so load it from the local media file.
        val uri = if (chatMessageUi.isServerIdMissing) {
            loadMimeType = mimeType
            chatMessageUi.messageAttachment?.resourceUri
        }
        else {
            // If this is a message from the server, then load the thumbnail image, which is treated as a JPEG.
            loadMimeType = "image/jpeg"
            // This may be null when the attachment or its thumbnail is absent, and it is passed on
            // unchanged.
            chatMessageUi.messageAttachment?.thumbnailUri
        }

        loadImage(
            uri,
            loadMimeType,
            placeholderResId,
            view,
        )

        setClickListeners(view, chatMessageUi)
    }

    private fun bindHeader(
        showHeader: Boolean,
        chatMessageUi: ChatMessageUi,
    ) {
        val dateText = itemView.findViewById<TextView>(R.id.date_text)
        val username = itemView.findViewById<TextView>(R.id.user)
        val avatarView = itemView.findViewById<FrameLayout>(R.id.avatar)
        val resourceName = itemView.findViewById<TextView>(R.id.resource_name)

        // Show a ProgressBar while the attachment is downloading.
        itemView.findViewById<ProgressBar>(R.id.message_progress_bar).apply {
            // The bar is set to GONE otherwise so that recycled rows don't keep a spinner;
            // isDownloading is read only here, so a change shows only after the row is bound
            // again.
            visibility = if (chatMessageUi.isDownloading) View.VISIBLE else View.GONE
        }

        // Set the filename in all situations.
        resourceName.text = chatMessageUi.messageAttachment?.contentName

        setHeaderVisibility(showHeader, dateText, avatarView, username)

        // When the header is hidden these views keep their old text, but setHeaderVisibility has
        // already hidden them.
        if (showHeader) {
            dateText.text = chatMessageUi.timestamp.formatDateOnly()
            username.text = chatMessageUi.participant?.name ?: ""
            MediaUtils.getInstance().setAvatar(itemView.context, avatarView, chatMessageUi.participant)
        }
    }

    private fun setHeaderVisibility(
        showHeader: Boolean,
        dateText: TextView,
        avatarView: FrameLayout,
        headerView: TextView,
    ) {
        dateText.visibility = if (showHeader) View.VISIBLE else View.GONE
        headerView.visibility = if (showHeader) View.VISIBLE else View.GONE
        // INVISIBLE keeps the avatar's layout space while GONE collapses the date and name, so
        // rows without a header keep the same indent as header rows.
        avatarView.visibility = if (showHeader) View.VISIBLE else View.INVISIBLE
    }
}
