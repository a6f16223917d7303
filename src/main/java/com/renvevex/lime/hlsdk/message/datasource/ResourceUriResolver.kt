/*
 * Resolves resource ids to content URIs, checking the in-memory map first and then the network
 * data source. On a miss, downloadAttachment asks the data source to download the resource and
 * looks it up again. It tracks running ids in a set so a second call for the same id returns null
 * instead of starting another download. uploadAttachment resolves a URI first and then returns the
 * local file cache's hasUriEntry result for it.
 */
package com.renvevex.lime.hlsdk.message.datasource

import android.net.Uri
import com.renvevex.lime.hlsdk.message.AttachmentRepository
import com.renvevex.lime.hlsdk.misc.MediaStoreWriter

class ResourceUriResolver(
    val networkDataSource: GssDataSource,
    val localFileCache: MediaStoreWriter
) : AttachmentRepository {
    val uriCache = HashMap<String, Uri>()
    val inFlightIds: MutableSet<String> = mutableSetOf()

    override suspend fun uploadAttachment(resourceId: String, fileName: String, mimeType: String): Boolean {
        // Returns false whenever no URI resolves, including while another download of the same id
        // is running.
        val uri = downloadAttachment(resourceId, mimeType, true) ?: return false
        return localFileCache.hasUriEntry(uri, mimeType, fileName)
    }

    override fun getUriFromResourceId(resourceId: String): Uri? {
        // A URI registered through registerResourceUri takes precedence over the data source's
        // answer.
        return uriCache[resourceId] ?: networkDataSource.getResourceUri(resourceId)
    }

    override suspend fun downloadAttachment(
        resourceId: String,
        contentType: String?,
        forceDownload: Boolean
    ): Uri? {
        val existingUri = getUriFromResourceId(resourceId)
        if (existingUri != null) return existingUri
        // A concurrent request for an id already downloading gets null, not the eventual URI.
        if (resourceId in inFlightIds) return null

        inFlightIds.add(resourceId)
        networkDataSource.downloadChatResource(resourceId, contentType)
        inFlightIds.remove(resourceId)

        return getUriFromResourceId(resourceId) //this might resolve to null
    }

    override fun registerResourceUri(resourceId: String, uri: Uri) {
        uriCache[resourceId] = uri
    }
}
