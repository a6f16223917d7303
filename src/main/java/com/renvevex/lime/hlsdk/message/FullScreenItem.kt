/*
 * Immutable data holder for a full-screen item, where uri may be null and the progress-bar and
 * placeholder flags default to false.
 */
package com.renvevex.lime.hlsdk.message

import android.net.Uri

data class FullScreenItem(
    val title: String,
    val mimeType: String,
    val uri: Uri?,
    val resourceId: String,
    val fileName: String,
    val showShareMenuItem: Boolean,
    val showMainProgressBar: Boolean = false,
    val usePlaceHolder: Boolean = false,
)
