package com.renvevex.lime.hlsdk.misc.extensions

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import timber.log.Timber

/**
 * Copies the data this uri points to into a temp file and returns the uri of that file,
 * or this uri if copying fails
 */
fun Uri.copyToCache(context: Context): Uri {
    val uri = try {
        val tempFile = File.createTempFile("temp", null)
        val input = context.contentResolver.openInputStream(this)
            ?: return this.also { tempFile.delete() }
        // If the resolver yields a null stream, the temp file is removed and this uri is returned.
        input.use { stream ->
            FileOutputStream(tempFile).use { output ->
                stream?.copyTo(output)
            }
        }

        Uri.fromFile(tempFile)
    } catch (e: IOException) {
        Timber.e(e, "Failed to copy file to cache -> use same original Uri")
        this
    }
    return uri
}
