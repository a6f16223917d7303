/*
 * Reports a plane's screen selection, returning null until the plane holder has been sized from a
 * texture. The plane and the model matrix array are read fresh on each call, so updates to either
 * show up without rebuilding this object.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.Rect
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtils

internal class ScreenSelectedModelProvider(
    private val uid: String,
    private val owner: String,
    private val planeHolder: PlaneHolder,
    private val modelMatrix: FloatArray
) : ScreenPositionHolder {
    override fun getScreenPosition(screenRect: Rect): QkoSelectedModel? {
        return if (planeHolder.isInitialized()) {
            TelestrationUtils.getSelectedModel(
                uid,
                owner,
                planeHolder.plane,
                modelMatrix,
                screenRect
            )
        } else null
    }
}
