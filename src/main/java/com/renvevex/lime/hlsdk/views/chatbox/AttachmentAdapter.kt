/*
 * Shows pending chat attachments as items with a preview, a remove icon and a file name. On API 29
 * and above the preview is a system thumbnail. Where the thumbnail can't be loaded, or on older
 * APIs, a themed icon chosen by MIME type is shown instead. Tapping an item passes it to
 * ChatModelListener.onModelChanged. The backing list is the ArrayList given to the constructor,
 * which refresh and removeFromList change in place before redrawing all rows.
 */
package com.renvevex.lime.hlsdk.views.chatbox

import android.os.Build
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import com.renvevex.lime.hlsdk.views.chatbox.models.ChatModelListener

/**
 * attachList is the caller's own instance, so changes made by refresh and removeFromList are
 * visible to whoever passed it in.
 */
class AttachmentAdapter(
    private val attachList: ArrayList<AttachItem>,
    val onclick: ChatModelListener
) : RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>() {

    class AttachmentViewHolder(val view: View, val onclick: ChatModelListener) :
        RecyclerView.ViewHolder(view) {
        val image: AppCompatImageView = view.findViewById(R.id.attach_item_image)
        val closeIcon: AppCompatImageView = view.findViewById(R.id.attach_item_remove_btn)
        val fileName: TextView = view.findViewById(R.id.file_name)

        /**
         * PDF is checked before video; anything matching neither gets the generic file icon,
         * including an image whose thumbnail failed.
         */
        private fun setIcon(item: AttachItem, image: AppCompatImageView) {
            when {
                ExtensionConstants.isPDFMimeType(item.mimeType) -> image.setImageResource(
                    ThemeManager.getInstance()
                        .getDrawableResourceId(R.drawable.hltheme_ic_file_pdf_solid)
                )
                ExtensionConstants.isVideoMimeType(item.mimeType) -> image.setImageResource(
                    ThemeManager.getInstance()
                        .getDrawableResourceId(R.drawable.hltheme_ic_videocam)
                )
                else -> image.setImageResource(
                    ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_file_solid)
                )
            }
        }

        fun bind(item: AttachItem) {
            // falls back to a type icon when no thumbnail could be loaded
            var isvalid = false
            // Below Q the thumbnail call is skipped, so isvalid stays false and the type icon is
            // used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                try {
                    // Asks for a thumbnail up to 512x512 synchronously during binding; any
                    // exception is swallowed and leads to the type icon.
                    view.context.contentResolver.loadThumbnail(
                        item.uri,
                        Size(512, 512),
                        null
                    ).apply {
                        image.setImageBitmap(this)
                    }
                    // Reached only after the bitmap has been set on the image.
                    isvalid = true
                } catch (e: Exception) {
                }
            if (!isvalid) {
                setIcon(item, image)
            }
            closeIcon.setImageResource(
                ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_x_mark)
            )
            this.fileName.text = item.fileName
            // A tap anywhere on the item view sends that item to onModelChanged.
            view.setOnClickListener {
                onclick.onModelChanged(item)
            }
        }
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        holder.bind(attachList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.attachment_chat_item, parent, false)
        return AttachmentViewHolder(view, onclick)
    }

    override fun getItemCount(): Int {
        return attachList.size
    }

    /**
     * Passing null leaves the list empty.
     */
    fun refresh(list: ArrayList<AttachItem>?) {
        attachList.clear()
        list?.let { attachList.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * Removes the first element equal to item; if none matches, the list is unchanged but every
     * row is still rebound.
     */
    fun removeFromList(item: AttachItem) {
        attachList.remove(item)
        notifyDataSetChanged()
    }
}
