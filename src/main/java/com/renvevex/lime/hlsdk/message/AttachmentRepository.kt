/*
 * Declares suspending download of an attachment to a Uri and upload by resource id, and how
 * resource ids are paired with Uris.
 */
package com.renvevex.lime.hlsdk.message

import android.net.Uri

interface AttachmentRepository {

    suspend fun downloadAttachment(resourceId: String, resourceExt: String?, revisit: Boolean): Uri?

    suspend fun uploadAttachment(resourceId: String, resourcePath: String, mimeType: String): Boolean

    fun registerResourceUri(resourceId: String, result: Uri)

    fun getUriFromResourceId(resourceId: String): Uri?
}
