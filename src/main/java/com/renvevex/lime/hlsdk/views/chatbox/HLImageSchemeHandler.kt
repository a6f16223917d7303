/*
 * Resolves markdown images whose URI has the gss scheme into chat images or attachment icons. It
 * reads the first image node of the raw markdown for a resource id and a MIME type. An image with
 * a local URI in the attachment repository is decoded at once. An image without one is handed to
 * Markwon to decode through a media request. Any other type gets a themed PDF, video or generic
 * file icon, or a blank 64x64 bitmap if that drawable can't be loaded.
 */
package com.renvevex.lime.hlsdk.views.chatbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.core.content.ContextCompat
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.message.AttachmentRepository
import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import io.noties.markwon.image.ImageItem
import io.noties.markwon.image.SchemeHandler

class HLImageSchemeHandler(
    private val resourceRepository: AttachmentRepository,
    val context: Context
) :
    SchemeHandler() {
    /** {@inheritDoc}  */
    override fun handle(raw: String, uri: Uri): ImageItem {
        // Only the first image node in raw is used; any further nodes are ignored.
        val content = HLMarkdownUtils.getImageMarkdownNodes(raw)?.get(0) ?: ""
        val resourceId = HLMarkdownUtils.getResourceIdFromAttachmentNode(content)
        // The MIME type comes from the same first node, parsed a second time from raw.
        val mime = HLMarkdownUtils.getAttachmentMimeType(HLMarkdownUtils.getImageMarkdownNodes(raw)?.get(0))

        // A null or empty resource id skips the repository lookup.
        val uriResult = if (!resourceId.isNullOrEmpty()) {
            resourceRepository.getUriFromResourceId(resourceId)
        } else null

        return if (ExtensionConstants.isImageMimeType(mime)) {
            // With a local URI the bitmap is loaded synchronously and returned ready to draw.
            if (uriResult != null) {
                val drawable = BitmapDrawable(
                    context.resources,
                    MediaUtils.getInstance().loadBitmapFromUri(context, uriResult)
                )
                ImageItem.withResult(drawable)
            } else {
                // Requested as image/jpeg whatever the attachment's own image MIME type is;
                // Markwon decodes the result later using raw as the key.
                val mediaRequest = HLGssVideoManager.getResourceForChat(resourceId ?: "", "image/jpeg")
                ImageItem.withDecodingNeeded(raw, mediaRequest)
            }
        } else {
            // Same PDF, video, generic order as the icons in AttachmentAdapter.
            val drawable = when {
                ExtensionConstants.isPDFMimeType(mime) -> ContextCompat.getDrawable(
                    context, ThemeManager.getInstance()
                        .getDrawableResourceId(R.drawable.hltheme_ic_file_pdf_solid)
                )
                ExtensionConstants.isVideoMimeType(mime) -> ContextCompat.getDrawable(
                    context, ThemeManager.getInstance()
                        .getDrawableResourceId(R.drawable.hltheme_ic_videocam)
                )
                else -> ContextCompat.getDrawable(
                    context, ThemeManager.getInstance()
                        .getDrawableResourceId(R.drawable.hltheme_ic_file_solid)
                )
            }
            if (drawable != null) {
                ImageItem.withResult(drawable)
            } else {
                // A new ARGB_8888 bitmap is fully transparent, so an ImageItem is still returned
                // with nothing visible drawn.
                ImageItem.withResult(BitmapDrawable(
                    context.resources,
                    Bitmap.createBitmap(
                        64,
                        64,
                        Bitmap.Config.ARGB_8888
                    )
                ))
            }
        }
    }

    /**
     * Markwon routes only URIs with the gss scheme to this handler.
     */
    override fun supportedSchemes(): Collection<String> = setOf("gss")
}
