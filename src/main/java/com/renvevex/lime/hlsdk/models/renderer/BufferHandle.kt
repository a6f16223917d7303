package com.renvevex.lime.hlsdk.models.renderer

import java.nio.ByteBuffer

/**
 * A locked view on one buffer of a ring. release() gives the lock back; inUse turns true once it
 * has.
 */
abstract class BufferHandle internal constructor(
    internal val ring: BufferRing,
    val buffer: Buffer
) {
    var inUse = false

    val bufferData: ByteBuffer
        get() = buffer.data

    abstract fun release()
}
