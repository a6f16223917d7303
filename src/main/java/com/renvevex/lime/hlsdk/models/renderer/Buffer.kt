package com.renvevex.lime.hlsdk.models.renderer

import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData
import java.nio.ByteBuffer

/**
 * One frame slot of a BufferRing. Readers and the writer take the locks through ReadBuffer and
 * WriteBuffer; the ring skips a locked slot when it looks for one to write.
 */
class Buffer(val id: Int) {

    enum class ImageEnum {
        I420, ARGB, NV21, BGRA, ABGR, NV12
    }

    var width = 0
        private set
    var height = 0
        private set
    var rotation = 0
        private set
    var imageType = ImageEnum.I420
        private set
    var timeStamp: Long = -1
        private set
    var mirrorX = false
    var mirrorY = false
    var arMetaData: ARMetaData? = null

    var data: ByteBuffer = ByteBuffer.allocateDirect(0)
        private set

    private var readers = 0
    private var writing = false

    /**
     * Sizes the data for a frame of this type and stamps the buffer as newer than any frame
     * written before.
     */
    fun setDimensions(width: Int, height: Int, rotation: Int, imageType: ImageEnum) {
        this.width = width
        this.height = height
        this.rotation = rotation
        this.imageType = imageType
        val size = byteCount(width, height, imageType)
        if (data.capacity() < size) {
            data = ByteBuffer.allocateDirect(size)
        }
        data.clear()
        data.limit(size)
        timeStamp = nextTimeStamp()
    }

    @Synchronized
    fun lockRead() {
        readers++
    }

    @Synchronized
    fun unlockRead() {
        if (readers > 0) readers--
    }

    @Synchronized
    fun lockWrite() {
        writing = true
    }

    @Synchronized
    fun unlockWrite() {
        writing = false
    }

    @Synchronized
    fun locked(): Boolean = writing || readers > 0

    companion object {
        private var lastTimeStamp = 0L

        @Synchronized
        private fun nextTimeStamp(): Long {
            lastTimeStamp = maxOf(lastTimeStamp + 1, System.nanoTime())
            return lastTimeStamp
        }

        fun byteCount(width: Int, height: Int, imageType: ImageEnum): Int = when (imageType) {
            ImageEnum.ARGB, ImageEnum.BGRA, ImageEnum.ABGR -> width * height * 4
            else -> width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)
        }
    }
}
