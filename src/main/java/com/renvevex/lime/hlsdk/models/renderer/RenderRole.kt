/*
 * Base for render roles over an array of renderables, with null-safe lookups by index or shader
 * role. The default render refreshes the shader manager's view matrix and sets a viewport from the
 * screen rectangle's size.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import android.opengl.GLES30

abstract class RenderRole(var renderables: Array<Renderable>) {

    fun getImageTypeAt(position: Int) : Buffer.ImageEnum? =
        renderables.getOrNull(position)?.getInputImageType()

    /**
     * Returns the first renderable with that role, or null.
     */
    fun findRenderableByRole(role: ShaderRole) =
        renderables.find {
            it.shaderRole == role
        }
    fun getRenderableAt(position: Int) =
        renderables.getOrNull(position)

    abstract fun setup()
    abstract fun reset(renderables: Array<Renderable>)
    open fun tearDown() {}

    open fun render(screenRect: Rect) {
        RenderModel.shaderManager?.updateViewMatrix(screenRect)
        GLES30.glViewport(0, 0, screenRect.width(), screenRect.height())
    }

    open fun update() {}
}
