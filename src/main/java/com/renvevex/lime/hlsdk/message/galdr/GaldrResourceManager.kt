/*
 * Resolves attachment names to Uris for one session in this order: an in-memory map, then the
 * local MediaStoreWriter, then the network. A Uri found locally or on the network is registered in
 * the map, so later lookups for that name stop at the first step.
 */
package com.renvevex.lime.hlsdk.message.galdr

import android.net.Uri
import com.renvevex.lime.hlsdk.message.AttachmentRepository
import com.renvevex.lime.hlsdk.misc.MediaStoreWriter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

internal class GaldrResourceManager(
    private val sessionToken: String,
    private val galdrNetworkDataSource: GaldrFileRepository,
    private val localFileCache: MediaStoreWriter,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : AttachmentRepository {

    /**
     * Maps a file name to the last Uri registered for it; a later registration overwrites the
     * earlier one.
     */
    private val cache = ConcurrentHashMap<String, Uri>()
    /**
     * Holds names whose lookup missed the memory map and is still running; each return path below
     * removes the name.
     */
    private val startedDownloads = Collections.synchronizedSet(LinkedHashSet<String>())

    override suspend fun uploadAttachment(
        fileName: String,
        fileId: String,
        fileType: String
    ): Boolean = withContext(ioDispatcher) {
        // Caching is forced on, so a network result is stored locally before the entry check.
        val uri = downloadAttachment(fileName, fileType, true)
        uri ?: run {
            return@withContext false
        }
        return@withContext localFileCache.hasUriEntry(uri, fileType, fileId)
    }

    override suspend fun downloadAttachment(
        fileName: String, fileId: String?, caching: Boolean
    ): Uri? = withContext(ioDispatcher) {
        getUriFromResourceId(fileName)
            ?.let { return@withContext it }

        startedDownloads.add(fileName)
        // A local copy is used before any network request.
        localFileCache.resolveUri(fileName)?.let {
            registerResourceUri(fileName, it)
            startedDownloads.remove(fileName)
            return@withContext it
        }

        val networkFile = galdrNetworkDataSource.downloadFile(sessionToken, fileName) ?: run {
            startedDownloads.remove(fileName)
            return@withContext null
        }

        // Without caching, the remote Uri itself is remembered and returned.
        if (caching.not()) {
            registerResourceUri(fileName, networkFile)
            startedDownloads.remove(fileName)
            return@withContext networkFile
        }

        cacheFileForResource(fileName, networkFile)
    }

    suspend fun cacheFileForResource(
        fileName: String,
        uri: Uri
    ): Uri {
        // If storing returns null, the remote Uri is registered and returned instead.
        val newUri = localFileCache.storeUri(fileName, uri) ?: run {
            registerResourceUri(fileName, uri)
            startedDownloads.remove(fileName)
            return uri
        }
        registerResourceUri(fileName, newUri)
        startedDownloads.remove(fileName)
        return newUri
    }

    override fun registerResourceUri(resourceId: String, uri: Uri) {
        cache.put(resourceId, uri)
    }

    override fun getUriFromResourceId(resourceId: String): Uri? = cache.get(resourceId)
}
