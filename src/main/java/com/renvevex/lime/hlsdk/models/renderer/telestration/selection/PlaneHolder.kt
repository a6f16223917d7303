/*
 * Declares what an object that owns a DrawablePlane must provide: an initialization check and a
 * way to refresh the plane from a texture.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane
import com.renvevex.lime.hlsdk.models.renderer.Texture

interface PlaneHolder {
    val plane: DrawablePlane
    fun isInitialized(): Boolean
    fun updatePlane(texture: Texture)
}
