/*
 * A GLSurfaceView set up for OpenGL ES 3 with 8-bit RGBA, a 24-bit depth buffer and no stencil,
 * placed as a media overlay. startRendering and stopRendering call setup and tearDown on the
 * wrapped PreviewRenderer.
 */
package com.renvevex.lime.hlsdk.views.local_preview

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet

class PreviewSurfaceView : GLSurfaceView {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        setEGLContextClientVersion(3)
        setEGLConfigChooser(8, 8, 8, 8, 24, 0)
        setZOrderMediaOverlay(true)
        setRenderer(rendererHolder)
    }

    /**
     * Property initializers run before the secondary constructor body, so this is already set when
     * setRenderer reads it.
     */
    private val rendererHolder = PreviewRenderer2()

    fun startRendering() {
        rendererHolder.previewRenderer.setup()
    }

    fun stopRendering() {
        rendererHolder.previewRenderer.tearDown()
    }
}
