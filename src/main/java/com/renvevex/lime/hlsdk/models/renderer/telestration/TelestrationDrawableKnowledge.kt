/*
 * Draws one image sticker as a textured plane in OpenGL and makes it hittable, movable and
 * scalable on screen. Texture loading is delegated to the supplied TextureProvider, while geometry
 * and pose come from the PlaneHolder and ModelMatrixHolder. Hit testing, scaling, translation and
 * screen-position queries go to helper models built from that pose. setupGL or resume loads the
 * texture and rebuilds the plane, and render binds the texture and pose on each frame. pause or
 * tearDown releases the texture, so a later render has to set up again.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration

import android.graphics.PointF
import android.graphics.Rect
import android.opengl.GLES30
import com.renvevex.libballyhooj.gss.TelestrationType
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.models.renderer.Shader
import com.renvevex.lime.hlsdk.models.renderer.TextureProvider
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.Hittable
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.HittableModel
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.ModelMatrixHolder
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.PlaneHolder
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.ScreenPositionHolder
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.ScreenSelectedModelProvider
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.Transformable
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.TransformableModel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class TelestrationDrawableKnowledge(private val textureProvider: TextureProvider,
                                    owner: String,
                                    uid: String,
                                    zIndex: Int,
                                    val modelMatrixHolder: ModelMatrixHolder,
                                    val planeHolder: PlaneHolder) :
    TelestrationDrawable(owner, uid, zIndex, "#FF0000"), TextureProvider by textureProvider, Hittable, Transformable, ScreenPositionHolder {

    /**
     * hittableModel and transformableModel receive the plane present at construction.
     * screenSelectedModelProvider instead receives the planeHolder itself.
     */
    private val hittableModel: HittableModel = HittableModel(uid, owner, planeHolder.plane, modelMatrixHolder.pose)
    private val transformableModel: TransformableModel = TransformableModel(
        uid, owner, planeHolder.plane, modelMatrixHolder.pose)
    private val screenSelectedModelProvider = ScreenSelectedModelProvider(
        uid, owner, planeHolder, modelMatrixHolder.pose)
    val pose : FloatArray get() = modelMatrixHolder.pose

    private val textureCoordinateBuffer: FloatBuffer

    /**
     * glVertexAttribPointer reads from a direct buffer in native byte order. The buffer holds 8
     * floats of 4 bytes each, 32 bytes in all.
     */
    init {
        type = TelestrationType.OVERLAY_IMAGES
        val bb = ByteBuffer.allocateDirect(
            TEXTURE_COORDINATES.size * BYTES_PER_FLOAT
        )
        bb.order(ByteOrder.nativeOrder())
        textureCoordinateBuffer = bb.asFloatBuffer()
        textureCoordinateBuffer.put(TEXTURE_COORDINATES)
        // put leaves the position at 8, so rewinding to 0 makes GL read from the first coordinate.
        textureCoordinateBuffer.position(0)
    }

    /**
     * The texture must exist before the plane can be sized from it. If creation yields no texture,
     * the plane is left as it was.
     */
    fun refreshPlane() {
        createTexture()
        texture?.let {
            planeHolder.updatePlane(it)
        }
    }

    override fun getScreenPosition(screenRect: Rect): QkoSelectedModel? {
        return screenSelectedModelProvider.getScreenPosition(screenRect)
    }

    override fun hitTest(screenPoint: PointF, screenRect: Rect): QkoSelectedModel? {
        return hittableModel.hitTest(screenPoint, screenRect)
    }

    override fun pause() {
        release()
    }

    override fun release() {
        textureProvider.release()
    }

    override fun render(shader: Shader, rect: Rect) {
        // render clears isSetUp whenever a frame has no texture or no initialized plane, so the
        // next frame tries setup again.
        if (!isSetUp) {
            synchronized(this) {
                setupGL()
            }
        }

        texture?.let {
            // Without an initialized plane, nothing is drawn this frame.
            if (!planeHolder.isInitialized()) {
                isSetUp = false
                return
            }
            planeHolder.plane?.let { plane ->
                val texPositionHandle = shader.getAttribLocation("a_textureCoordinate")
                val texSamplerLoc = shader.getUniformLocation("s_texture")
                val modelMatrixLoc = shader.getUniformLocation("modelMatrix")
                val zIndexLoc = shader.getUniformLocation("z_index")

                // Apply the model matrix and depth index
                GLES30.glUniformMatrix4fv(modelMatrixLoc, 1, false, modelMatrixHolder.pose, 0)
                // openGLZIndex is the rank-based depth set by TelestrationDepthManager, not the
                // raw gssZIndex.
                GLES30.glUniform1f(zIndexLoc, openGLZIndex)
                GLES30.glEnable(GLES30.GL_BLEND)
                GLES30.glEnable(GLES30.GL_DEPTH_TEST)
                // Standard alpha blending lets transparent pixels of the image show what is drawn
                // behind them.
                GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)

                // Set the active texture unit to texture unit 0.
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0)

                // Bind the texture to this unit.
                it.bind()

                // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
                GLES30.glUniform1i(texSamplerLoc, 0)

                // Pass in the texture coordinate information
                GLES30.glVertexAttribPointer(
                    texPositionHandle,
                    2,
                    GLES30.GL_FLOAT,
                    false,
                    0,
                    textureCoordinateBuffer
                )
                GLES30.glEnableVertexAttribArray(texPositionHandle)

                plane.render(shader.program())
                // Blending and depth testing are switched off again after the draw, so they do not
                // carry over into later draw calls.
                GLES30.glDisable(GLES30.GL_BLEND)
                GLES30.glDisable(GLES30.GL_DEPTH_TEST)
            }
        } ?: run {
            // No texture yet, so the flag is cleared and setupGL runs again on the next frame.
            isSetUp = false
        }
    }

    override fun resume() {
        refreshPlane()
    }

    override fun scaleWithDelta(scaleDelta: Float, screenRect: Rect) : QkoSelectedModel? {
        return transformableModel.scaleWithDelta(scaleDelta, screenRect)
    }

    override fun setupGL() {
        // Runs when a frame has reset isSetUp or the texture has been released, as after pause.
        // Otherwise repeated calls do no work.
        if (!isSetUp || texture == null) {
            refreshPlane()
            super.setupGL()
        }
    }

    override fun tearDown() {
        isSetUp = false
        release()
    }

    override fun translate(screenFrom: PointF, screenTo: PointF, screenRect: Rect): QkoSelectedModel? {
        return transformableModel.translate(screenFrom, screenTo, screenRect)
    }

    /**
     * Returns true if either the pose or the gss z-order changed. openGLZIndex is not recomputed
     * here; that happens only through TelestrationDepthManager.
     */
    fun update(modelMatrix: FloatArray, gssZIndex: Int): Boolean {
        var isUpdated = modelMatrixHolder.updatePose(modelMatrix)
        if (this.gssZIndex != gssZIndex) {
            this.gssZIndex = gssZIndex
            isUpdated = true
        }
        return isUpdated
    }

    override fun createTexture() {
        textureProvider.createTexture()
    }

    companion object {
        // Texture coordinates for the four corners of the plane.
        val TEXTURE_COORDINATES = floatArrayOf(
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
            1.0f, 1.0f
        )

        // The usual number of bytes per float
        const val BYTES_PER_FLOAT = 4
    }
}
