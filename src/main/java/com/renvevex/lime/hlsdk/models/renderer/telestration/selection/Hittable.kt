/*
 * Lets a screen point be tested against an object, giving a selection or null.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.PointF
import android.graphics.Rect
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel

interface Hittable {
    fun hitTest(screenPoint: PointF, screenRect: Rect): QkoSelectedModel?
}
