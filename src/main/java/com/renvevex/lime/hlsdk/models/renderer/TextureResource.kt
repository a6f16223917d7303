/*
 * Names a texture image by resource id or URI, together with its MIME type.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.net.Uri

data class TextureResource(
    val resourceId: String?,
    val uri: Uri?,
    val mimeType: String
)
