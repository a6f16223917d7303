/*
 * Locks its ring buffer for writing on creation; the first release unlocks it and makes it the
 * ring's current buffer.
 */
package com.renvevex.lime.hlsdk.models.renderer

class WriteBuffer internal constructor(ring: BufferRing, buffer: Buffer) : BufferHandle(ring, buffer) {
    init {
        buffer.lockWrite()
    }

    override fun release() {
        if (inUse) return
        buffer.unlockWrite()
        ring.setCurrent(buffer.id)
        inUse = true
    }
}
