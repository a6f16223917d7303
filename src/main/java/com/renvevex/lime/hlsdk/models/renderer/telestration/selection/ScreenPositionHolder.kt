/*
 * Supplies a model's current on-screen selection for a given frame, or null.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.Rect
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel

internal interface ScreenPositionHolder {
    fun getScreenPosition(screenRect: Rect): QkoSelectedModel?
}
