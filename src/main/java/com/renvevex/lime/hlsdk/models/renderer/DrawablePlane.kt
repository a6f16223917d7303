package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * A flat plane drawable object.
 */
class DrawablePlane(name: String, rect: RectF) : Drawable(name) {
    /* Defines some geometry for use in rendering */
    private var topLeft: PointF
    var topRight: PointF
        private set
    var bottomLeft: PointF
        private set
    private var bottomRight: PointF

    /* Buffers that define the object */
    private var vertexBuffer: FloatBuffer
    private var indexBuffer: ShortBuffer
    init {
        // The top corners take rect.bottom, so the rect is read with y growing upward.
        topLeft = PointF(rect.left, rect.bottom)
        topRight = PointF(rect.right, rect.bottom)
        bottomRight = PointF(rect.right, rect.top)
        bottomLeft = PointF(rect.left, rect.top)

        // Make the array of vertices to make our square
        val quadCoords = floatArrayOf(
            topLeft.x, topLeft.y,
            bottomLeft.x, bottomLeft.y,
            bottomRight.x, bottomRight.y,
            topRight.x, topRight.y
        )

        // Allocate memory in a usable region and flip the data to it
        val byteBuffer = ByteBuffer.allocateDirect(quadCoords.size * java.lang.Float.SIZE / 8)
        // GL reads vertices straight from this memory, so it must be direct and in native byte
        // order.
        byteBuffer.order(ByteOrder.nativeOrder())
        val floatBuffer: FloatBuffer = byteBuffer.asFloatBuffer()
        floatBuffer.put(quadCoords)
        // Rewound so that GL reads from the first coordinate.
        floatBuffer.position(0)
        vertexBuffer = floatBuffer

        // Make the array of draw order
        val drawOrder: ShortArray = INDEX_ORDER
        // This time, allocate half of the memory used by the float arrays (2 bytes per short)
        val indexBuffer = ByteBuffer.allocateDirect(drawOrder.size * 2)
        // Six shorts at two bytes each take 12 bytes.
        indexBuffer.order(ByteOrder.nativeOrder())
        val drawListBuffer: ShortBuffer = indexBuffer.asShortBuffer()
        drawListBuffer.put(drawOrder)
        drawListBuffer.position(0)
        this.indexBuffer = drawListBuffer
    }

    /**
     * Updates the corner positions for this quad. Use this to generate an (optionally rotated) transparent plane
     * or to render an image buffer onto a quad with a different size or position.
     *
     * @param topLeft    The top left corner
     * @param topRight   The top right corner
     * @param bottomRight The bottom right corner
     * @param bottomLeft The bottom left corner
     */
    public fun updateCorners(topLeft: PointF, topRight: PointF, bottomRight: PointF, bottomLeft: PointF) {
        // nothing to rebuild if the corners are unchanged
        if (topLeft == this.topLeft && topRight == this.topRight && bottomRight == this.bottomRight && bottomLeft == this.bottomLeft) {
            // PointF equality compares coordinates, so identical corners skip the reallocation.
            return
        }
        this.topLeft = topLeft
        this.topRight = topRight
        this.bottomLeft = bottomLeft
        this.bottomRight = bottomRight
        // Same layout as in init: 4 vertices of 2 floats each, 32 bytes in all.
        val quadCoords = floatArrayOf(
            topLeft.x, topLeft.y,
            bottomLeft.x, bottomLeft.y,
            bottomRight.x, bottomRight.y,
            topRight.x, topRight.y
        )

        // Allocate memory in a usable region and flip the data to it
        val byteBuffer = ByteBuffer.allocateDirect(quadCoords.size * Float.SIZE_BYTES)
        byteBuffer.order(ByteOrder.nativeOrder())
        val floatBuffer = byteBuffer.asFloatBuffer()
        floatBuffer.put(quadCoords)
        floatBuffer.position(0)
        vertexBuffer = floatBuffer
    }

    /**
     * Updates the corner positions for this quad. Use this to generate an (optionally rotated) transparent plane
     * or to render an image buffer onto a quad with a different size or position.
     *
     * @param rect The new corners
     */
    public fun updatePosition(rect: RectF) {
        updateCorners(
            PointF(rect.left, rect.bottom),
            PointF(rect.right, rect.bottom),
            PointF(rect.right, rect.top),
            PointF(rect.left, rect.top)
        )
    }

    /**
     * The program must declare a "position" attribute. The attribute array is enabled only for
     * this draw and is disabled right after it.
     */
    override fun render(program: Int) {
        // Add the vertices of our square to the renderer
        val vertexAttribHandle = GLES30.glGetAttribLocation(program, "position")
        // A stride of 0 means the coordinate pairs are tightly packed.
        GLES30.glVertexAttribPointer(
            vertexAttribHandle, COORDS_PER_VERTEX,
            GLES30.GL_FLOAT, false,
            0, vertexBuffer
        )
        GLES30.glEnableVertexAttribArray(vertexAttribHandle)
        // Render using the order specified by the index buffer
        GLES30.glDrawElements(
            GLES30.GL_TRIANGLES,
            INDICES_PER_QUAD,
            GLES30.GL_UNSIGNED_SHORT,
            indexBuffer
        )
        // Disable the vertex handle
        GLES30.glDisableVertexAttribArray(vertexAttribHandle)
    }

    /**
     * Vertices are stored as 0 to 3 in the order top-left, bottom-left, bottom-right, top-right.
     * The two triangles are therefore top-left, bottom-left, bottom-right and top-left,
     * bottom-right, top-right.
     */
    companion object {
        public const val COORDS_PER_VERTEX: Int = 2
        public const val VERTICES_PER_QUAD = 4
        public const val INDICES_PER_QUAD = 6

        // The draw order for our squares in face buffer indices
        private val INDEX_ORDER = shortArrayOf(
            0, 1, 2,
            0, 2, 3
        )
    }
}
