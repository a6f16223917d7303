/*
 * Caches textures by name for the whole process, creating a TextureFile only on a key's first
 * request and destroying every cached texture on teardown.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Bitmap

object TextureManager : TextureHolder {

    private val textures: HashMap<String, Texture> = HashMap()

    override fun createTexture(name: String, bitmap: Bitmap): Texture {
        var texture = textures[name]

        // A repeated name returns the cached texture and ignores the new bitmap.
        if (texture == null) {
            texture = TextureFile(name, bitmap)
            textures[name] = texture
        }

        return texture
    }

    override fun getTextureByKey(key: String): Texture? {
        return textures[key]
    }

    override fun tearDown() {
        for (texture in textures.values) {
            texture.destroy()
        }
        textures.clear()
    }
}
