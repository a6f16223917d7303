/*
 * Mutable curve model with color, stacking order and a copy-on-write point list that can be read
 * while other threads append to it.
 */
package com.renvevex.libballyhooj.gss.models

import android.graphics.PointF

import java.util.concurrent.CopyOnWriteArrayList

class Curve : Ownable(), ZIndexHolder {
    private val points: CopyOnWriteArrayList<PointF> = CopyOnWriteArrayList()

    override var zIndex: Int = 0

    var color: String? = null

    fun addPoints(pointsArray: List<PointF>?) {
        pointsArray?.let {
            points.addAll(pointsArray)
        }
    }

    fun getPoints(): List<PointF> {
        // Returns a new copy, so callers cannot change the stored points.
        return ArrayList(points)
    }

    fun setPoints(pointsArray: List<PointF>?) {
        // A null list leaves the curve with no points.
        points.clear()
        pointsArray?.let {
            points.addAll(it)
        }
    }
}
