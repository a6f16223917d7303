package com.renvevex.lime.hlsdk.models.renderer

/**
 * Subclasses must implement render. setup and tearDown are optional hooks that do nothing unless
 * overridden.
 */
abstract class Drawable internal constructor(val name: String) {
    /**
     * Execute any setup needed for this renderable (create the buffers, shaders, etc.)
     */
    open fun setup() {
        // default do nothing
    }

    /**
     * Render the drawable. Use the provided shader program as the shader for the renderable's geometry.
     *
     * @param program The shader program
     */
    abstract fun render(program: Int)

    /**
     * Perform any cleanup or destructor behavior for this drawable (delete the shaders, buffers, etc.)
     */
    open fun tearDown() {
        // default do nothing
    }
}
