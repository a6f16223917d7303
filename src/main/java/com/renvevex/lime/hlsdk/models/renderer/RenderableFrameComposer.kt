/*
 * Declares a composer that sets up for a renderable, renders it into a texture of a given size and
 * exposes that texture.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.util.Size

interface RenderableFrameComposer {
    fun getTextureId(): Int
    fun getTextureSize(): Size
    fun render(renderable: Renderable?)
    fun setup(renderable: Renderable?)
    fun tearDown()
    fun updateTexture(width: Int, height: Int): Boolean
}
