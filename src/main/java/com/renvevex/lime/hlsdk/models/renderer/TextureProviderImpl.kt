/*
 * Supplies one texture for a TextureResource, finding its image through a URI that is either given
 * or obtained from a resource id through the attachment repository. Creation first asks the
 * texture holder for a texture keyed by the URI string and decodes the image only when none is
 * cached. The uri field is shared by a download launched at construction and the synchronous
 * lookup in createTexture, which fills it only if the download has not set it yet.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.renvevex.lime.hlsdk.message.AttachmentRepository
import com.renvevex.lime.hlsdk.misc.MediaUtils
import java.io.Closeable
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TextureProviderImpl(
    private val textureHolder: TextureHolder,
    private val gssResourceRepository: AttachmentRepository,
    externalScope: CoroutineScope,
    val context: Context,
    private val textureResource: TextureResource
) : TextureProvider {
    private var uri = textureResource.uri
    private var texture: Texture? = null

    init {
        if (uri == null && textureResource.resourceId != null) {
            // The download runs on the external scope and may finish after createTexture, which
            // then falls back to resolveUri.
            externalScope.launch {
                loadUriFromResource()
            }
        }
    }

    private fun loadTexture(uri: Uri): Texture? {
        try {
            val inputStream =
                MediaUtils.getInstance().openImageStream(
                    context, null, uri,
                    textureResource.mimeType
                )
            val bitmap = BitmapFactory.decodeStream(inputStream)
            closeQuietly(inputStream)
            return textureHolder.createTexture(uri.toString(), bitmap)
        } catch (e: Exception) {
            return null
        }
    }

    private suspend fun loadUriFromResource() {
        textureResource.resourceId?.let {
            uri = gssResourceRepository.downloadAttachment(
                it,
                textureResource.mimeType,
                false
            )
        }
    }

    fun closeQuietly(closable: Closeable?) {
        try {
            closable?.close()
        } catch (_: IOException) {
        }
    }

    private fun resolveUri() {
        if (uri == null && textureResource.resourceId != null) {
            uri = gssResourceRepository.getUriFromResourceId(textureResource.resourceId)
        }
    }

    override fun createTexture() {
        resolveUri()
        uri?.let {
            // The lookup key is the URI string, the same key loadTexture registers its new texture
            // under, so providers sharing a URI share a texture.
            val cachedTexture = textureHolder.getTextureByKey(it.toString())
            texture = cachedTexture ?: loadTexture(it)
        }
    }

    override fun getTexture(): Texture? {
        return texture
    }

    /**
     * Only this provider's reference is dropped; the texture stays cached in the holder and is not
     * destroyed here.
     */
    override fun release() {
        texture = null
    }
}
