package com.renvevex.lime.hlsdk.models.renderer

class ReadBuffer internal constructor(
    ring: BufferRing, buffer: Buffer
) : BufferHandle(ring, buffer) {

    /**
     * Releases the read lock taken on construction; only the first call unlocks.
     */
    override fun release() {
        if (!inUse) {
            buffer.unlockRead()
            inUse = true
        }
    }

    /**
     * Each instance holds the read lock from construction until release().
     */
    init {
        buffer.lockRead()
    }
}
