/*
 * Keeps the image-sticker drawables of a 2D telestration layer and draws them with a dedicated
 * image_sticker shader. Stickers come from DrawableKnowledgeFactory, built either from a local Uri
 * or from a received OverlayImage. Each one is registered, set up, announced with
 * TelestrationCreatedEvent and then ranked into OpenGL depth. On each frame, render uploads the
 * layer's model, scale and annotation matrices once, then lets every drawable draw itself. hitTest
 * checks drawables from the topmost depth downward.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration

import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.opengl.GLES30
import android.opengl.Matrix
import com.renvevex.libballyhooj.gss.models.OverlayImage
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent
import com.renvevex.lime.hlsdk.models.renderer.RenderModel
import com.renvevex.lime.hlsdk.models.renderer.Shader
import org.greenrobot.eventbus.EventBus

class TelestrationModelQKO(
    val drawableKnowledgeFactory: DrawableKnowledgeFactory
) : TelestrationModelBase2D() {
    /**
     * Set only by setupQuickKnowledgeSticker, to the owner of the newest locally created sticker.
     */
    var lastOwnerId: String? = null
    private var imageStickerShader: Shader? = null

    override fun onSetup() {
        RenderModel.shaderManager?.let {
            val activeShader: Shader = it.createShader("image_sticker", R.raw.image_sticker_vert, R.raw.image_sticker_frag)
            imageStickerShader = activeShader
        }
    }

    @Synchronized
    fun addOverlayImage(overlayImageDrawable: TelestrationDrawableKnowledge): TelestrationDrawableKnowledge {
        // The sticker is registered before depths are recomputed, so the new sticker is ranked
        // together with the existing ones.
        addTelestration(overlayImageDrawable.uid, overlayImageDrawable)
        overlayImageDrawable.setup()
        EventBus.getDefault().post(TelestrationCreatedEvent())
        invalidateOpenGLZIndex()
        return overlayImageDrawable
    }

    override fun updateModelMatrix(rect: Rect) {
        val projectionMatrix = FloatArray(16)
        // Maps the unit square, 0 to 1 in x and y, into clip space with a depth range of -100 to
        // 100. Because the view matrix is the identity, modelMatrix ends up equal to this
        // projection.
        Matrix.orthoM(projectionMatrix, 0, 0f, 1f, 0f, 1f, -100f, 100f)
        val viewMatrix = FloatArray(16)
        Matrix.setIdentityM(viewMatrix, 0)
        Matrix.setIdentityM(modelMatrix, 0)
        Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
    }

    override fun releaseResources() {
        imageStickerShader = null
    }

    val overlayImages: List<TelestrationDrawableKnowledge>
        /**
         * Casts every drawable, so a drawable of any other type in the map throws
         * ClassCastException.
         */
        @Synchronized get() = drawables.values.map { it as TelestrationDrawableKnowledge }

    fun hitTest(screenPoint: PointF, screenRect: Rect): QkoSelectedModel? {
        // Checks from highest openGLZIndex to lowest so the topmost sticker wins. With depths 0.00
        // and 0.01, the 0.01 sticker is tested first and its hit is returned.
        drawables.values.toList().sortedBy { it.openGLZIndex }.reversed().filterIsInstance<TelestrationDrawableKnowledge>().forEach {
            it.hitTest(screenPoint, screenRect)?.let {
                return it
            }
        }
        return null
    }

    @Synchronized
    fun newOverlaySticker(overlayImage: OverlayImage?, zIndex: Int): TelestrationDrawableKnowledge {
        // A null overlayImage throws NullPointerException at the !! operator.
        return addOverlayImage(drawableKnowledgeFactory.create(overlayImage!!, zIndex))
    }

    override fun render(rect: Rect) {
        super.render(rect)
        // Nothing is drawn until onSetup has created the shader, and nothing is drawn again after
        // releaseResources clears it.
        imageStickerShader?.let {
            val shaderManager = RenderModel.shaderManager
                ?: throw IllegalStateException("Trying to render with null shaderManger")
            shaderManager.activateShader(it, false)
            GLES30.glUniformMatrix4fv(it.getMatrixHandle(), 1, false, modelMatrix, 0)
            GLES30.glUniformMatrix4fv(it.getUniformLocation("scaleMatrix"), 1, false, scaleMatrix, 0)
            GLES30.glUniformMatrix4fv(it.getUniformLocation("annotationMatrix"), 1, false, annotationMatrix, 0)
            drawables.values.forEach { drawable ->
                drawable.render(it, rect)
            }
        }
    }

    @Synchronized
    fun setupQuickKnowledgeSticker(uri: Uri, mimeType: String): TelestrationDrawableKnowledge {
        // Local stickers start at Int.MAX_VALUE, so they rank above every lower gss index when
        // depths are recomputed. lastOwnerId records their owner, which is the local participant.
        return drawableKnowledgeFactory.create(uri, Int.MAX_VALUE, mimeType)
            .also { lastOwnerId = it.owner }
            .let { addOverlayImage(it) }
    }
}
