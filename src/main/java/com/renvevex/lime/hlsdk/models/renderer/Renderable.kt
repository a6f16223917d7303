/*
 * Base for anything drawn as a texture in a shader role. It keeps frame size, mirroring, a
 * timestamp and a dirty flag, while subclasses supply textures, coordinates and matrices, and
 * their enable and disable bind them to a shader. bindTexture wires one texture to a unit and to
 * its sampler, matrix and coordinate locations. createTextureMatrixForTexture builds the matrix
 * that crops, mirrors and fits a texture to the screen aspect ratio.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.RectF
import android.opengl.GLES30
import android.opengl.Matrix
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean

abstract class Renderable(shaderRole: ShaderRole, width: Int, height: Int, isLocal: Boolean) {
    companion object {
        const val MATRIX_SIZE = 16
        const val SINGLE_LOCATION = 1
        const val ASPECT_RATIO = 4f / 3f
    }

    var width = width
    var height = height
    var rectWidth = 0
    var rectHeight = 0
    var mirrorX = false
    var mirrorY = false
    val isLocal = isLocal
    var timeStamp: Long = -1
    /**
     * Subclasses set it when their texture matrix must be rebuilt and clear it after rebuilding.
     */
    var dirtyFlag: AtomicBoolean = AtomicBoolean(false)
    var shaderRole: ShaderRole = shaderRole
    var streamId = ""

    abstract fun disable(shader: Shader)

    abstract fun enable(
        shader: Shader,
        textureLocation: Int,
        rect: RectF,
        skipScale: Boolean
    )

    /**
     * Number of consecutive texture units enable uses; callers place the next renderable's
     * textures after them.
     */
    open fun getNumberOfLocations(): Int {
        return SINGLE_LOCATION
    }

    abstract fun getInputImageType(): Buffer.ImageEnum
    abstract fun getPrimaryTextureCoordinates(): FloatBuffer
    abstract fun getPrimaryTextureMatrix(): FloatArray
    abstract fun getPrimaryTexture(): TextureRaw
    abstract fun updateWithHandle(handle: BufferHandle)
    abstract fun getTextures() : Array<Texture>
    open fun setup() {}
    open fun tearDown() {}

    fun bindTexture(
        texture: TextureRaw,
        handlers :TextureHandlers,
        textureLocation: Int,
        textureMatrix: FloatArray,
        textureCoordinates: FloatBuffer?
    ) {
        // The unit and the sampler value must match; the sampler gets the plain index
        // textureLocation, not the GL_TEXTUREn constant.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + textureLocation)
        texture.bind()
        GLES30.glUniform1i(
            handlers.tlHandle, textureLocation
        )
        GLES30.glUniformMatrix4fv(
            handlers.tmHandler,
            SINGLE_LOCATION,
            false,
            textureMatrix,
            0
        )
        // Rewinds the buffer, since glVertexAttribPointer reads from the buffer's current
        // position.
        textureCoordinates?.position(0)
        GLES30.glVertexAttribPointer(
            handlers.tcHandler, 2, GLES30.GL_FLOAT, false, 0, textureCoordinates
        )
        GLES30.glEnableVertexAttribArray(handlers.tcHandler)
    }

    fun createTextureMatrixForTexture(texture: TextureRaw, screenSize: RectF): FloatArray {
        val matrixArray = FloatArray(MATRIX_SIZE)
        Matrix.setIdentityM(matrixArray, 0)
        return createTextureMatrixForTexture(
            texture, screenSize, matrixArray
        )
    }

    fun createTextureMatrixForTexture(
        texture: TextureRaw,
        screenSize: RectF,
        matrixArray_: FloatArray?
    ): FloatArray {
        // A null base matrix falls back to identity.
        val matrixArray = matrixArray_ ?: FloatArray(MATRIX_SIZE).also {
            Matrix.setIdentityM(it, 0)
        }

        val sw = screenSize.width()
        val sh = screenSize.height()
        // A zero height falls back to 4:3, so neither ratio divides by zero.
        val screenAspectRatio = if (sh == 0f) ASPECT_RATIO else sw / sh
        val textureAspectRatio =
            if (texture.height != 0) texture.width.toFloat() / texture.height else ASPECT_RATIO
        // The crop size is index 2 minus index 0 and index 3 minus index 1, e.g. coordinates 0, 0,
        // 0.5, 1 give cw 0.5 and ch 1.
        val cw = texture.coordinates[2] - texture.coordinates[0]
        val ch = texture.coordinates[3] - texture.coordinates[1]

        val textureMatrix = FloatArray(MATRIX_SIZE)
        Matrix.setIdentityM(textureMatrix, 0)
        Matrix.scaleM(
            textureMatrix,
            0,
            if (texture.isMirrorY) -1 * cw else cw,
            if (texture.isMirrorX) -1 * ch else ch,
            1f
        )
        // A translate by -1 after a negative scale gives u' = cw * (1 - u), so the mirrored axis
        // still spans 0..cw, reversed; note isMirrorY flips x and isMirrorX flips y.
        if (texture.isMirrorX) Matrix.translateM(textureMatrix, 0, 0f, -1f, 0f)
        if (texture.isMirrorY) Matrix.translateM(textureMatrix, 0, -1f, 0f, 0f)

        // Apply the given matrix on top of the texture crop and mirroring
        Matrix.multiplyMM(textureMatrix, 0, textureMatrix.clone(), 0, matrixArray, 0)

        // Fit the texture's aspect ratio to the screen horizontally, centered
        val scaler = screenAspectRatio / textureAspectRatio
        // These are post-multiplied, so they act on coordinates first: u' = scaler * u + (1 -
        // scaler) / 2 keeps 0.5 at 0.5. For a 16:9 screen over a 4:3 texture, scaler is 1.333 and
        // 0..1 maps to about -0.167..1.167.
        Matrix.translateM(textureMatrix, 0, (1f - scaler) / 2f, 0f, 0f)
        Matrix.scaleM(textureMatrix, 0, scaler, 1f, 1f)

        return textureMatrix
    }

    /**
     * Ratio of the last known frame size, 4:3 when height is zero.
     */
    fun getRenderableAspectRatio(): Float {
        return if (height == 0) ASPECT_RATIO else width.toFloat() / height
    }
}
