/*
 * Declares creation, setup, activation and clearing of the shader that combines a receiver and a
 * giver renderable.
 */
package com.renvevex.lime.hlsdk.models.renderer

interface RoleCooperationShaderHolder {
    fun activateShader(shader: Shader)
    fun clearShader()
    fun createShader()
    fun getShader(useComposer: Boolean): Shader
    fun setupShader(receiverRenderable: Renderable?, giverRenderable: Renderable?)
}
