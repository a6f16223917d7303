package com.renvevex.lime.hlsdk.models.renderer

/**
 * Utility to contain all the information for multiple handlers from opengl memory space
 * and provide fast access to the those handlers easily
 *
 * @property tlHandle handle to texture location, if that is available for the shader
 * @property tcHandler handle to texture coordinates buffer, if that is available for the shader
 * @property tmHandler handle to texture matrix, if that is available for the shader
 * @param shader the main shader which tries to communicate with texure using the following 3 params to find the correct params
 * @param locationHandler the handle related to the texture location that is available for the shader
 * @param coordsHandler the handle related to the texture coordinates that is available for the shader
 * @param matrixHandler the handle related to the texture matrix that is available for the shader
 */
class TextureHandlers(
    shader: Shader,
    locationHandler: String,
    coordsHandler: String,
    matrixHandler: String
) {
    /** Uniform location of the texture */
    val tlHandle = shader.getUniformLocation(locationHandler)

    /** Attribute location of the texture coordinates */
    val tcHandler: Int = shader.getAttribLocation(coordsHandler)

    /** Uniform location of the texture matrix */
    val tmHandler = shader.getUniformLocation(matrixHandler)
}
