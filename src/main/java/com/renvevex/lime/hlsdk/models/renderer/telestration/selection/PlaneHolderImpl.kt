/*
 * Holds one drawable plane that starts as a square from -1 to 1 and is resized to fit a texture.
 * isInitialized stays false until the first call to updatePlane.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.RectF
import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane
import com.renvevex.lime.hlsdk.models.renderer.Texture

class PlaneHolderImpl : PlaneHolder {
    override val plane: DrawablePlane = DrawablePlane(
        PLANE_NAME,
        RectF(
            -UNIT_SCALE,
            UNIT_SCALE,
            UNIT_SCALE,
            -UNIT_SCALE
        )
    )

    private var initialized: Boolean = false

    override fun isInitialized() = initialized

    override fun updatePlane(texture: Texture) {
        val textureAspectRatio = (texture.width * 1f) / texture.height
        val screenAspectRatio = 0.5f
        // 1.7777778 is the 16:9 aspect ratio
        val planeWidth = screenAspectRatio * textureAspectRatio / 1.7777778f
        val planeHeight = screenAspectRatio
        val planeRect = RectF(-planeWidth, planeHeight, planeWidth, -planeHeight)
        plane.updatePosition(planeRect)
        initialized = true
    }

    companion object {
        private const val PLANE_NAME = "knowledge_plane"
        private const val UNIT_SCALE = 1f
    }
}
