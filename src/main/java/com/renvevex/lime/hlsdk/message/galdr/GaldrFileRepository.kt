/*
 * Suspending file operations for a galdr session's resources: upload from a stream, download to a
 * Uri, check whether a file exists, and remove a file.
 */
package com.renvevex.lime.hlsdk.message.galdr

import android.net.Uri
import java.io.InputStream

interface GaldrFileRepository {

    suspend fun uploadFile(sessionId: String, resPath: String, inputStream: InputStream): String?

    suspend fun downloadFile(sessionId: String, resourceId: String): Uri?

    suspend fun removeFile(file: String): Boolean

    suspend fun checkFileExists(sessionId: String, resourceId: String): Boolean
}
