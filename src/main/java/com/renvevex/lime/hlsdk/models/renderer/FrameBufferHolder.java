/*
 * Declares a frame buffer backed by a texture. Callers can read the texture's id and size, size it
 * by width and height, enable it, reset the texture and delete the buffers.
 */
package com.renvevex.lime.hlsdk.models.renderer;

import android.util.Size;

public interface FrameBufferHolder {
    int getTextureId();

    Size getTextureSize();

    void deleteBuffers();

    void enableFrameBuffer();

    void resetTexture();

    boolean updateFrameBuffer(int width, int height);
}
