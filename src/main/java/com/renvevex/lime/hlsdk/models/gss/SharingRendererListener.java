/*
 * Listener for a sharing renderer. It receives renderable updates, resets, screen size and
 * letterbox changes, and stores and supplies float-array transform matrices, including an inverted
 * photo matrix, along with a photo scale.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.lime.hlsdk.models.renderer.Renderable;

public interface SharingRendererListener
{
    void onSharingRenderableUpdate(Renderable renderable);
    void onRenderablesReset();
    void onScreenSizeChanged(int width, int height);
    void onLetterboxStateChanged(boolean isLetterboxed);
    void setInitialTransformMatrix(float[] initialTransformMatrix);
    void setPhotoTransformationMatrix(float[] photoTransformationMatrix);
    float[] getPhotoTransformationMatrix();
    float[] getInvertedPhotoTransformationMatrix();

    float[] getInitialTransformMatrix();

    float getPhotoScale();
}
