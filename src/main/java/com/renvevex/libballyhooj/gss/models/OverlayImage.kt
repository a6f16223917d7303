/*
 * Models an overlay image with a stacking order, a resource URI, a float pose array and a MIME
 * type, plus an owner that comes from Ownable. Gson fills it through the SerializedName keys, and
 * fromMap builds it from a loose map, turning pose entries into floats and setting the owner after
 * construction. equals and hashCode compare the pose by content, which a data class would
 * otherwise compare by array identity.
 */
package com.renvevex.libballyhooj.gss.models

import com.google.gson.annotations.SerializedName
import com.renvevex.libballyhooj.gss.models.state.ParamsBase

data class OverlayImage(
    @SerializedName("zindex") override var zIndex: Int,
    @SerializedName("resource_uri") var resourceUri: String,
    @SerializedName("pose") var pose: FloatArray,
    @SerializedName("mime_type") var mimeType: String
) : Ownable(), ZIndexHolder {
    /**
     * Derived on every read from resourceUri, so it follows later changes to that var.
     */
    val resourceId: String
        get() = ParamsBase.getResourceIdFromUri(resourceUri)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OverlayImage) return false
        if (!super.equals(other)) return false

        if (zIndex != other.zIndex) return false
        if (resourceUri != other.resourceUri) return false
        // Content comparison here must stay paired with contentHashCode below, or equal objects
        // could hash differently.
        if (!pose.contentEquals(other.pose)) return false
        if (mimeType != other.mimeType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + zIndex.hashCode()
        result = 31 * result + resourceUri.hashCode()
        result = 31 * result + pose.contentHashCode()
        result = 31 * result + mimeType.hashCode()
        return result
    }

    companion object {
        fun fromMap(overlayImageInfo: Map<String, Any>): OverlayImage {
            // A missing "pose" key or a value of another type makes this cast throw.
            val poseArray = overlayImageInfo["pose"] as Array<Any>
            val pose = FloatArray(poseArray.size)
            for (i in pose.indices) {
                // Example: [1, 2.5, 0.5f] becomes [1.0f, 2.5f, 0.5f]; narrowing a Double can lose
                // precision.
                val temp = poseArray[i]
                // Pose values may arrive as Double, Int or Float
                val poseVal = when (temp) {
                    is Double -> temp.toFloat()
                    is Int -> temp.toFloat()
                    is Float -> temp
                    else -> throw IllegalArgumentException("Unsupported type in pose array.")
                }
                pose[i] = poseVal
            }

            val overlayImage =
                OverlayImage(
                    overlayImageInfo["zindex"] as Int,
                    overlayImageInfo["resource_uri"] as String,
                    pose,
                    overlayImageInfo["mime_type"] as String
                )
            // owner is not a constructor parameter, so it is assigned once the object exists.
            overlayImage.owner = (overlayImageInfo["owner"] as String)
            return overlayImage
        }
    }
}
