package com.renvevex.lime.hlsdk.models.renderer

import java.nio.ByteBuffer

/**
 * Frame conversions for the buffer rings: NV21/NV12/I420 input to upright I420, black frames, and
 * handing a read buffer to its renderable.
 */
object BufferHelper {
    private const val BLACK_Y: Byte = 16
    private const val BLACK_UV: Byte = -128

    /**
     * An I420 frame of video-range black: Y at 16, U and V at 128.
     */
    fun getYuvBlackByteArray(width: Int, height: Int): ByteArray {
        val ySize = width * height
        val data = ByteArray(Buffer.byteCount(width, height, Buffer.ImageEnum.I420))
        data.fill(BLACK_Y, 0, ySize)
        data.fill(BLACK_UV, ySize, data.size)
        return data
    }

    /**
     * Uploads the frame to the renderable, which then counts as up to date with it, and releases
     * the read lock.
     */
    fun updateRenderable(renderable: Renderable, handle: BufferHandle?) {
        if (handle == null) return
        try {
            renderable.updateWithHandle(handle)
            renderable.timeStamp = handle.buffer.timeStamp
        } finally {
            handle.release()
        }
    }

    /**
     * Writes the source frame (info's size and type) into target as I420, turned clockwise by
     * info.rotation degrees. A quarter turn swaps width and height.
     */
    internal fun rotateBuffer(source: ByteBuffer, target: ByteBuffer, info: BufferManager.BufferImageInfo) {
        val width = info.width
        val height = info.height
        val rotation = ((info.rotation % 360) + 360) % 360
        val swap = rotation == 90 || rotation == 270
        val outWidth = if (swap) height else width
        val outHeight = if (swap) width else height
        val chromaWidth = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        val outChromaWidth = (outWidth + 1) / 2
        val outChromaSize = outChromaWidth * ((outHeight + 1) / 2)
        val ySize = width * height
        val outYSize = outWidth * outHeight

        for (y in 0 until height) {
            for (x in 0 until width) {
                val value = source.get(y * width + x)
                target.put(rotatedIndex(x, y, width, height, rotation, outWidth), value)
            }
        }

        for (y in 0 until chromaHeight) {
            for (x in 0 until chromaWidth) {
                val u: Byte
                val v: Byte
                when (info.inputImageType) {
                    Buffer.ImageEnum.NV21 -> {
                        val i = ySize + 2 * (y * chromaWidth + x)
                        v = source.get(i)
                        u = source.get(i + 1)
                    }
                    Buffer.ImageEnum.NV12 -> {
                        val i = ySize + 2 * (y * chromaWidth + x)
                        u = source.get(i)
                        v = source.get(i + 1)
                    }
                    else -> {
                        val i = y * chromaWidth + x
                        u = source.get(ySize + i)
                        v = source.get(ySize + chromaWidth * chromaHeight + i)
                    }
                }
                val o = rotatedIndex(x, y, chromaWidth, chromaHeight, rotation, outChromaWidth)
                target.put(outYSize + o, u)
                target.put(outYSize + outChromaSize + o, v)
            }
        }
    }

    private fun rotatedIndex(x: Int, y: Int, width: Int, height: Int, rotation: Int, outWidth: Int): Int =
        when (rotation) {
            90 -> x * outWidth + (height - 1 - y)
            180 -> (height - 1 - y) * outWidth + (width - 1 - x)
            270 -> (width - 1 - x) * outWidth + y
            else -> y * outWidth + x
        }
}
