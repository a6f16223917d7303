package com.renvevex.libballyhooj.gss.models.state

/**
 * The AR camera data of a photo, as the role params carry it under photo_ar_meta_data:
 * projection_matrix and pose_matrix (16 numbers each), mirror_x and mirror_y.
 */
class PhotoArMetaData(params: Map<String, Any?>?) {
    private val projectionMatrix: FloatArray? = toMatrix(params?.get("projection_matrix"))
    private val poseMatrix: FloatArray? = toMatrix(params?.get("pose_matrix"))
    private val mirrorX: Boolean = params?.get("mirror_x") as? Boolean ?: false
    private val mirrorY: Boolean = params?.get("mirror_y") as? Boolean ?: false

    fun getProjectionMatrix(): FloatArray? = projectionMatrix

    fun getPoseMatrix(): FloatArray? = poseMatrix

    fun isMirrorX(): Boolean = mirrorX

    fun isMirrorY(): Boolean = mirrorY

    private companion object {
        fun toMatrix(value: Any?): FloatArray? = when (value) {
            is FloatArray -> value
            is List<*> -> FloatArray(value.size) { (value[it] as? Number)?.toFloat() ?: 0f }
            is Array<*> -> FloatArray(value.size) { (value[it] as? Number)?.toFloat() ?: 0f }
            else -> null
        }
    }
}
