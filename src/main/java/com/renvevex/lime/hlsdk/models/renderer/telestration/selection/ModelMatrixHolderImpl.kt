/*
 * Owns a 4x4 model matrix that starts from a given pose or from a default placement, and
 * overwrites it only when a new pose differs. getPose hands out the live array, so callers see
 * later updates, and their own writes change the held pose.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.opengl.Matrix

internal class ModelMatrixHolderImpl(pose: FloatArray? = null) : ModelMatrixHolder {
    private val matrix = FloatArray(16)

    init {
        setPose(pose)
    }

    override fun getPose(): FloatArray {
        return matrix
    }

    /**
     * Returns true and copies only when any of the 16 entries differ; pose must have at least 16
     * entries.
     */
    override fun updatePose(pose: FloatArray): Boolean {
        var isPositionChanged = false
        for (i in 0..15) {
            if (matrix[i] != pose[i]) {
                isPositionChanged = true
                break
            }
        }
        if (isPositionChanged) {
            copyMatrix(pose)
        }
        return isPositionChanged
    }

    private fun setPose(pose: FloatArray?) {
        if (pose == null || pose.size != 16) {
            Matrix.setIdentityM(matrix, 0)
            val scale = FloatArray(16).apply {
                Matrix.setIdentityM(this, 0)
                Matrix.scaleM(this, 0, 0.4f, 0.4f, 1f)
            }
            val translate = FloatArray(16).apply {
                Matrix.setIdentityM(this, 0)
                Matrix.translateM(this, 0, 0.5f, 0.5f, 0f)
            }
            // The default is translate times scale, so a point is scaled and then shifted: (1, 1)
            // becomes (0.4, 0.4) and then (0.9, 0.9).
            Matrix.multiplyMM(matrix, 0, translate, 0, scale, 0)
        } else {
            copyMatrix(pose)
        }
    }

    private fun copyMatrix(m: FloatArray) {
        for (i in 0..15) {
            matrix[i] = m[i]
        }
    }
}
