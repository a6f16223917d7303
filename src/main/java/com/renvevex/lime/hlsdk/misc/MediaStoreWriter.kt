package com.renvevex.lime.hlsdk.misc

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.renvevex.lime.hlsdk.di.SdkScope
import java.io.InputStream
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Runs [MediaFileHelper] operations on the IO dispatcher.
 */
@SdkScope
class MediaStoreWriter @Inject constructor(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher
) {
    /**
     * Resolves the [Uri] for [name] on the IO dispatcher.
     */
    suspend fun resolveUri(name: String): Uri? {
        // withContext suspends the caller until the helper finishes on ioDispatcher, so blocking
        // file work stays off the calling thread.
        return withContext(ioDispatcher) {
            MediaFileHelper.getCachedFileUri(context, name)
        }
    }

    /**
     * Saves a [Bitmap] under [name] on the IO dispatcher.
     */
    suspend fun saveBitmap(bitmap: Bitmap, name: String) {
        // Any exception thrown by the helper is rethrown from withContext to the caller.
        withContext(ioDispatcher) {
            MediaFileHelper.saveBitmap(context, name, bitmap)
        }
    }

    /**
     * Copies the content of [uri] under [name] on the IO dispatcher.
     */
    suspend fun exportUri(uri: Uri, name: String) {
        withContext(ioDispatcher) {
            MediaFileHelper.cacheUriContent(context, uri, name)
        }
    }

    /**
     * Persists an [InputStream] under [name] and returns its [Uri].
     */
    suspend fun saveStream(stream: InputStream, name: String): Uri? {
        return withContext(ioDispatcher) {
            MediaFileHelper.saveStreamToCache(context, name, stream)
        }
    }

    /**
     * Stores the content of [url] under [name] and returns its new [Uri].
     */
    suspend fun storeUri(name: String, url: Uri): Uri? {
        return withContext(ioDispatcher) {
            // Unlike exportUri, this returns the Uri produced by the helper for name.
            MediaFileHelper.downloadToFile(context, name, url)
        }
    }

    /**
     * Runs [MediaFileHelper.saveAttachment] for [uri] on the IO dispatcher.
     */
    suspend fun hasUriEntry(uri: Uri, name: String, type: String): Boolean {
        return withContext(ioDispatcher) {
            // The returned Boolean is whatever saveAttachment reports; no extra check is made
            // here.
            MediaFileHelper.saveAttachment(context, uri, name, type)
        }
    }
}
