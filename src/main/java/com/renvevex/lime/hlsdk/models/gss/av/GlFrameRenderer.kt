/*
 * Renders video frames handed in from another thread onto a GLSurfaceView, converting them with a
 * YUV-to-RGB shader. queueFrame keeps only the newest frame under frameLock. onDrawFrame, on the
 * GL thread, takes that frame, copies its three planes into three luminance textures, frees it and
 * draws a scaled quad. Display settings are volatile flags read at draw time. onSurfaceCreated
 * builds the program and textures, and onSurfaceChanged supplies the view size that fit and fill
 * scaling use.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import com.opentok.android.BaseVideoRenderer
import com.renvevex.libballyhooj.gss.models.StateParticipant
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import timber.log.Timber

/**
 * Draws the latest queued I420 frame on a GL surface, fitted or filled into the view and mirrored
 * as set. Black is drawn while video is hidden or the camera is off.
 */
class GlFrameRenderer : GLSurfaceView.Renderer {
    /** Set once a frame has been drawn. */
    @JvmField
    @Volatile
    var isReady = false

    /**
     * While this is false, frames are still uploaded and freed but only black is drawn.
     */
    @Volatile
    var videoVisible = true
        private set

    @Volatile
    private var cameraOn = true
    @Volatile
    private var fitMode = true
    @Volatile
    private var mirrorX = false
    @Volatile
    private var mirrorY = true
    /**
     * Forces the next upload to reallocate texture storage; upload sets it back to false.
     */
    @Volatile
    private var propertiesChanged = false

    /**
     * Guards pendingFrame between the thread that queues frames and the GL thread that draws them.
     */
    private val frameLock = Any()
    private var pendingFrame: BaseVideoRenderer.Frame? = null

