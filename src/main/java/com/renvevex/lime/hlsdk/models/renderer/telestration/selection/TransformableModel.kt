/*
 * Scales and drags a plane by writing straight into the model matrix array it was given, so any
 * other holder of the same array sees the change. Each operation builds a small matrix, folds it
 * into the model matrix and returns the plane's new screen selection.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.Matrix
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtil
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtils

internal class TransformableModel(
    private val uid: String,
    private val owner: String,
    private val plane: DrawablePlane,
    private val modelMatrix: FloatArray
) : Transformable {
    override fun scaleWithDelta(scaleDelta: Float, screenRect: Rect): QkoSelectedModel? {
        val maxScale = 4f
        val minScale = 1f / 4f
        // Element 0 is read as the current scale, which holds only while the matrix carries no
        // rotation. The result is clamped to between 0.25 and 4: a current scale of 3 with a delta
        // of 2 would give 6, so the delta becomes 4/3.
        val currentScale = modelMatrix[0]
        val resultScale = currentScale * scaleDelta
        val validDelta = if (resultScale > maxScale) {
            maxScale / currentScale
        } else if (resultScale < minScale) {
            minScale / currentScale
        } else {
            scaleDelta
        }
        val scale = FloatArray(16).apply {
            Matrix.setIdentityM(this, 0)
            Matrix.scaleM(this, 0, validDelta, validDelta, 1f)
        }
        // Scale multiplies on the right, so it acts in model space and leaves the translation
        // untouched. copyOf is needed because multiplyMM's result must not overlap its inputs.
        Matrix.multiplyMM(modelMatrix, 0, modelMatrix.copyOf(), 0, scale, 0)
        return buildSelection(screenRect)
    }

    override fun translate(
        screenFrom: PointF,
        screenTo: PointF,
        screenRect: Rect
    ): QkoSelectedModel? {
        val rect = RectF(screenRect)
        val from = TelestrationUtil.convertScreenCoordinatesToAnnotationSpaceCoordinate(
            screenFrom,
            rect
        )
        val to = TelestrationUtil.convertScreenCoordinatesToAnnotationSpaceCoordinate(screenTo, rect)
        val xDelta = to.x - from.x
        val yDelta = to.y - from.y

        val translate = FloatArray(16).apply {
            Matrix.setIdentityM(this, 0)
            Matrix.translateM(this, 0, xDelta, yDelta, 0f)
        }
        // Translate multiplies on the left, so the drag offset applies in annotation space after
        // the existing transform, whatever the current scale.
        Matrix.multiplyMM(modelMatrix, 0, translate, 0, modelMatrix.copyOf(), 0)
        return buildSelection(screenRect)
    }

    private fun buildSelection(screenRect: Rect): QkoSelectedModel {
        return TelestrationUtils.getSelectedModel(uid, owner, plane, modelMatrix, screenRect)
    }
}
