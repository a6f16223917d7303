/*
 * Wraps the callback-style HLNetworkFacade in suspend functions for removing, fetching, uploading
 * and checking session files. Each method suspends with suspendCoroutine and resumes from the
 * facade's done or fail callback, so failure becomes false or null rather than an exception.
 */
package com.renvevex.lime.hlsdk.message.galdr

import android.net.Uri
import com.renvevex.lime.hlsdk.client.HLNetworkFacade
import java.io.InputStream
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

internal class GaldrNetworkDataSourceImpl @Inject constructor(
    private val hlNetworkFacade: HLNetworkFacade
) : GaldrFileRepository {
    /**
     * Resumes true if the session chat deletion succeeds and false on any failure.
     */
    override suspend fun removeFile(sessionToken: String): Boolean =
        suspendCoroutine { continuation ->
            hlNetworkFacade.deleteSessionChat(sessionToken)
                .done {
                    continuation.resume(true)
                }.fail {
                    continuation.resume(false)
                }
        }

    override suspend fun downloadFile(sessionToken: String, fileChecksum: String): Uri? =
        suspendCoroutine { continuation ->
            try {
                // If starting the request throws, the catch below resumes with null, the same
                // result as a fail callback.
                hlNetworkFacade.getResourceForChat(sessionToken, fileChecksum)
                    .done {
                        // A null resource still resumes the coroutine, with null, so the caller is
                        // not left suspended.
                        it?.let { resources ->
                            continuation.resume(
                                Uri.parse(resources.url)
                            )
                        } ?: continuation.resume(null)
                    }.fail {
                        Timber.e(it)
                        continuation.resume(null)
                    }
            } catch (e: Exception) {
                Timber.e(e)
                continuation.resume(null)
            }
        }

    override suspend fun uploadFile(
        sessionToken: String,
        fileName: String,
        file: InputStream
    ): String? = suspendCoroutine { continuation ->
        hlNetworkFacade.uploadSessionResource(sessionToken, fileName, file)
            .done {
                // Passes the facade's upload result through unchanged; on failure it resumes with
                // null.
                continuation.resume(it)
            }.fail {
                continuation.resume(null)
            }
    }

    /**
     * Existence is judged only by whether sendSessionMessage with the checksum succeeds; any
     * failure counts as absent.
     */
    override suspend fun checkFileExists(sessionToken: String, fileChecksum: String): Boolean =
        suspendCoroutine { continuation ->
            hlNetworkFacade.sendSessionMessage(sessionToken, fileChecksum)
                .done {
                    Timber.d("ANDR-2566 %s", it)
                    continuation.resume(true)
                }.fail {
                    Timber.e(it, "ANDR-2566 fail")
                    continuation.resume(false)
                }
        }
}
