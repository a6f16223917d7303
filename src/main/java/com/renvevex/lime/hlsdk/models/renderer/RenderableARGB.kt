/*
 * Draws an RGBA image held in one TextureRaw and takes its shader names from the role, e.g. the
 * SHARING role uses u_sharingTextureMatrix, a_sharingRGBACoordinate and s_sharingRGBA. Frames
 * arrive through updateWithHandle or update, which upload pixels and mark the texture matrix dirty
 * when size or mirroring change. enable rebuilds the matrix if it is dirty or the draw rect
 * changed, then binds texture, matrix and coordinates. Between setup and tearDown it listens on
 * the default EventBus for photo transformation changes, which also mark the matrix dirty.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.RectF
import android.opengl.GLES30
import android.opengl.Matrix
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.util.Locale

@Suppress("unused")
class RenderableARGB(
    shaderRole: ShaderRole,
    textureWidth: Int,
    textureHeight: Int,
    isLocal: Boolean,
    useExternalTexture: Boolean = false
) :
    Renderable(shaderRole, textureWidth, textureHeight, isLocal) {

    val textureMatrixUniform = "u_" + shaderRole.name.lowercase(Locale.getDefault()) + "TextureMatrix"
    /**
     * Kept between frames and replaced only by updateTextureMatrix.
     */
    private var textureMatrix = FloatArray(MATRIX_SIZE2)
    private var texture =
        TextureRaw(shaderRole.name.lowercase(Locale.getDefault()), textureWidth, textureHeight, GLES30.GL_RGBA, InternalImageFormat.RGB, useExternalTexture)
    val textureCoordinates = TextureCoordinates.newInstance()
    private var coordinateAttrib = "a_" + shaderRole.name.lowercase(Locale.getDefault()) + "RGBACoordinate"
    private var samplerUniform = "s_" + shaderRole.name.lowercase(Locale.getDefault()) + "RGBA"

    override fun updateWithHandle(handle: BufferHandle) {
        Timber.d("updateWithHandle")
        val bb = handle.bufferData
        val width = handle.buffer.width
        val height = handle.buffer.height
        val mirrorX = handle.buffer.mirrorX
        val mirrorY = handle.buffer.mirrorY
        // Rewinds the pixel buffer so the upload starts at its first byte.
        bb.position(0)
        update(bb, width, height, mirrorX, mirrorY)
    }

    companion object {
        const val MATRIX_SIZE2 = 16
        const val SINGLE_LOCATION2 = 1
    }

    init {
        Matrix.setIdentityM(textureMatrix, 0)
        // Starts dirty so the first enable always builds the matrix.
        dirtyFlag.compareAndSet(false, true)
        timeStamp = -1
    }

    fun updateTextureMatrix(rect: RectF, skipScale: Boolean) {
        // Recomputes when dirty or when the rect size differs from the last size, stored as
        // truncated ints; a 1080 by 1920 rect seen once is skipped on later frames of the same
        // size.
        if (dirtyFlag.get() || rect.width() != rectWidth.toFloat() || rect.height() != rectHeight.toFloat()) {
            Timber.v("Updating texture coordinates for Rect: " + rect.width() + "x" + rect.height())
            rectWidth = rect.width().toInt()
            rectHeight = rect.height().toInt()
            // With skipScale the base is identity; otherwise the video manager's inverted photo
            // transformation matrix is applied, or identity when that is null.
            textureMatrix =
                if (skipScale) createTextureMatrixForTexture(texture, rect) else createTextureMatrixForTexture(
                    texture,
                    rect,
                    HLGssVideoManager.invertedPhotoTransformationMatrix
                )
            // Clears the flag only if it is still set.
            dirtyFlag.compareAndSet(true, false)
        }
    }

    /**
     * Received only while registered between setup and tearDown; it marks the matrix dirty so the
     * next enable uses the new transformation.
     */
    @Subscribe
    fun handlePhotoTransformationMatrixChangedEvent(event: PhotoTransformationMatrixChangedEvent) {
        Timber.d("handlePhotoTransformationMatrixChangedEvent:$event")
        dirtyFlag.compareAndSet(false, true)
    }

    fun update(bb: ByteBuffer?, width: Int, height: Int, mirrorX: Boolean, mirrorY: Boolean) {
        // Pixels are uploaded on every call; only the matrix rebuild depends on what changed.
        texture.update(
            bb,
            width,
            height,
            mirrorX,
            mirrorY)

        // Size and mirroring are inputs to the texture matrix, so any change to them sets the
        // dirty flag.
        if (this.width != width || this.height != height || mirrorX != this.mirrorX || mirrorY != this.mirrorY) {
            this.width = width
            this.height = height
            this.mirrorX = mirrorX
            this.mirrorY = mirrorY
            dirtyFlag.compareAndSet(false, true)
        }
    }

    override fun disable(shader: Shader) {
        shader.disableVertexAttrib(coordinateAttrib)
    }

    override fun enable(shader: Shader, textureLocation: Int, rect: RectF, skipScale: Boolean) {
        updateTextureMatrix(rect, skipScale)
        bindTexture(texture,
            TextureHandlers(
                shader,
                samplerUniform,
                coordinateAttrib,
                textureMatrixUniform
            ),textureLocation, textureMatrix, textureCoordinates)
    }

    override fun getInputImageType(): Buffer.ImageEnum {
        return Buffer.ImageEnum.ARGB
    }

    /**
     * One RGBA texture occupies a single texture unit.
     */
    override fun getNumberOfLocations(): Int {
        return SINGLE_LOCATION2
    }

    override fun getPrimaryTextureCoordinates(): FloatBuffer {
        return textureCoordinates
    }

    override fun getPrimaryTextureMatrix(): FloatArray {
        return textureMatrix
    }

    override fun getPrimaryTexture(): TextureRaw {
        return texture
    }

    /**
     * Builds a new one-element array on each call.
     */
    override fun getTextures(): Array<Texture> {
        return arrayOf(texture)
    }

    fun setTextureId(textureId: Int) {
        texture.textureId = textureId
    }
    override fun setup() {
        super.setup()
        // Guarded because EventBus rejects registering the same subscriber twice, so repeated
        // setup calls are tolerated.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun tearDown() {
        super.tearDown()
        // The guard makes tearDown a no-op when setup never ran or tearDown is repeated.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
