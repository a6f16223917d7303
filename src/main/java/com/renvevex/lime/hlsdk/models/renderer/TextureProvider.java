/*
 * Declares one texture's create, get and release.
 */
package com.renvevex.lime.hlsdk.models.renderer;

public interface TextureProvider {
    void createTexture();

    Texture getTexture();

    void release();
}