    private var program = 0
    private val textures = IntArray(3)
    /**
     * A width of 0 means nothing has been uploaded since the surface was created, and onDrawFrame
     * then skips drawing.
     */
    private var textureWidth = 0
    private var textureHeight = 0
    private var viewWidth = 1
    private var viewHeight = 1
    /**
     * Holds 4 vertices of 4 floats at 4 bytes each, which is 64 bytes. It is direct and
     * native-ordered so glVertexAttribPointer can read it.
     */
    private val vertices: FloatBuffer = ByteBuffer.allocateDirect(4 * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    fun queueFrame(frame: BaseVideoRenderer.Frame) {
        synchronized(frameLock) {
            // A frame that has not been drawn yet is destroyed and replaced, so a slow GL thread
            // drops frames instead of building a backlog. The renderer owns every frame it is
            // given.
            pendingFrame?.destroy()
            pendingFrame = frame
        }
    }

    fun showVideo(visible: Boolean) {
        videoVisible = visible
    }

    fun setCameraOn(on: Boolean) {
        cameraOn = on
    }

    fun setFitMode(fit: Boolean) {
        fitMode = fit
    }

    fun setMirrorX(mirror: Boolean) {
        mirrorX = mirror
    }

    fun setMirrorY(mirror: Boolean) {
        mirrorY = mirror
    }

    /** A size change makes the next frame reallocate the textures. */
    fun setPropertiesChanged(changed: Boolean) {
        propertiesChanged = changed
    }

    /** The local participant's own picture is drawn upright and unmirrored. */
    fun setLocalParticipant(participant: StateParticipant?) {
        mirrorY = true
        mirrorX = false
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        program = buildProgram()
        // Texture i holds plane i (Y, U, V). Edge clamping keeps linear filtering from sampling
        // the opposite border.
        GLES20.glGenTextures(3, textures, 0)
        for (texture in textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
        // A new surface comes with a new context whose textures have no storage yet. Zeroing the
        // size forces glTexImage2D on the next upload and suppresses drawing until then.
        textureWidth = 0
        textureHeight = 0
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // Clamped to 1 so that viewAspect in draw never divides by zero.
        viewWidth = maxOf(width, 1)
        viewHeight = maxOf(height, 1)
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        // Clearing first means every early return below still leaves a black frame.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val frame = synchronized(frameLock) {
            // Taking the frame and emptying the slot under the lock hands it to this thread, so
            // queueFrame can no longer destroy it mid-upload.
            pendingFrame.also { pendingFrame = null }
        }
        // When no new frame has arrived, the textures from the last one are drawn again.
        if (frame != null) {
            upload(frame)
            frame.destroy()
        }
        if (!videoVisible || !cameraOn || textureWidth == 0) {
            return
        }
        draw()
        isReady = true
    }

    private fun upload(frame: BaseVideoRenderer.Frame) {
        // A frame without a buffer keeps the previous textures; onDrawFrame still destroys it.
        val data = frame.buffer ?: return
        val width = frame.width
        val height = frame.height
        // Rounding up covers odd sizes: a 641×481 frame has 321×241 chroma planes.
        val chromaWidth = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        // glTexImage2D allocates new storage, while glTexSubImage2D only overwrites storage of the
        // same size, so any size change has to take the first path.
        val realloc = propertiesChanged || width != textureWidth || height != textureHeight
        // The duplicate has its own position and limit, so seeking through the planes leaves the
        // frame's buffer untouched.
        val source = data.duplicate()
        // The planes follow I420 order. For 640×480, Y starts at 0, U (320×240) at 307200 and V at
        // 384000.
        val planes = arrayOf(
            Triple(0, width, height),
            Triple(width * height, chromaWidth, chromaHeight),
            Triple(width * height + chromaWidth * chromaHeight, chromaWidth, chromaHeight)
        )
        // Chroma rows such as 321 bytes are not multiples of 4, so the default alignment of 4
        // would skew every row.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        for ((i, plane) in planes.withIndex()) {
            val (offset, w, h) = plane
            // clear restores the position and full limit before seeking to the next plane's
            // offset.
            source.clear()
            source.position(offset)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i])
            if (realloc) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, source)
            } else {
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, source)
            }
        }
        textureWidth = width
        textureHeight = height
        propertiesChanged = false
    }

    /** Fit scales the picture down to show all of it; fill scales it up to cover the view. */
    private fun draw() {
        val frameAspect = textureWidth.toFloat() / textureHeight
        val viewAspect = viewWidth.toFloat() / viewHeight
        var sx = 1f
        var sy = 1f
        // With fit on, a 16:9 frame in a 9:16 view is wider, so sy = 0.5625/1.778 ≈ 0.32
        // letterboxes it. With fill, the same frame takes the else branch, where sx ≈ 3.16 crops
        // its sides.
        if (fitMode == frameAspect > viewAspect) {
            sy = viewAspect / frameAspect
        } else {
            sx = frameAspect / viewAspect
        }
        // When mirrorX is set, the left edge samples s = 1, which flips the picture horizontally.
        // When mirrorY is set, the frame's first row (t = 0) lands at the top of the quad.
        val left = if (mirrorX) 1f else 0f
        val right = 1f - left
        val top = if (mirrorY) 0f else 1f
        val bottom = 1f - top
        vertices.clear()
        // Each vertex is x, y, s, t. The order bottom-left, bottom-right, top-left, top-right
        // makes a two-triangle strip.
        vertices.put(floatArrayOf(
            -sx, -sy, left, bottom,
            sx, -sy, right, bottom,
            -sx, sy, left, top,
            sx, sy, right, top
        ))
        GLES20.glUseProgram(program)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        vertices.position(0)
        // The stride of 16 bytes spans one vertex. Texture coordinates start at float 2, which is
        // why the buffer position is moved to 2 before the second pointer is set.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(position)
        vertices.position(2)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices)
        GLES20.glEnableVertexAttribArray(texCoord)
        // Sampler i is bound to texture unit i, matching the units upload wrote each plane into.
        for ((i, name) in arrayOf("yTex", "uTex", "vTex").withIndex()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i])
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), i)
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
    }

    private fun buildProgram(): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // Link and compile failures are only logged; the id is returned either way.
        if (status[0] == 0) {
            Timber.e("frame program link failed: %s", GLES20.glGetProgramInfoLog(program))
        }
        return program
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            Timber.e("frame shader compile failed: %s", GLES20.glGetShaderInfoLog(shader))
        }
        return shader
    }

    companion object {
        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec2 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = aTexCoord;
            }
        """

        /**
         * Y is offset by 0.0625 and scaled by 1.1643 to stretch video-range luma to full range. U
         * and V are centred on 0.5, and the three are then mixed linearly into RGB.
         */
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            varying vec2 vTexCoord;
            uniform sampler2D yTex;
            uniform sampler2D uTex;
            uniform sampler2D vTex;
            void main() {
                float y = 1.1643 * (texture2D(yTex, vTexCoord).r - 0.0625);
                float u = texture2D(uTex, vTexCoord).r - 0.5;
                float v = texture2D(vTex, vTexCoord).r - 0.5;
                gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u, 1.0);
            }
        """
    }
}
