package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils
import java.nio.IntBuffer

/**
 * The upload happens in the constructor, so instances must be created on a thread with a current
 * GL context.
 */
class TextureFile internal constructor(name: String?, private val bitmap: Bitmap) : Texture(name) {
    //region properties
    /** The ID of he of the texture allocated by opengl */
    private var textureId = -1

    /** An int buffer to be referenced by opengl */
    private var idBuffer: IntBuffer? = null
    //endregion


    init {
        // Set the image size
        setWidth(bitmap.width)
        setHeight(bitmap.height)

        // The bitmap is recycled inside this call, so it is unusable once construction finishes.
        uploadTexture()
    }


    fun uploadTexture() {
        val buffer = IntBuffer.allocate(1)
        // Create the texture.
        GLES30.glGenTextures(1, buffer)
        // IntBuffer.allocate is heap-backed, so array() is available here.
        textureId = buffer.array()[0]
        idBuffer = buffer

        // Bind the texture to a name.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
        // NEAREST filtering needs no mipmaps, so a single level 0 image is a complete texture.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)

        // Upload bitmap to the newly created texture.
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)

        coordinates[INDEX_X_START] = 0f
        coordinates[INDEX_Y_START] = 0f
        coordinates[INDEX_X_END] = 1f
        coordinates[INDEX_Y_END] = 1f

        // After recycling, the bitmap cannot be uploaded again, so uploadTexture must run only
        // once per instance.
        bitmap.recycle()
    }


    override fun bind() {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
    }


    /**
     * Destroys the texture from the opengl memory.
     */
    override fun destroy() {
        if (textureId != 0 && idBuffer != null) {
            GLES30.glDeleteTextures(1, idBuffer!!)
        }

        // Resetting both fields turns a second destroy into a no-op.
        textureId = 0
        idBuffer = null
    }
}
