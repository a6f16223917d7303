package com.renvevex.lime.hlsdk.core.android_util

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

object ExtensionUtils {
    /**
     * The image type of the content at uri: the resolver's type, else the one its file extension
     * names, else null.
     */
    @JvmStatic
    fun getImageMimeType(context: Context, uri: Uri): String? {
        val type = context.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase()
            )
        return type?.takeIf { it.startsWith("image/") }
    }
}
