/*
 * Renders a renderable into an offscreen frame buffer held by FrameBufferHolder, then draws the
 * QKO telestration model on top, giving one composed texture. setup picks an I420 or ARGB shader
 * from the renderable's input type and creates a unit plane. updateTexture resizes the frame
 * buffer and, on change, refreshes the projection, the plane position and the telestration
 * matrices. render draws both passes and rebinds the default frame buffer in every case;
 * exceptions in render and updateTexture are logged rather than thrown.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Size
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModelBase2D
import timber.log.Timber

class RenderableTelestrationFrameComposer(private val frameBufferHolder: FrameBufferHolder) :
    RenderableFrameComposer {
    companion object {
        const val MATRIX_SIZE = 16
        const val NEAR_PLANE = -100.0f
        const val FAR_PLANE = 100.0f
    }

    /**
     * Stays identity until the first frame buffer size change, after which it is an orthographic
     * pixel-space projection.
     */
    private val projectionMatrix: FloatArray = FloatArray(MATRIX_SIZE).also {
        Matrix.setIdentityM(it, 0)
    }
    private var videoPlane: DrawablePlane? = null
    private var shader: Shader? = null

    override fun getTextureId(): Int = frameBufferHolder.textureId

    override fun getTextureSize(): Size = frameBufferHolder.textureSize

    /**
     * With no shader nothing is drawn and no error is raised. skipScale is true, so an I420
     * renderable gets no photo transformation here and fills the whole buffer rect.
     */
    private fun drawTexture(renderable: Renderable?, width: Int, height: Int) {
        shader?.let { currentShader ->
            GLES30.glUseProgram(currentShader.program())
            GLES30.glUniformMatrix4fv(currentShader.getMatrixHandle(), 1, false, projectionMatrix, 0)

            // Bind the renderable's textures for the whole frame buffer area
            renderable?.enable(
                currentShader,
                0,
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                true
            )

            // A missing plane throws before disable runs; render catches and logs it.
            videoPlane?.render(currentShader.program()) ?: throw IllegalStateException(
                "Trying to drawTexture with null videoPlane"
            )

            renderable?.disable(currentShader)
        }
    }

    private fun setupShader(screenRenderPlane: Renderable?) {
        // A null renderable gets the ARGB shader, and any input type other than I420 does too.
        val inputType = screenRenderPlane?.getInputImageType() ?: Buffer.ImageEnum.ARGB

        val shaderManager: ShaderManager
        val vertexShaderId: Int
        val fragmentShaderId: Int
        val shaderName: String

        if (inputType == Buffer.ImageEnum.I420) {
            shaderManager = RenderModel.shaderManager ?: throw IllegalStateException(
                "setup called with null shaderManager"
            )
            vertexShaderId = R.raw.single_i420_sharing_vert
            fragmentShaderId = R.raw.single_i420_sharing_frag
            shaderName = "knowledge_composer_i420"
        } else {
            shaderManager = RenderModel.shaderManager ?: throw IllegalStateException(
                "setup called with null shaderManager"
            )
            vertexShaderId = R.raw.single_argb_vert
            fragmentShaderId = R.raw.single_argb_frag
            shaderName = "knowledge_composer_argb"
        }

        shader =
            shaderManager.createShader(shaderName, vertexShaderId, fragmentShaderId)
    }

    /**
     * All three QKO updates use the same buffer-sized rect, so annotations line up with the
     * composed texture.
     */
    private fun updateTelestrationModels(width: Int, height: Int) {
        val qko: TelestrationModelBase2D =
            TelestrationManager.getInstance().telestrationModelQKO

        qko.triggerUpdate()
        qko.updateScaleMatrix(Rect(0, 0, width, height))
        qko.updateAnnotationToScreenSpaceMatrix(Rect(0, 0, width, height))
    }

    /**
     * The finally block rebinds frame buffer 0 even if enabling the offscreen buffer or either
     * pass failed.
     */
    override fun render(renderable: Renderable?) {
        try {
            frameBufferHolder.enableFrameBuffer()
            val textureSize = frameBufferHolder.textureSize

            // 1st pass: Draw the renderable in the frame buffer
            drawTexture(renderable, textureSize.width, textureSize.height)

            // 2nd pass: Draw the telestrations on top of it in the same frame buffer
            TelestrationManager.getInstance().telestrationModelQKO.render(
                Rect(0, 0, textureSize.width, textureSize.height)
            )
        } catch (exception: Exception) {
            Timber.w(exception, "Cannot compose the video with telestrations")
        } finally {
            // Bind the default frame buffer again
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        }
    }

    override fun setup(renderable: Renderable?) {
        setupShader(renderable)

        videoPlane = DrawablePlane("video", RectF(0f, 0f, 1f, 1f))
        frameBufferHolder.resetTexture()
    }

    override fun tearDown() {
        frameBufferHolder.deleteBuffers()
        frameBufferHolder.resetTexture()
    }

    /**
     * Returns false both when the size is unchanged and when an exception was logged. The frame
     * buffer is resized first because the matrices below read its new size.
     */
    override fun updateTexture(width: Int, height: Int): Boolean {
        var didChangeFrameBuffer = false
        try {
            didChangeFrameBuffer = frameBufferHolder.updateFrameBuffer(width, height)

            if (didChangeFrameBuffer) {
                // Model matrices depend on the texture size, so they are updated after
                // the frame buffer has changed
                val textureSize = frameBufferHolder.textureSize
                updateTelestrationModels(textureSize.width, textureSize.height)

                // Update projection matrix
                Matrix.orthoM(
                    projectionMatrix, 0,
                    0f, textureSize.width.toFloat(),
                    0f, textureSize.height.toFloat(),
                    NEAR_PLANE, FAR_PLANE
                )

                // The plane, created as a unit rect in setup, is moved to pixel coordinates to
                // match the projection above.
                videoPlane?.updatePosition(
                    RectF(
                        0f,
                        0f,
                        textureSize.width.toFloat(),
                        textureSize.height.toFloat()
                    )
                ) ?: throw IllegalStateException("Trying to render with null videoPlane")
            }
        } catch (exception: Exception) {
            Timber.w(exception, "Cannot compose the video with telestrations")
        }

        return didChangeFrameBuffer
    }
}
