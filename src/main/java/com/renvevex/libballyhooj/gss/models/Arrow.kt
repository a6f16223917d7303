/*
 * Mutable arrow model with optional start and end points, stacking order and color.
 */
package com.renvevex.libballyhooj.gss.models

import android.graphics.PointF

class Arrow : Ownable(), ZIndexHolder {
    var start: PointF? = null
    var end: PointF? = null
    override var zIndex: Int = 0
    var color: String? = null
}
