/*
 * Builds a filled rounded rectangle and draws it as one OpenGL ES triangle fan. updatePosition
 * also runs from the constructor. It fills a flat xyz array with a center vertex and four
 * quarter-circle arcs. uploadGeometry then wraps that array and an index list in native-order
 * direct buffers, which render binds and draws.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class DrawableRoundedRectangle(name: String, rect: RectF, roundingSize: Int) :
    Drawable(name) {

    /**
     * Last rectangle built, kept so updatePosition can skip repeat calls; null until the first
     * build.
     */
    private var rect: RectF? = null
    private var roundingSize: Int = 0

    private var vertexBuffer: FloatBuffer? = null
    private var indexBuffer: ShortBuffer? = null
    /**
     * 1 center plus 4 arcs of 90/ANGLE_STEP + 1 = 19 points gives 77 vertices of 3 floats each, so
     * this count must follow ANGLE_STEP.
     */
    private var vertexCount = 77 * 3
    // One index per vertex plus a closing index back to the first outline vertex
    private var indexCount = vertexCount / 3 + 1

    init {
        updatePosition(rect, roundingSize)
    }

    // Note : just pretend all 2D things (like position) can just be put as 3D things,
    //        witht he z value set to 0. This way, all matrix operations (like viewport /
    //        projection) transformations will work.
    private fun uploadGeometry(coordinates: FloatArray) {

        // GL reads native memory, so the buffer is direct and native-ordered; position(0) makes
        // drawing start at the first vertex.
        val vbb = ByteBuffer.allocateDirect(coordinates.size * BYTES_PER_FLOAT)
        vbb.order(ByteOrder.nativeOrder())
        val floatBuffer = vbb.asFloatBuffer()
        floatBuffer.put(coordinates).position(0)
        vertexBuffer = floatBuffer

        val indices = ShortArray(indexCount)
        var i = 0
        while (i < indexCount - 1) {
            indices[i] = i.toShort()
            i += 1
        }
        indices[indexCount - 1] = 1

        // initialize byte buffer for the draw list
        val dlb = ByteBuffer.allocateDirect(indexCount * 2)
        dlb.order(ByteOrder.nativeOrder())
        val shortBuffer = dlb.asShortBuffer()
        shortBuffer.put(indices).position(0)
        indexBuffer = shortBuffer

    }

    override fun render(program: Int) {
        val positionHandle = GLES30.glGetAttribLocation(program, "position")
        GLES30.glVertexAttribPointer(
            positionHandle,
            3,
            GLES30.GL_FLOAT,
            false,
            0,
            vertexBuffer
        )
        GLES30.glEnableVertexAttribArray(positionHandle)
        // Index 0 is the fan's hub, indices 1..76 walk the outline, and the final 1 closes the
        // last triangle.
        GLES30.glDrawElements(
            GLES30.GL_TRIANGLE_FAN,
            indexCount,
            GLES30.GL_UNSIGNED_SHORT,
            indexBuffer
        )
    }

    // Builds a triangle fan: the center vertex followed by the four rounded corners.
    fun updatePosition(position: RectF, roundingSize: Int) {

        if (position == rect && roundingSize == this.roundingSize) return

        // Copied so that later edits to the caller's RectF cannot change the equality check above.
        rect = RectF(position)
        this.roundingSize = roundingSize

        val center = PointF((position.left + position.right) / 2.0f,
            (position.top + position.bottom) / 2.0f)

        val cohords = FloatArray(vertexCount)

        cohords[0] = center.x
        cohords[1] = center.y
        cohords[2] = 0.0f

        // Arc centers are inset by the radius: cent at min x/max y, first at max x/max y, second
        // at max x/min y, third at min x/min y. E.g. left 0, right 100, top 0, bottom 50, radius
        // 10 gives center (50, 25) and cent (10, 40).
        val cent = PointF(center.x - position.width() / 2.0f + roundingSize,
            center.y + position.height() / 2.0f - roundingSize)
        val first = PointF(center.x + position.width() / 2.0f - roundingSize,
            center.y + position.height() / 2.0f - roundingSize)
        val second = PointF(center.x + position.width() / 2.0f - roundingSize,
            center.y - position.height() / 2.0f + roundingSize)
        val third = PointF(center.x - position.width() / 2.0f + roundingSize,
            center.y - position.height() / 2.0f + roundingSize)

        var count = 3
        // Angles decrease, so every arc walks the outline in the same direction; in the example
        // this arc runs from (0, 40) to (10, 50). A radius of 0 puts every arc point on its
        // corner.
        for (angle in 180 downTo 90 step ANGLE_STEP) {
            cohords[count] = (cent.x + roundingSize * cos(angle * PI / 180.0f)).toFloat()
            cohords[count + 1] = (cent.y + roundingSize * sin(angle * PI / 180.0f)).toFloat()
            cohords[count + 2] = 0.0f
            count += 3
        }

        // Same 90 degrees as the last point, but around another center, so the gap between the two
        // arcs becomes a straight edge.
        for (angle in 90 downTo 0 step ANGLE_STEP) {
            cohords[count] = (first.x + roundingSize * cos(angle * PI / 180.0f)).toFloat()
            cohords[count + 1] = (first.y + roundingSize * sin(angle * PI / 180.0f)).toFloat()
            cohords[count + 2] = 0.0f
            count += 3
        }

        for (angle in 360 downTo 270 step ANGLE_STEP) {
            cohords[count] = (second.x + roundingSize * cos(angle * PI / 180.0f)).toFloat()
            cohords[count + 1] = (second.y + roundingSize * sin(angle * PI / 180.0f)).toFloat()
            cohords[count + 2] = 0.0f
            count += 3
        }

        for (angle in 270 downTo 180 step ANGLE_STEP) {
            cohords[count] = (third.x + roundingSize * cos(angle * PI / 180.0f)).toFloat()
            cohords[count + 1] = (third.y + roundingSize * sin(angle * PI / 180.0f)).toFloat()
            cohords[count + 2] = 0.0f
            count += 3
        }

        uploadGeometry(cohords)
    }

    companion object {
        private val CORNER_SEGMENTS = 2
        private val ANGLE_STEP = 5
        private val BYTES_PER_FLOAT = 4
    }

}
