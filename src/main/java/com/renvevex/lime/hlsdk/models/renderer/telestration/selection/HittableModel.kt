/*
 * Hit-tests one plane. Each call recomputes the plane's on-screen rectangle from the current
 * contents of the model matrix array, so later edits to that shared array take effect without
 * rebuilding the object.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.PointF
import android.graphics.Rect
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtils

internal class HittableModel(
    private val uid: String,
    private val owner: String,
    private val plane: DrawablePlane,
    private val modelMatrix: FloatArray
) : Hittable {
    override fun hitTest(screenPoint: PointF, screenRect: Rect): QkoSelectedModel? {
        val screenPosition = TelestrationUtils.getScreenPosition(
            plane.topRight,
            plane.bottomLeft,
            screenRect,
            modelMatrix
        )

        // Bounds are strict, so a point exactly on an edge misses. The test needs left < right and
        // top < bottom; if the projected corners come out swapped, no point hits.
        return if (screenPoint.x < screenPosition.right && screenPoint.x > screenPosition.left &&
            screenPoint.y < screenPosition.bottom && screenPoint.y > screenPosition.top
        ) {
            QkoSelectedModel(uid, owner, screenPosition)
        } else null
    }
}
