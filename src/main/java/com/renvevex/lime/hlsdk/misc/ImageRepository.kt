package com.renvevex.lime.hlsdk.misc

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.renvevex.lime.hlsdk.di.SdkScope
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Central repository for image processing and serialization operations.
 */
@SdkScope
class ImageRepository
    @Inject
    constructor(
        private val context: Context,
        private val ioDispatcher: CoroutineDispatcher,
    ) {
        /**
         * Opens a stream for the image resolved from [uri] and [name] on the IO dispatcher.
         */
        suspend fun loadStream(uri: Uri, name: String): InputStream {
            return withContext(ioDispatcher) {
                MediaUtils.getInstance().openImageStream(context, null, uri, name)
            }
        }

        /**
         * Asynchronously resolves a [uri] into a stream of bytes.
         * Note: This returns a stream of the PNG bytes instead of a [Bitmap] directly.
         */
        suspend fun loadBitmap(uri: Uri): InputStream? {
            return withContext(ioDispatcher) {
                // A null bitmap yields null rather than an empty stream, so callers must handle
                // both.
                val bitmap = MediaUtils.getInstance().svgUriToBitmap(context, uri)
                if (bitmap != null) {
                    // Re-encoded as PNG so callers receive bytes instead of a Bitmap.
                    MediaUtils.getInstance().encodeBitmapStream(bitmap, "image/png")
                } else {
                    null
                }
            }
        }

        /**
         * Compresses [bitmap] as JPEG into the file for [name] and returns that file's Uri.
         */
        suspend fun saveBitmapToFile(bitmap: Bitmap, name: String): Uri? {
            return withContext(ioDispatcher) {
                val file = MediaUtils.getInstance().getCacheFile(context, name)
                try {
                    // The full JPEG is built in memory before the file is opened; quality 100 is
                    // the top of compress's 0–100 scale.
                    val boas = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, boas)
                    // FileOutputStream truncates an existing file, so a repeated name replaces
                    // earlier content.
                    FileOutputStream(file).use { fos ->
                        fos.write(boas.toByteArray())
                    }
                } catch (e: Exception) {
                    // A failed write is logged and null is returned instead of the file's Uri.
                    Timber.e(e)
                    return@withContext null
                }
                MediaUtils.getInstance().getFileUri(context, file)
            }
        }

        /**
         * Loads a [Bitmap] from a [uri] on the IO dispatcher.
         */
        suspend fun loadBitmapFromUri(uri: Uri, name: String): Bitmap? {
            return withContext(ioDispatcher) {
                MediaUtils.getInstance().loadPreviewBitmap(null, uri, name, context)
            }
        }

        /**
         * Loads a [Bitmap] from a [file] on the IO dispatcher.
         */
        suspend fun loadBitmapFromFile(
            file: File,
            name: String,
        ): Bitmap? {
            return withContext(ioDispatcher) {
                MediaUtils.getInstance().createThumbnailFromFile(file, name)
            }
        }

        /**
         * Encodes a [bitmap] into a stream of bytes using the given [bitmapFormat].
         */
        suspend fun bitmapToStream(bitmap: Bitmap, bitmapFormat: String): InputStream {
            return withContext(ioDispatcher) {
                val bytes = MediaUtils.getInstance().compressBitmap(bitmap, 35, bitmapFormat)
                // The bytes are already in memory, so reading the returned stream does no IO.
                ByteArrayInputStream(bytes)
            }
        }
    }
