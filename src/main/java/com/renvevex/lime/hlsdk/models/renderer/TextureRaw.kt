/*
 * Wraps a GLES 2D texture whose storage can be larger than the image it holds, so frames of
 * changing size can be uploaded without reallocating each time. Without external mode it generates
 * its own texture name and rounds storage up to powers of two from 64; in external mode it never
 * generates a name and sizes storage to each frame exactly. update reallocates when needed,
 * refills on size changes, uploads the pixels and sets coordinates to the fraction of storage in
 * use. Every method issues GL calls, so a current GL context is needed on the calling thread.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.IntBuffer

class TextureRaw(
    name: String, private var textureWidth: Int, private var textureHeight: Int, private var imageType: Int,
    private var internalFormat: InternalImageFormat, private val useExternalTexture: Boolean = false
) : Texture(name) {

    /**
     * Zero means no texture; in external mode this class never generates a name, so it binds
     * whatever value was assigned here.
     */
    var textureId = 0
    /**
     * Holds the generated name for deletion and stays null in external mode, so destroy then
     * deletes nothing.
     */
    private var idBuffer: IntBuffer? = null
    var isMirrorX = false
        private set
    var isMirrorY = false
        private set

    init {
        setWidth(textureWidth)
        setHeight(textureHeight)
        allocateTexture()
    }

    private fun fillTexture() {
        val channels = getChannelCount()
        val value = getFillValue()
        val fillWidth: Int
        val fillHeight: Int
        if (useExternalTexture) {
            fillWidth = textureWidth
            fillHeight = textureHeight
        } else {
            fillWidth = textureWidth
            fillHeight = textureHeight
        }

        // One byte per channel per texel, so filling 128×128 RGBA storage writes 65536 bytes.
        val byteBuffer = ByteBuffer.allocateDirect(fillWidth * fillHeight * channels)
        val fillBuffer = ByteArray(fillWidth * fillHeight * channels)
        fillBuffer.fill(value)
        byteBuffer.put(fillBuffer)
        byteBuffer.position(0)

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
        GLES30.glTexSubImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            0,
            0,
            fillWidth,
            fillHeight,
            imageType,
            GLES30.GL_UNSIGNED_BYTE,
            byteBuffer
        )
    }

    fun update(
        data: ByteBuffer?,
        width: Int,
        height: Int,
        mirrorX: Boolean = false,
        mirrorY: Boolean = false
    ) {
        // Own storage only grows: at 128×128, a 100×50 frame keeps it, while a 130×50 frame
        // reallocates to 256×64. External storage follows every size change.
        val resize =
            if (useExternalTexture) width != textureWidth || height != textureHeight else width > textureWidth || height > textureHeight
        if (resize) resize(width, height)

        // width and height still hold the previous frame's size here, so a changed size refills
        // the storage before the smaller or differently shaped image is written.
        if (width != this.width || height != this.height) {
            fillTexture()
        }

        setWidth(width)
        setHeight(height)
        this.isMirrorX = mirrorX
        this.isMirrorY = mirrorY

        // Byte alignment lets rows of any width, such as odd-width RGB, upload without row
        // padding.
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1)
        GLES30.glPixelStorei(GLES30.GL_PACK_ALIGNMENT, 1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)


        // Without data only the size and coordinates change, as for a frame buffer's texture.
        if (data != null) GLES30.glTexSubImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            0,
            0,
            width,
            height,
            imageType,
            GLES30.GL_UNSIGNED_BYTE,
            data
        )

        // The coordinates are the fraction of storage in use: 100 of 128 texels gives 0.78125.
        coordinates[0] = 0f
        coordinates[1] = 0f
        coordinates[2] = width / textureWidth.toFloat()
        coordinates[3] = height / textureHeight.toFloat()
    }

    fun resize(width: Int, height: Int) {
        if (useExternalTexture) {
            textureWidth = width
            textureHeight = height
        } else {
            textureWidth = roundUpToPowerOfTwo(width)
            textureHeight = roundUpToPowerOfTwo(height)
        }

        // The old texture is deleted before new storage is allocated, so its contents are lost and
        // replaced by the fill value.
        destroy()
        allocateTexture()
    }

    fun getFillValue(): Byte {
        return when (internalFormat) {
            // Y and RGB storage starts black; every other format starts mid-gray.
            InternalImageFormat.Y, InternalImageFormat.RGB -> FILL_BLACK
            else -> FILL_GRAY
        }
    }

    private fun allocateTexture() {
        if (!useExternalTexture) {
            idBuffer = IntBuffer.allocate(1).apply {
                GLES30.glGenTextures(1, this)
                textureId = this.array()[0]
            }
        }
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
        // Storage is allocated without data, using imageType as both internal and pixel format;
        // fillTexture then writes the fill value over all of it.
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            imageType,
            textureWidth,
            textureHeight,
            0,
            imageType,
            GLES30.GL_UNSIGNED_BYTE,
            null
        )

        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE
        )

        // Fresh storage maps the whole texture; update narrows these coordinates to the used part.
        coordinates[0] = 0f
        coordinates[1] = 0f
        coordinates[2] = 1f
        coordinates[3] = 1f
        fillTexture()
    }


    override fun bind() {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
    }

    /**
     * Doubles from 64 until it reaches at least size: 10 gives 64, 100 gives 128, 129 gives 256,
     * and zero or negative sizes give 64.
     */
    fun roundUpToPowerOfTwo(size: Int): Int {
        var value = MIN_TEXTURE_SIZE
        while (size > value) value *= 2

        return value
    }

    fun getChannelCount(): Int {
        return when (imageType) {
            GLES30.GL_LUMINANCE -> CHANNELS_LUMINANCE
            GLES30.GL_LUMINANCE_ALPHA -> CHANNELS_LUMINANCE_ALPHA
            GLES30.GL_RGB -> CHANNELS_RGB
            GLES30.GL_RGBA -> CHANNELS_RGBA
            else -> CHANNELS_RGB
        }
    }

    override fun destroy() {
        if (textureId != 0) {
            // Deletion happens only for a name this class generated; an external textureId is just
            // reset to zero.
            idBuffer?.let { if (!useExternalTexture) GLES30.glDeleteTextures(1, it) }
        }


        textureId = 0
        idBuffer = null
    }

    companion object {
        const val MIN_TEXTURE_SIZE = 64

        const val CHANNELS_LUMINANCE = 1
        const val CHANNELS_LUMINANCE_ALPHA = 2
        const val CHANNELS_RGB = 3
        const val CHANNELS_RGBA = 4

        const val FILL_BLACK: Byte = 0x00
        const val FILL_GRAY: Byte = 0x7F
    }
}
