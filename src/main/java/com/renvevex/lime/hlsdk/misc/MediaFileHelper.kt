/*
 * Moves media between content URIs, network URLs, an app cache and shared storage. Input streams
 * come from openInputStreamAsync, which fetches http(s) URLs with OkHttp and opens every other URI
 * through the ContentResolver. downloadToFile and saveStreamToCache copy those streams into cache
 * files located by MediaUtils, and copyStreamToFile deletes a target whose copy failed. Cached
 * files are reused only when they exist and are non-empty. createPreviewThumbnail builds on
 * downloadToFile to render a PDF page or an SVG into a small JPEG, and createOutputStream picks
 * the shared-storage destination by Android version. The suspend functions run their work on
 * Dispatchers.IO, while the others block the calling thread.
 */
package com.renvevex.lime.hlsdk.misc

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.PictureDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.URLUtil

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import com.caverock.androidsvg.SVG
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.misc.image.BitmapLoader
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import timber.log.Timber

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object MediaFileHelper {

    /**
     * Copies the content behind uri, whether local or remote, into a new shared-storage file and
     * returns whether the copy ran. An IOException during the copy gives false, and exceptions of
     * other types reach the caller.
     */
    suspend fun saveAttachment(
        context: Context,
        uri: Uri,
        mimeType: String,
        nameWithExtension: String = ""
    ): Boolean {
        try {
            val fileIs = openInputStreamAsync(context, uri)
            // With no name given, a timestamped name is built whose extension is the part of
            // mimeType after the slash, so image/png gives .png. The mimeType must therefore
            // contain a slash.
            val name = if (nameWithExtension.isEmpty()) {
                "ATTACHMENT_${SimpleDateFormat("MM-dd-yyyy HH-mm-ss", Locale.getDefault()).format(Date())}.${mimeType.split("/")[1]}"
            } else {
                nameWithExtension
            }
            val outPutStream = createOutputStream(context, name, mimeType)
            // If either stream is null nothing is copied, and nothing was saved.
            if (outPutStream != null && fileIs != null) {
                // Both streams are closed by use after the copy, including when copyTo throws.
                fileIs.use { fis -> outPutStream.use { fos -> fis.copyTo(fos) } }
            } else return false
        } catch (e: IOException) {
            Timber.e(e, "ANDRSDK-903 " + e.message)
            return false
        }

        return true
    }

    /**
     * Gets a FileProvider URI for a file.
     */
    fun getFileProviderUri(context: Context, file: File): Uri {
        // The authority is the package name plus .hl.fileprovider. It must match a FileProvider
        // declared in the manifest, and the file must lie under one of its configured paths, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.hl.fileprovider",
            file
        )
    }

    /**
     * Gets the MIME type of a URI or returns a default MIME type.
     */
    fun getMimeType(context: Context, uri: Uri, default: String = "image/png"): String {
        // When the resolver cannot give a type, default is returned, which is image/png unless the
        // caller passes another.
        return context.contentResolver?.getType(uri) ?: default
    }

    /**
     * Reads DISPLAY_NAME from the first row of a query on uri. An empty uri string, a null
     * resolver or cursor, no row, a missing column or any exception, including a null name, all
     * give an empty string.
     */
    fun getDisplayName(context: Context, uri: Uri): String {
        return try {
            when (uri.toString().isNotEmpty()) {
                true -> context.contentResolver?.let { cr ->
                    cr.query(uri, null, null, null, null)?.let {
                        var result = ""
                        it.use { cursor ->
                            if (cursor.moveToFirst()) {
                                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                    .let { nameIndex ->
                                        if (nameIndex >= 0) {
                                            result = cursor.getString(nameIndex)
                                        }
                                    }
                            }
                        }
                        result
                    } ?: ""
                } ?: ""

                false -> ""
            }
        } catch (exception: Exception) {
            return ""
        }
    }

    fun getContentSize(context: Context, uri: Uri): Int {
        context.contentResolver?.query(uri, null, null, null, null).use { cursor ->
            cursor?.let {
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                // The size is read as a Long and narrowed with toInt.
                if (sizeIndex >= 0 && it.moveToFirst()) return it.getLong(sizeIndex).toInt()
            }
        }
        // Reached when the resolver or the query gives null, or no row has a size.
        return 0
    }

    /**
     * Caches the content from a URI.
     */
    fun cacheUriContent(context: Context, uri: Uri, resourceId: String) {
        // Errors are logged, not returned. saveStreamToCache already closes the stream, so the
        // close in finally is a repeat that closeQuietly keeps from throwing.
        var inputStream: InputStream? = null
        try {
            inputStream = context.contentResolver?.openInputStream(uri)
            inputStream?.let { saveStreamToCache(context, resourceId, it) }
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            inputStream?.closeQuietly()
        }
    }

    /**
     * Saves a Bitmap to the cache.
     */
    fun saveBitmap(context: Context, resourceId: String, bitmap: Bitmap) {
        try {
            val targetFile =
                MediaUtils.getInstance().getResourceCacheFile(context, resourceId)
            val bytes = ByteArrayOutputStream()
            // Quality 100 keeps the most detail. Because JPEG has no alpha channel, any
            // transparency in the bitmap is lost. The write replaces earlier content under the
            // same resourceId.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
            FileOutputStream(targetFile).use { it.write(bytes.toByteArray()) }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Returns the URI of a cached resource file if it exists and is not empty.
     */
    suspend fun getCachedFileUri(context: Context, resourceName: String): Uri? {
        return withContext(Dispatchers.IO) {
            try {
                // A missing or zero-length file counts as not cached and gives null, the same test
                // downloadToFile applies before reusing a file.
                MediaUtils.getInstance().getResourceCacheFile(context, resourceName)?.let { file ->
                    if (file.exists() && file.length() > 0) {
                        return@withContext Uri.fromFile(file)
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
            return@withContext null
        }
    }

    /**
     * Creates a preview thumbnail from a PDF or SVG.
     */
    suspend fun createPreviewThumbnail(name: String, uri: Uri, context: Context, mimeType: String): Uri? {
        return withContext(Dispatchers.IO) {
            val thumbFile = MediaUtils.getInstance().getCacheFile(context, "preview_$name")
                ?: return@withContext null
            // A non-empty preview is returned at once, so a thumbnail is built only once per name
            // until its file is removed.
            if (thumbFile.exists() && thumbFile.length() > 0) {
                return@withContext Uri.fromFile(thumbFile)
            }
            // The source is first cached under name through downloadToFile. A null from it, such
            // as after a failed download, ends the call with null.
            val localUri = downloadToFile(context, name, uri) ?: return@withContext null
            try {
                val bitmap = when {
                    // PDFs render from the downloaded local copy.
                    ExtensionConstants.isPDFMimeType(mimeType) -> MediaUtils.getInstance().renderPdfPage(
                        1,
                        context,
                        PdfiumCore(context),
                        localUri,
                        ""
                    )
                    // The SVG branch reopens the original uri, so a network SVG is fetched a
                    // second time.
                    ExtensionConstants.isImageSVGMimeType(mimeType) -> loadSvgBitmap(context, uri)
                    else -> null
                } ?: return@withContext null

                val bytes = ByteArrayOutputStream()
                // Quality 30 keeps previews small. A type that is neither PDF nor SVG, or a null
                // bitmap, returns null before any file is written.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytes)
                bytes.use {
                    FileOutputStream(thumbFile).use { outStream ->
                        outStream.write(bytes.toByteArray())
                    }
                }
                return@withContext Uri.fromFile(thumbFile)
            } catch (e: Exception) {
                // Render and write exceptions are swallowed without logging and give null.
                return@withContext null
            }
        }

    }

    /**
     * Returns a file URI for a cached copy of uri, downloading only when the cache file is missing
     * or empty.
     */
    suspend fun downloadToFile(
        context: Context,
        resourceName: String,
        uri: Uri
    ): Uri? {
        return withContext(Dispatchers.IO) {
            try {
                MediaUtils.getInstance().getResourceCacheFile(context, resourceName)
                    ?.let { targetFile ->
                        if (!targetFile.exists() || targetFile.length() <= 0) {
                            // A null stream falls out of let and reaches the final null return.
                            openInputStreamAsync(context, uri)?.let { stream ->
                                val copyResult = copyStreamToFile(stream, targetFile)
                                // copyStreamToFile closes the stream and tries to delete the
                                // target on failure, so a false result maps to null here.
                                return@withContext if (copyResult) Uri.fromFile(targetFile) else null
                            }
                        } else {
                            return@withContext Uri.fromFile(targetFile)
                        }
                    }
            } catch (e: Exception) {
                Timber.e(e)
            }
            return@withContext null
        }
    }

    /**
     * URLUtil.isNetworkUrl decides which path is taken: http and https go to a blocking OkHttp
     * call, and file, content and other schemes go to the ContentResolver.
     */
    suspend fun openInputStreamAsync(context: Context, uri: Uri): InputStream? {
        return withContext(Dispatchers.IO) {
            try {
                if (URLUtil.isNetworkUrl(uri.toString())) {
                    val request = Request.Builder().url(uri.toString()).build()
                    // The caller owns the returned body stream and must close it; a missing body
                    // or an error status gives null.
                    val response = OkHttpClient.Builder().build().newCall(request).execute()
                    if (!response.isSuccessful) {
                        // Closing the failed response releases its connection before null is
                        // returned.
                        response.close()
                        return@withContext null
                    }
                    return@withContext response.body?.byteStream()
                }
                return@withContext context.contentResolver.openInputStream(uri)
            } catch (e: Exception) {
                // Any exception, whether network, resolver or a malformed URL, gives null, so
                // callers cannot tell failure causes apart.
                return@withContext null
            }
        }
    }

    /**
     * Creates an output stream for saving files.
     */
    fun createOutputStream(
        context: Context,
        name: String,
        mimeType: String = "image/jpeg"
    ): FileOutputStream? {
        // Android Q and later insert a MediaStore Downloads entry. Older versions open a plain
        // file at a path derived from getPictureFile.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            createMediaStoreOutputStream(context, name, mimeType)
        } else {
            createLegacyOutputStream(context, name, mimeType)
        }
    }

    /**
     * Gets the resource ID for a file icon based on its MIME type.
     */
    fun getFileIconResId(mimeType: String): Int {
        // PDF is checked before video. Every other type, images included, falls to the generic
        // file icon. ThemeManager receives the base drawable and supplies the id actually used.
        return when {
            ExtensionConstants.isPDFMimeType(mimeType) -> ThemeManager.getInstance()
                .getDrawableResourceId(R.drawable.hltheme_ic_file_pdf_solid)

            ExtensionConstants.isVideoMimeType(mimeType) -> ThemeManager.getInstance()
                .getDrawableResourceId(R.drawable.hltheme_ic_videocam)

            else -> ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_file_solid)
        }
    }

    /**
     * Decodes a frozen image byte array into a Bitmap.
     */
    @Throws(IOException::class)
    fun decodeFrozenImage(context: Context, frozenImage: ByteArray, rotation: Int): Bitmap {
        // Writes the raw bytes to a temp file and stamps rotation into its EXIF orientation tag.
        // It then loads the file back through its FileProvider URI so that BitmapLoader applies
        // that orientation to the pixels.
        val exifOrientation = MediaUtils.getInstance().rotationToExifOrientation(rotation)
        // A null temp file throws NullPointerException here rather than the declared IOException.
        val imageFile = MediaUtils.getInstance().createTempImageFile(context)!!
        val uri = getFileProviderUri(context, imageFile)

        FileOutputStream(imageFile).use { os ->
            os.write(frozenImage)
        }

        // The tag is saved before loading because readOrientation is given the same URI.
        // saveAttributes throws IOException for formats ExifInterface cannot write, and that
        // exception passes to the caller.
        val exif = ExifInterface(imageFile.path)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation.toString())
        exif.saveAttributes()

        return BitmapLoader.loadBitmap(context, uri)?.let { bmp ->
            BitmapLoader.readOrientation(bmp, context, uri).let {
                BitmapLoader.applyOrientation(it.bitmap, it.orientation, false, false)
            }
        } ?: throw IOException("Failed to decode bitmap")
    }

    /**
     * Gets the application's name.
     */
    private fun getAppName(context: Context): String {
        // An app whose label is a literal string rather than a resource has labelRes 0, and
        // getString then throws Resources.NotFoundException.
        return context.getString(context.applicationInfo.labelRes)
    }

    /**
     * Saves a stream to a cache file.
     */
    fun saveStreamToCache(
        context: Context,
        resourceId: String,
        inputStream: InputStream
    ): Uri? {
        return try {
            // The !! turns a null cache file into an exception that is logged and gives null. The
            // finally block closes inputStream on every path.
            val targetFile = MediaUtils.getInstance().getResourceCacheFile(context, resourceId)!!
            copyStreamToFile(inputStream, targetFile)
            Uri.fromFile(targetFile)
        } catch (e: Exception) {
            Timber.e(e)
            null
        } finally {
            inputStream.closeQuietly()
        }
    }

    private fun createLegacyOutputStream(
        context: Context,
        fileName: String,
        mimeType: String
    ): FileOutputStream {
        val file = getPictureFile(context, fileName)
        // Only the parent directories are created. The file itself comes into being when
        // FileOutputStream opens it.
        if (!file.exists()) {
            Timber.w("Path did not exist. Creating path: ${file.parent}")
            file.parent?.let { File(it).mkdirs() }
        }
        val imagePath = File(file.parent, fileName)
        // The path is registered with the media scanner. The scan is asynchronous and has a null
        // callback, so its outcome is not observed.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(imagePath.absolutePath),
            arrayOf(mimeType),
            null
        )
        return FileOutputStream(imagePath)
    }

    /**
     * Gets the appropriate picture file for the device's Android version and storage permission.
     */
    private fun getPictureFile(context: Context, fileName: String): File {
        // On Q and later, or when write permission is granted, the result is the public
        // Pictures/<app name>/<fileName> path. Otherwise the app-specific Pictures directory
        // itself is returned, and createLegacyOutputStream uses its parent.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getAppName(context) + File.separator + fileName
            )
        } else {
            // getExternalFilesDir returns null when external storage is unavailable, and the !!
            // then throws.
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        }
    }

    private fun createMediaStoreOutputStream(
        context: Context,
        fileName: String,
        mimeType: String
    ): FileOutputStream? {
        val resolver = context.contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // The entry lands under Download/<app name>/<fileName>. MediaStore may alter the
            // display name if that name is already taken.
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + File.separator + getAppName(context)
            )
        }
        // A null insert or a null descriptor gives null. AutoCloseOutputStream closes the
        // descriptor when the stream is closed.
        return resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)?.let {
            resolver.openFileDescriptor(it, "w")?.let {
                ParcelFileDescriptor.AutoCloseOutputStream(it)
            }
        }
    }

    /**
     * Logs instead of throwing, so that a failed close in a finally block cannot replace the
     * outcome already reached.
     */
    private fun InputStream.closeQuietly() {
        try {
            close()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * FileOutputStream opens without append, so an existing target is truncated. use closes both
     * streams whether the copy succeeds or fails.
     */
    private fun copyStreamToFile(inputStream: InputStream, targetFile: File): Boolean {
        return try {
            inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
            true
        } catch (e: Exception) {
            Timber.e(e)
            // A partial copy would later be taken for a cached file.
            targetFile.delete()
            false
        }
    }

    private suspend fun loadSvgBitmap(context: Context, uri: Uri): Bitmap? {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                openInputStreamAsync(context, uri)?.let { inputStream ->
                    val svg = SVG.getFromInputStream(inputStream)
                    val pictureDrawable = PictureDrawable(svg.renderToPicture())
                    // The bitmap takes the picture's intrinsic size. A zero or negative size makes
                    // createBitmap throw IllegalArgumentException, which the catch turns into
                    // null.
                    val bitmap = Bitmap.createBitmap(
                        pictureDrawable.intrinsicWidth,
                        pictureDrawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888,
                    )
                    val canvas = Canvas(bitmap)
                    // The white fill goes down before the picture is drawn, so transparent areas
                    // come out white in the JPEG thumbnail.
                    canvas.drawColor(Color.WHITE)
                    canvas.drawPicture(pictureDrawable.picture)
                    bitmap
                }
            } catch (e: Exception) {
                return@withContext null
            }
        }
    }
}
