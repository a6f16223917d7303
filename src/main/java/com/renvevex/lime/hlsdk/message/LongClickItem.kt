/*
 * Immutable data bundling a View with a ChatMessageUi, its mime type, its resource id and a
 * share-menu flag.
 */
package com.renvevex.lime.hlsdk.message

import android.view.View

data class LongClickItem(
    val view: View,
    val mimeType: String,
    val resourceId: String,
    val message: ChatMessageUi,
    val showShareMenuItem: Boolean,
)
