package com.renvevex.lime.hlsdk.models.renderer

/**
 * Maintains a ring of image buffers. You write each frame to the next available buffer, then after
 * all writes are complete you set the current buffer to the most recent one.
 */
class BufferRing(
    private val bufferCount: Int,
    public val name: String
) {

    private val buffers: Array<Buffer>
    private var currentIndex = -1
    init {
        this.buffers = Array(bufferCount) { Buffer(it) }
    }

    // you must use the returned value
    @Synchronized
    fun getReadBuffer(time: Long): BufferHandle? {
        // Returns null while nothing is current, or when the current frame is not newer than the
        // reader's time.
        if (currentIndex == -1 || (time - buffers[currentIndex].timeStamp) >= 0) {
            return null
        }
        return ReadBuffer(this, buffers[currentIndex])
    }

    // you need to use the returned value
    @Synchronized
    fun getWriteBuffer(): BufferHandle? {
        // The search starts after the current slot and wraps around. With 3 slots and current 1,
        // it tries slot 2 and then slot 0.
        val max = if (currentIndex < 0) 0 else currentIndex + 1
        for (i in max until bufferCount + max) {
            if (!buffers[i % bufferCount].locked() && i % bufferCount != currentIndex) {
                return WriteBuffer(this, buffers[i % bufferCount])
            }
        }
        return null
    }

    @Synchronized
    fun setCurrent(id: Int) {
        currentIndex = id
    }
}
