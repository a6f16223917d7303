/*
 * Declares composition of a renderable with telestration into a screen rectangle. This includes
 * setup and teardown, enabling or disabling the composition texture on a shader, and access to the
 * screen texture.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import android.graphics.RectF

interface RenderableTelestration {
    fun composeRenderableAndQuickKnowledge(renderable: Renderable?, screenRect: Rect)
    fun disableCompositionTexture(shader: Shader)
    fun enableCompositionTexture(shader: Shader, textureLocation: Int, rect: RectF)
    fun getScreenTexture(): RenderableARGB?
    fun setupRenderableComposer(renderable: Renderable?)
    fun tearDownRenderableComposer()
}
