/*
 * Scaling and dragging for a selected model; each call returns the resulting on-screen selection,
 * or null.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.PointF
import android.graphics.Rect
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel

interface Transformable {
    fun scaleWithDelta(scaleDelta: Float, screenRect: Rect): QkoSelectedModel?
    fun translate(screenFrom: PointF, screenTo: PointF, screenRect: Rect): QkoSelectedModel?
}
