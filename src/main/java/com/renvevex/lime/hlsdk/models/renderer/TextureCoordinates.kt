package com.renvevex.lime.hlsdk.models.renderer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Produces direct, native-order buffers so GL can read the coordinates straight from native
 * memory.
 */
object TextureCoordinates {
    //region static properties
    private const val BUFFER_SIZE_BYTES = (Float.SIZE_BYTES * 8)
    //endregion

    /** Creates a new `FloatBuffer` used by a texture coordinates buffer in order to render a
     * rectangle to cover the entire screen.
     */
    fun newInstance(): FloatBuffer {
        // The four corners as (s,t) pairs: (0,1), (0,0), (1,0), (1,1).
        return newInstance(floatArrayOf(0f, 1f, 0f, 0f, 1f, 0f, 1f, 1f))!!
    }

    fun newInstance(textureCoordinatesData: FloatArray?): FloatBuffer? {
        if (textureCoordinatesData == null) return null

        // 8 floats at 4 bytes each make 32 bytes. More than 8 values makes put throw
        // BufferOverflowException, and fewer leave the remaining floats at 0.
        val bBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE_BYTES)
        bBuffer.order(ByteOrder.nativeOrder())
        val fBuffer = bBuffer.asFloatBuffer()
        fBuffer.put(textureCoordinatesData)
        // Rewinds so GL reads from the first float.
        fBuffer.position(0)
        return fBuffer
    }
}
