/*
 * Carries one message attachment: resource id and MIME type, optional thumbnail id and name, and
 * URIs that default to null.
 */
package com.renvevex.libballyhooj.message

import android.net.Uri

data class MessageAttachment(val resourceId: String,
                             val mimeType: String,
                             val thumbnailId: String?,
                             val contentName: String?,
                             val resourceUri: Uri? = null,
                             val thumbnailUri: Uri? = null)
