/*
 * Wraps a RenderableFrameComposer that draws a renderable and its telestrations into an offscreen
 * texture. It exposes that texture through a 1x1 ARGB SHARING renderable whose texture id is
 * pointed at the composer's texture. setupRenderableComposer must run first, then
 * composeRenderableAndQuickKnowledge each frame, then enable and disable while drawing.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import android.graphics.RectF

class RenderableTelestrationComposer(private val frameComposer: RenderableFrameComposer) :
    RenderableTelestration {
    private var screenTexture: RenderableARGB? = null

    override fun setupRenderableComposer(renderable: Renderable?) {
        frameComposer.setup(renderable)
        // The previous screen texture is torn down before a new one replaces it.
        screenTexture = screenTexture?.apply { tearDown() }

        // Without a renderable, the screen texture is treated as local.
        val isLocal = renderable?.isLocal ?: true
        screenTexture = RenderableARGB(ShaderRole.SHARING, 1, 1, isLocal, true).also {
            it.setup()
        }
    }

    override fun tearDownRenderableComposer() {
        frameComposer.tearDown()
        screenTexture?.tearDown()
    }

    /**
     * The texture id is reassigned on every call in case the frame buffer got a new texture. Only
     * a size change re-runs update, with null data and the composer's current texture size.
     */
    internal fun resizeScreenTexture(width: Int, height: Int) {
        val didTextureChange =
            frameComposer.updateTexture(width = width, height = height)
        // sets the textureId that is used by the shader
        screenTexture?.setTextureId(frameComposer.getTextureId())

        if (didTextureChange) {
            screenTexture?.update(
                bb = null,
                width = frameComposer.getTextureSize().width,
                height = frameComposer.getTextureSize().height,
                mirrorX = false,
                mirrorY = false
            )
        }
    }

    /**
     * Size comes from the renderable's first texture, the Y plane for I420, and falls back to the
     * screen rect only when there is no renderable.
     */
    override fun composeRenderableAndQuickKnowledge(renderable: Renderable?, screenRect: Rect) {
        val width: Int
        val height: Int

        if (renderable == null) {
            width = screenRect.width()
            height = screenRect.height()
        } else {
            renderable.getTextures()[0].let {
                width = it.width
                height = it.height
            }
        }
        resizeScreenTexture(width, height)
        frameComposer.render(renderable)
    }

    override fun disableCompositionTexture(shader: Shader) {
        screenTexture?.disable(shader)
    }

    /**
     * Always binds at unit 0 with skipScale false, whatever textureLocation says.
     */
    override fun enableCompositionTexture(shader: Shader, textureLocation: Int, rect: RectF) {
        screenTexture?.enable(shader, 0, rect, false)
    }

    override fun getScreenTexture(): RenderableARGB? = screenTexture
}
