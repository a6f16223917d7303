/*
 * Draws a three-plane I420 frame by uploading its Y, U and V planes into three single-channel
 * luminance textures, each with its own sampler, coordinate attribute and texture matrix whose
 * shader names are built from the shader role. updateWithHandle uploads the planes from a
 * BufferHandle and raises the inherited dirtyFlag when the frame size or mirroring changes. enable
 * then rebuilds the three matrices, but only while that flag is set or the target rectangle size
 * has changed, and binds the planes to consecutive texture units. A photo-transformation event
 * from the EventBus also raises the flag, and the subscription exists only between setup and
 * tearDown.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.RectF
import android.opengl.GLES30
import android.opengl.Matrix
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent
import java.nio.FloatBuffer
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class RenderableI420(
    shaderRole: ShaderRole,
    textureWidth: Int,
    textureHeight: Int,
    isLocal: Boolean
) : Renderable(shaderRole, textureWidth, textureHeight, isLocal) {

    companion object {
        const val MATRIX_LENGTH = 16
        const val PLANE_COUNT = 3
    }

    /**
     * Uniform names follow "u_" + lowercased role + plane suffix, so role SHARING gives
     * "u_sharingTextureYMatrix"; the shader program must declare exactly these names.
     */
    private val yTextureMatrixName =
        "u_" + shaderRole.name.lowercase(Locale.getDefault()) + "TextureYMatrix"
    private val uTextureMatrixName =
        "u_" + shaderRole.name.lowercase(Locale.getDefault()) + "TextureUMatrix"
    private val vTextureMatrixName =
        "u_" + shaderRole.name.lowercase(Locale.getDefault()) + "TextureVMatrix"
    /**
     * Stays identity until the first updateTextureMatrices run, which replaces the whole array
     * rather than writing into it.
     */
    private var yTextureMatrix: FloatArray = FloatArray(MATRIX_LENGTH).also {
        Matrix.setIdentityM(it, 0)
    }
    private var uTextureMatrix: FloatArray = FloatArray(MATRIX_LENGTH).also {
        Matrix.setIdentityM(it, 0)
    }
    private var vTextureMatrix: FloatArray = FloatArray(MATRIX_LENGTH).also {
        Matrix.setIdentityM(it, 0)
    }

    /**
     * All three planes are declared at the full texture size; the real plane sizes are passed to
     * update on every frame.
     */
    private val yTexture =
        TextureRaw(
            shaderRole.name.lowercase(Locale.getDefault()) + "Y",
            textureWidth,
            textureHeight,
            GLES30.GL_LUMINANCE,
            InternalImageFormat.Y
        )
    private val uTexture =
        TextureRaw(
            shaderRole.name.lowercase(Locale.getDefault()) + "U",
            textureWidth,
            textureHeight,
            GLES30.GL_LUMINANCE,
            InternalImageFormat.U
        )
    private val vTexture =
        TextureRaw(
            shaderRole.name.lowercase(Locale.getDefault()) + "V",
            textureWidth,
            textureHeight,
            GLES30.GL_LUMINANCE,
            InternalImageFormat.V
        )

    /**
     * Each plane keeps its own coordinate buffer, but only the Y buffer is exposed through
     * getPrimaryTextureCoordinates.
     */
    private val yTextureCoordinates: FloatBuffer = TextureCoordinates.newInstance()
    private val uTextureCoordinates: FloatBuffer = TextureCoordinates.newInstance()
    private val vTextureCoordinates: FloatBuffer = TextureCoordinates.newInstance()

    private val yCoordinateAttrib =
        "a_" + shaderRole.name.lowercase(Locale.getDefault()) + "YCoordinate"
    private val uCoordinateAttrib =
        "a_" + shaderRole.name.lowercase(Locale.getDefault()) + "UCoordinate"
    private val vCoordinateAttrib =
        "a_" + shaderRole.name.lowercase(Locale.getDefault()) + "VCoordinate"

    private val ySamplerName = "s_" + shaderRole.name.lowercase(Locale.getDefault()) + "Y"
    private val uSamplerName = "s_" + shaderRole.name.lowercase(Locale.getDefault()) + "U"
    private val vSamplerName = "s_" + shaderRole.name.lowercase(Locale.getDefault()) + "V"

    /**
     * Starting with the flag set makes the first enable build the matrices even if no frame has
     * arrived.
     */
    init {
        dirtyFlag.compareAndSet(false, true)
        timeStamp = -1L
    }

    /**
     * The isKnowledge argument is the skipScale passed to enable: true applies no photo
     * transformation, false uses the inverted matrix from HLGssVideoManager. Sizes are compared
     * after truncation to Int, so a bounds width of 640.7 counts as 640.
     */
    private fun updateTextureMatrices(bounds: RectF, isKnowledge: Boolean) {
        val newTextureMatrix = !isKnowledge
        if (dirtyFlag.get() || bounds.width().toInt() != rectWidth || bounds.height().toInt() != rectHeight) {
            rectWidth = bounds.width().toInt()
            rectHeight = bounds.height().toInt()
            val photoTransformationMatrix = if (newTextureMatrix) {
                HLGssVideoManager.invertedPhotoTransformationMatrix
            } else {
                null
            }
            yTextureMatrix = createTextureMatrixForTexture(
                yTexture,
                bounds,
                photoTransformationMatrix
            )
            uTextureMatrix = createTextureMatrixForTexture(
                uTexture,
                bounds,
                photoTransformationMatrix
            )
            vTextureMatrix = createTextureMatrixForTexture(
                vTexture,
                bounds,
                photoTransformationMatrix
            )
            // This clears the flag only if it is still set; when the rebuild came from a size
            // change alone, it does nothing.
            dirtyFlag.compareAndSet(true, false)
        }
    }

    /**
     * Only marks the matrices dirty; the actual rebuild waits for the next enable on the rendering
     * path.
     */
    @Subscribe
    fun handlePhotoTransformationMatrixChangedEvent(event: PhotoTransformationMatrixChangedEvent) {
        Timber.d("handlePhotoTransformationMatrixChangedEvent:$event")
        dirtyFlag.compareAndSet(false, true)
    }

    /**
     * The changed flag lets the next updateWithHandle mark the matrices dirty even when the frame
     * size stays the same.
     */
    fun updateMirrorX(mirrorX: Boolean) {
        mirrorXChanged = true
        this.mirrorX = mirrorX
    }

    private var mirrorXChanged = false

    fun updateMirrorY(mirrorY: Boolean) {
        mirrorYChanged = true
        this.mirrorY = mirrorY
    }

    private var mirrorYChanged = false

    var videoEffect: Int = 0
        private set

    fun updateVideoEffect(videoEffect: Int) {
        this.videoEffect = videoEffect
    }

    /**
     * I420 plane offsets are worked out from the frame size. For example, a 640x480 frame has a
     * 307200-byte Y plane at 0, a 320x240 U plane at 307200 and a V plane at 384000.
     */
    override fun updateWithHandle(handle: BufferHandle) {
        val buffer = handle.bufferData
        val width = handle.buffer.width
        val height = handle.buffer.height
        // I420 layout: a full size Y plane followed by quarter size U and V planes
        buffer.position(0)
        yTexture.update(buffer, width, height, mirrorX, mirrorY)
        val yPlaneSize = width * height
        buffer.position(yPlaneSize)
        val uvPlaneWidth = width / 2
        val uvPlaneHeight = height / 2
        uTexture.update(buffer, uvPlaneWidth, uvPlaneHeight, mirrorX, mirrorY)
        val uPlaneSize = uvPlaneWidth * uvPlaneHeight
        buffer.position(yPlaneSize + uPlaneSize)
        vTexture.update(buffer, uvPlaneWidth, uvPlaneHeight, mirrorX, mirrorY)

        // The textures are already uploaded above; this only schedules a matrix rebuild for the
        // next enable when the size differs from the stored one or a mirror update is pending.
        if (width != this.width || height != this.height || mirrorXChanged || mirrorYChanged) {
            this.width = width
            this.height = height
            mirrorXChanged = false
            mirrorYChanged = false

            dirtyFlag.compareAndSet(false, true)
        }
    }

    /**
     * Only the three coordinate attributes are disabled; texture bindings are left as they are.
     */
    override fun disable(shader: Shader) {
        shader.disableVertexAttrib(yCoordinateAttrib)
        shader.disableVertexAttrib(uCoordinateAttrib)
        shader.disableVertexAttrib(vCoordinateAttrib)
    }

    override fun enable(
        shader: Shader,
        textureLocation: Int,
        rect: RectF,
        skipScale: Boolean
    ) {
        // Matrices are refreshed before binding so the uniforms sent below match the current rect.
        // The caller must reserve three consecutive units, matching getNumberOfLocations;
        // textureLocation 0 uses units 0, 1 and 2.
        updateTextureMatrices(rect, skipScale)
        bindTexture(
            yTexture,
            TextureHandlers(shader, ySamplerName, yCoordinateAttrib, yTextureMatrixName),
            textureLocation,
            yTextureMatrix,
            yTextureCoordinates
        )
        bindTexture(
            uTexture,
            TextureHandlers(shader, uSamplerName, uCoordinateAttrib, uTextureMatrixName),
            textureLocation + 1,
            uTextureMatrix,
            uTextureCoordinates
        )
        bindTexture(
            vTexture,
            TextureHandlers(shader, vSamplerName, vCoordinateAttrib, vTextureMatrixName),
            textureLocation + 2,
            vTextureMatrix,
            vTextureCoordinates
        )
    }

    override fun getInputImageType(): Buffer.ImageEnum = Buffer.ImageEnum.I420

    override fun getNumberOfLocations(): Int = PLANE_COUNT

    /**
     * Order is Y, U, V, so index 0 is the full-size Y plane; the telestration composer reads its
     * size from that first entry.
     */
    override fun getTextures(): Array<Texture> = arrayOf<Texture>(yTexture, uTexture, vTexture)

    override fun getPrimaryTextureCoordinates(): FloatBuffer = yTextureCoordinates

    override fun getPrimaryTextureMatrix(): FloatArray = yTextureMatrix

    override fun getPrimaryTexture(): TextureRaw = yTexture

    /**
     * The isRegistered check keeps a repeated setup from registering twice, which EventBus rejects
     * with an exception.
     */
    override fun setup() {
        super.setup()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun tearDown() {
        super.tearDown()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
