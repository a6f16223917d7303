/*
 * Holds the depth constants for telestration drawables and turns their integer gss z-order into
 * evenly spaced OpenGL depth values.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration

object TelestrationDepthManager {
    const val Z_INDEX_STEP = 0.01f
    const val Z_INDEX_BASE = 0f
    const val Z_INDEX_MAX = 100f
    const val STUB_AR_Z_INDEX = 1
    const val DEFAULT_GSS_Z_INDEX = 2147483647

    // Assigns increasing OpenGL depth values in sorted order, capped at Z_INDEX_MAX.
    @Synchronized
    fun invalidateOpenGLZIndex(annotations: Collection<TelestrationDrawable>) {
        // Depth follows rank, not value: gss indexes 5, 2 and 9 give depths 0.01, 0 and 0.02. The
        // stable sort keeps equal indexes in collection order.
        annotations.sortedBy { it.gssZIndex }.forEachIndexed { index, annotation ->
            annotation.openGLZIndex = (index * Z_INDEX_STEP + Z_INDEX_BASE).coerceAtMost(Z_INDEX_MAX)
        }
    }
}
