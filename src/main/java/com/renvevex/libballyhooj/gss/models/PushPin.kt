/*
 * Holds a pin's optional position, optional color string and stacking order, with ownership from
 * Ownable.
 */
package com.renvevex.libballyhooj.gss.models

import android.graphics.PointF

class PushPin : Ownable(), ZIndexHolder {
    var position: PointF? = null

    override var zIndex = 0
    var color: String? = null
}
