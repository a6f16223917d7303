/*
 * Projects a plane's two corners from model space to on-screen coordinates and wraps the result as
 * a selection. getScreenPosition rebuilds its whole matrix chain from the frame size on every
 * call. It pushes each corner through the model matrix and that chain, then flips y to give a
 * rectangle in y-down screen terms. getSelectedModel only pairs that rectangle with an id and
 * owner. Nothing is kept between calls, so a new frame size or model matrix takes effect on the
 * next call.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.Matrix
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane

object TelestrationUtils {

    /**
     * Measures a bounding box that encloses the model or the selectable area.
     *
     * @param topRightModel The model's top right corner coordinates.
     * @param bottomLeftModel The model's bottom left corner coordinates.
     * @param screenRect Current frame size.
     * @param modelMatrix The model's transform matrix.
     * @return The position of the model on screen.
     */
    fun getScreenPosition(
        topRightModel: PointF,
        bottomLeftModel: PointF,
        screenRect: Rect,
        modelMatrix: FloatArray
    ): RectF {
        val projectionMatrix = FloatArray(16)
        val photoTransformMatrix = FloatArray(16)
        val inverseViewportMatrix = FloatArray(16)
        val annotationSpaceToScreenSpaceMatrix = FloatArray(16)

        Matrix.setIdentityM(projectionMatrix, 0)
        Matrix.setIdentityM(photoTransformMatrix, 0)
        Matrix.setIdentityM(inverseViewportMatrix, 0)

        TelestrationUtil.createProjectionMatrix(projectionMatrix)

        // photoTransformMatrix becomes the projection times the photo transform for this frame, so
        // a vector multiplied by it gets the photo transform first and then the projection.
        Matrix.multiplyMM(
            photoTransformMatrix, 0,
            projectionMatrix, 0,
            TelestrationUtil.updatePhotoTransformMatrix(screenRect), 0
        )

        // Divides x by the width and y by the height, so x 960 on a 1920-wide frame becomes 0.5; a
        // zero-size frame gives infinite values.
        Matrix.scaleM(
            inverseViewportMatrix, 0,
            1f / screenRect.width(), 1f / screenRect.height(), 1f
        )

        TelestrationUtil.annotationSpaceToScreenSpace(screenRect, annotationSpaceToScreenSpaceMatrix)

        val temp = floatArrayOf(topRightModel.x, topRightModel.y, 0f, 1f)
        // Each corner goes through the model matrix, then annotation-to-screen, then the inverse
        // viewport scale, then the photo transform. Each step passes a copy as input because
        // multiplyMV's result must not overlap its input vector.
        Matrix.multiplyMV(temp, 0, modelMatrix, 0, temp.copyOf(), 0)
        Matrix.multiplyMV(temp, 0, annotationSpaceToScreenSpaceMatrix, 0, temp.copyOf(), 0)
        Matrix.multiplyMV(temp, 0, inverseViewportMatrix, 0, temp.copyOf(), 0)
        Matrix.multiplyMV(temp, 0, photoTransformMatrix, 0, temp.copyOf(), 0)

        val topRight = TelestrationUtil.HLNDCToViewport(temp, screenRect)

        temp[0] = bottomLeftModel.x
        temp[1] = bottomLeftModel.y
        temp[2] = 0f
        temp[3] = 1f
        Matrix.multiplyMV(temp, 0, modelMatrix, 0, temp.copyOf(), 0)
        Matrix.multiplyMV(temp, 0, annotationSpaceToScreenSpaceMatrix, 0, temp.copyOf(), 0)
        Matrix.multiplyMV(temp, 0, inverseViewportMatrix, 0, temp.copyOf(), 0)
        Matrix.multiplyMV(temp, 0, photoTransformMatrix, 0, temp.copyOf(), 0)

        val bottomLeft = TelestrationUtil.HLNDCToViewport(temp, screenRect)

        // Y is measured from the frame height so top and bottom are in y-down screen terms: with a
        // height of 1080 and a bottomLeft.y of 200, top becomes 880.
        return RectF(
            bottomLeft.x,
            screenRect.height() - bottomLeft.y,
            topRight.x,
            screenRect.height() - topRight.y
        )
    }

    fun getSelectedModel(
        uid: String,
        owner: String,
        plane: DrawablePlane,
        modelMatrix: FloatArray,
        screenRect: Rect
    ): QkoSelectedModel {
        val screenPosition = getScreenPosition(
            plane.topRight,
            plane.bottomLeft,
            screenRect,
            modelMatrix
        )
        return QkoSelectedModel(uid, owner, screenPosition)
    }
}
