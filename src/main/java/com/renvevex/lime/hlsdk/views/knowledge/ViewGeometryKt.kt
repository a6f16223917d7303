/*
 * Geometry helpers for point distance and a view's center.
 */
package com.renvevex.lime.hlsdk.views.knowledge

import android.graphics.PointF
import android.view.View
import kotlin.math.hypot

fun PointF.distanceBetween(another: PointF): Double {
    return hypot((x - another.x).toDouble(), (y - another.y).toDouble())
}

/**
 * Uses position in the parent, and width/2 is integer division, so a width of 5 adds 2.
 */
fun View.centerOf(): PointF = PointF((this.x + this.width/2), (this.y + this.height/2))
