/*
 * Declares textures created from bitmaps under a name, looked up by key and torn down together.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Bitmap

interface TextureHolder {
    fun createTexture(name: String, bitmap: Bitmap): Texture
    fun getTextureByKey(key: String): Texture?
    fun tearDown()
}
