/*
 * Immutable value holding one attachment's id, MIME type, URI, size and file name.
 */
package com.renvevex.lime.hlsdk.views.chatbox.models

import android.net.Uri

data class AttachItem(
    val idAttachment: String,
    val mimeType: String,
    val uri: Uri,
    val size: Int,
    val fileName: String
)
