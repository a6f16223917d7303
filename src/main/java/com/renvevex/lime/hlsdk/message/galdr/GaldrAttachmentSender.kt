/*
 * Sends chat attachments through a file repository, running all work on the IO dispatcher.
 * sendAttachment first uploads the raw file stream. If that gives a hash, it tries an image upload
 * for a thumbnail, builds a markdown attachment message and passes it to sendText. Each successful
 * upload also stores a local copy keyed by the returned hash.
 */
package com.renvevex.lime.hlsdk.message.galdr

import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.message.AbstractMessageSender
import com.renvevex.lime.hlsdk.misc.ImageRepository
import com.renvevex.lime.hlsdk.misc.MediaStoreWriter
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GaldrAttachmentSender(
    private val sessionToken: String,
    private val galdrNetworkDataSource: GaldrFileRepository,
    private val pictureWorker: ImageRepository,
    private val localFileCache: MediaStoreWriter,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AbstractMessageSender() {

    /**
     * Passed as the first argument to generateAttachMessage for every attachment message.
     */
    val tag = "galdr"

    // Converts the attachment to a JPEG image, uploads it and caches the bitmap under the returned hash.
    private suspend fun uploadImage(data: AttachItem): String? {
        // If no bitmap can be decoded, nothing is uploaded and the caller gets a null thumbnail.
        val bitmap = pictureWorker.loadBitmapFromUri(data.uri, data.mimeType)
            ?: return null
        val stream = pictureWorker.bitmapToStream(bitmap, data.mimeType)
        val hash = galdrNetworkDataSource.uploadFile(sessionToken, "image/jpeg", stream)
            ?: return null
        // Runs only after a successful upload, so the cache key is always a hash returned by the
        // repository.
        localFileCache.saveBitmap(bitmap, hash)
        return hash
    }

    private suspend fun uploadStream(data: AttachItem): String? {
        val stream = pictureWorker.loadStream(data.uri, data.mimeType)
        val hash = galdrNetworkDataSource.uploadFile(sessionToken, data.mimeType, stream)
            ?: return null
        // Copies the original file locally under the same hash that the upload returned.
        localFileCache.exportUri(data.uri, hash)
        return hash
    }

    private suspend fun postText(text: String) {
        galdrNetworkDataSource.checkFileExists(sessionToken, text)
    }

    override suspend fun sendText(text: String?) = withContext(ioDispatcher) {
        // Null or empty text returns without any repository call.
        if (!text.isNullOrEmpty())
            postText(text)
    }

    override suspend fun sendAttachment(data: AttachItem): Unit = withContext(ioDispatcher) {
        // A failed stream upload sends nothing, but a null thumbnail still lets the message go
        // out.
        uploadStream(data)?.let { hash ->
            val thumbnail = uploadImage(data)
            val text =
                HLMarkdownUtils.generateAttachMessage(tag, data.fileName, hash, thumbnail, data.mimeType)
            sendText(text)
        }
    }
}
