package com.renvevex.lime.hlsdk.models.renderer

import android.opengl.GLES30
import android.util.Size
import timber.log.Timber
import java.nio.ByteBuffer
import java.util.Arrays

class FrameBufferHolderImpl : FrameBufferHolder {

    private var framebufferCreated = false

    private val framebufferIds = IntArray(1)
    private val renderbufferIds = IntArray(1)

    private val textureIds = IntArray(1)

    override fun getTextureId(): Int {
        return textureIds[0]
    }

    private var textureSize = Size(0, 0)

    private var requestedSize = Size(0, 0)

    private var dirty = true

    override fun getTextureSize(): Size {
        return textureSize
    }

    /**
     * Texture storage created with null data has undefined contents, so it is overwritten with
     * zeros (transparent black). E.g. 2048×1152 needs 9,437,184 bytes.
     */
    private fun clearTexture() {

        // Fills the texture with full transparent black
        var buffer = ByteBuffer.allocateDirect(textureSize.width * textureSize.height * BYTES_PER_PIXEL)
        var arr = ByteArray(textureSize.width * textureSize.height * BYTES_PER_PIXEL)
        Arrays.fill(arr, FILL_VALUE)
        buffer.put(arr)
        buffer.position(0)

        // glTexSubImage2D writes into existing storage, so this must run after createFramebuffer
        // has allocated it.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIds[0])
        GLES30.glTexSubImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            0,
            0,
            textureSize.width,
            textureSize.height,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            buffer
        )

    }

    /**
     * Scales so the longer side is exactly MAX_SIZE, keeping the aspect ratio; smaller inputs are
     * scaled up. 1920×1080 gives 2048×1152 and 1080×1920 gives 1152×2048. A square takes the else
     * branch, giving 2048×2048.
     */
    private fun fitToMaxSize(width: Int, height: Int) : Size {

        val ratio = width.toFloat() / height.toFloat()

        // A zero height makes the float ratio infinite, giving 2048×0.
        return if (ratio > 1) {
            val widthNew = MAX_SIZE
            val heightNew = (widthNew / ratio).toInt()
            Size(widthNew, heightNew)
        } else {
            val heightNew = MAX_SIZE
            val widthNew = (heightNew * ratio).toInt()
            Size(widthNew, heightNew)
        }
    }

    private fun setupFrameBuffer(width: Int, height: Int) {
        // Old objects are deleted first so a resize does not keep the previous texture and
        // framebuffer alive.
        if (framebufferCreated) {
            // make sure that the framebuffer will be recreated
            deleteBuffers()
        }
        textureSize = Size(width, height)
        createFramebuffer(textureSize.width, textureSize.height)

        // To be sure that the texture is cleaned the first time we created it
        clearTexture()
        // The viewport matches the texture size, not the screen.
        GLES30.glViewport(0, 0, textureSize.width, textureSize.height)
        // Further updateFrameBuffer calls skip rebuilding until the size changes or resetTexture
        // is called.
        dirty = false
    }

    private fun createFramebuffer(width: Int, height: Int) {
        // generate the frame buffer and bind it to gl context
        GLES30.glGenFramebuffers(1, framebufferIds, 0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebufferIds[0])

        // generate the texture that will be rendered into
        GLES30.glGenTextures(1, textureIds, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureIds[0])
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            GLES30.GL_RGBA8,
            width,
            height,
            0,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            null
        )
        // use linear interpolation when scaling
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR
        )
        // bind the texture as the color attachment to the framebuffer
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_TEXTURE_2D, textureIds[0], 0
        )

        // generate the render buffer
        GLES30.glGenRenderbuffers(1, renderbufferIds, 0)
        // Depth storage is the same size as the texture, so depth testing works while drawing into
        // it.
        GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, renderbufferIds[0])

        // set the storage of the render buffer
        GLES30.glRenderbufferStorage(
            GLES30.GL_RENDERBUFFER,
            GLES30.GL_DEPTH_COMPONENT24,
            width,
            height
        )

        // attach the render buffer to depth attachment
        GLES30.glFramebufferRenderbuffer(
            GLES30.GL_FRAMEBUFFER,
            GLES30.GL_DEPTH_ATTACHMENT,
            GLES30.GL_RENDERBUFFER,
            renderbufferIds[0]
        )

        // check that the framebuffer is created successfully
        val status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
        // set the bound framebuffer to default one
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        // Framebuffer 0 is already bound again here; framebufferCreated becomes true only for a
        // complete framebuffer.
        if (status != GLES30.GL_FRAMEBUFFER_COMPLETE) return

        framebufferCreated = true
        Timber.d("Framebuffer created : %d x %d", width, height)

    }

    override fun deleteBuffers() {
        // delete the render buffer
        GLES30.glDeleteRenderbuffers(1, renderbufferIds, 0)
        GLES30.glDeleteRenderbuffers(1, textureIds, 0)
        // delete the frame buffer
        GLES30.glDeleteFramebuffers(1, framebufferIds, 0)
        // delete the texture
        GLES30.glDeleteTextures(1, textureIds, 0)
        framebufferCreated = false
    }

    /**
     * Leaves this framebuffer bound. Clears to opaque black (alpha 1), unlike the transparent fill
     * in clearTexture.
     */
    override fun enableFrameBuffer() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebufferIds[0])
        GLES30.glViewport(0, 0, textureSize.width, textureSize.height)
        GLES30.glClearColor(0F, 0F, 0F, 1F)
        GLES30.glClearDepthf(1f)
        GLES30.glClear(GLES30.GL_DEPTH_BUFFER_BIT or GLES30.GL_COLOR_BUFFER_BIT)
    }

    /**
     * Only marks dirty; the rebuild happens on the next updateFrameBuffer call, which needs the GL
     * context current.
     */
    override fun resetTexture() {
        dirty = true
    }

    /**
     * Returns true when the texture and framebuffer were recreated, so the texture id and size may
     * have changed. requestedSize keeps the caller's size, not the fitted one, so repeating the
     * same input does not rebuild.
     */
    override fun updateFrameBuffer(width: Int, height: Int): Boolean {

        // FIXME : in theory, if the dirty flag is not set are we sure the width and height of
        //         current drawable is correct...
        if (dirty || width != requestedSize.width || height != requestedSize.height) {
            // set up frame buffer to match aspect ratio of input video
            requestedSize = Size(width, height)

            // Limit the framebuffer to MAX_SIZE on its longer side
            val sz = fitToMaxSize(width, height)

            setupFrameBuffer(sz.width, sz.height)
            return true
        }
        return false
    }

    companion object {
        private const val MAX_SIZE = 2048
        private const val BYTES_PER_PIXEL = 4
        private const val FILL_VALUE = 0x00.toByte()
    }

}
