/*
 * Draws a local video preview with OpenGL ES 3.0. Call setup first to create the shader and the
 * I420 renderable, then call draw once per frame, which pulls the latest buffers from the ring and
 * renders them on a plane. Call updateViewport when the surface size changes, so the plane
 * position and view matrix follow the new size. Before setup or after tearDown, draw returns
 * without drawing.
 */
package com.renvevex.lime.hlsdk.views.local_preview

import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES30
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane
import com.renvevex.lime.hlsdk.models.renderer.RenderableI420
import com.renvevex.lime.hlsdk.models.renderer.Shader
import com.renvevex.lime.hlsdk.models.renderer.ShaderManager
import com.renvevex.lime.hlsdk.models.renderer.ShaderRole
import timber.log.Timber

/**
 * This class is NOT ThreadSafe
 */
class PreviewRenderer {

    private var shader: Shader? = null
    private var shaderManager = ShaderManager()

    //region Renderable
    private var videoRenderable : RenderableI420? = null

    /**
     * Does nothing until setup has created the renderable.
     */
    fun readFrames() {
        videoRenderable?.let {
            BufferManager.readFromRing(it)
        }
    }
    //endregion

    //region Drawable
    private val vertexShaderResource = R.raw.single_i420_sharing_vert
    private val fragmentShaderResource = R.raw.single_i420_sharing_frag
    /**
     * Top is 1 and bottom is 0, so height() is -1 and the first updateViewport never matches. For
     * example, a 1080x1920 viewport fails the check and gets applied.
     */
    private var sharedOutputRect = RectF(0f, 1f, 1f, 0f)
    private val planeDrawable = DrawablePlane("preview_plane", sharedOutputRect)

    /**
     * The renderable must stay enabled while the plane renders. It is disabled afterwards so its
     * bindings do not leak into later draws.
     */
    fun renderFrame(viewport: Rect, shader: Shader, renderable: RenderableI420) {
        // Only the size is used, and the origin is always (0, 0).
        GLES30.glViewport(0, 0, viewport.width(), viewport.height())
        shaderManager.activateShader(shader)
        renderable.enable(shader, 0, sharedOutputRect, false)
        planeDrawable.render(shader.program())
        renderable.disable(shader)
    }
    //endregion

    //region OpenGlRenderer: onDrawFrame, onSurfaceCreated, onSurfaceChanged
    fun setup() {
        Timber.d("setup")
        shaderManager.setup()
        shader = shaderManager.createShader("preview_share_shader", vertexShaderResource, fragmentShaderResource)
        // The renderable is mirrored horizontally and uses effect 0.
        videoRenderable = RenderableI420(ShaderRole.SHARING, 256, 256, true).apply {
            this.updateMirrorX(true)
            this.updateMirrorY(false)
            this.updateVideoEffect(0)
        }
    }

    fun tearDown() {
        Timber.d("tearDown")
        shaderManager.tearDown()
        shader = null
        videoRenderable = null
    }

    fun updateViewport(viewport: Rect){
        // True when the sizes already match, so nothing needs updating. After a 1080x1920 update,
        // another 1080x1920 call skips the work.
        val viewportUpdated = sharedOutputRect.width() == viewport.width().toFloat() && sharedOutputRect.height() == viewport.height().toFloat()
        if (!viewportUpdated) {
            val viewportRectF = RectF(viewport)
            planeDrawable.updatePosition(viewportRectF)
            shaderManager.updateViewMatrix(viewport)
            sharedOutputRect = viewportRectF
        }
    }

    fun draw(viewport: Rect) {
        // Copies the fields into locals so the checks and the calls see the same objects. If
        // either is null, setup has not run, so nothing is drawn.
        val shader = this.shader ?: return
        val renderable = this.videoRenderable ?: return

        //READ video buffer
        readFrames()

        //Render video frame on the screen at full rectangle of shared view
        renderFrame(viewport, shader, renderable)
    }

    //endregion

}
