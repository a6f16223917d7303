/*
 * Adds a photo mode and a 4x4 transform matrix to the photo parameters and enforces non-null
 * values. A null mode becomes off, a null matrix becomes identity and a null lock map becomes an
 * empty concurrent map. Turning the mode off or the state to 0 empties the locks. The map
 * constructor skips the parent's parsing and reads everything itself, including a nested
 * photo_resource map.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.opengl.Matrix
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import java.util.concurrent.ConcurrentHashMap
import java8.util.Maps
import java8.util.function.BiConsumer

open class ParamsSchema4 : ParamsSchema3 {

    override var usePhotoMode: PhotoMode? = PhotoMode.PHOTO_MODE_OFF
        set(photoMode) {
            field = photoMode ?: PhotoMode.PHOTO_MODE_OFF
            if (photoMode == PhotoMode.PHOTO_MODE_OFF) {
                photoLocks?.clear()
            }
        }

    override var photoTransformMatrix: FloatArray? = null
        set(initMatrix) {
            var initMatrix = initMatrix
            // A null matrix is replaced by a fresh 16-float identity; any value is cloned so later
            // edits to the caller's array don't reach this state.
            initMatrix = if (initMatrix == null) {
                val identityMatrix = FloatArray(MATRIX_SIZE)
                Matrix.setIdentityM(identityMatrix, 0)
                identityMatrix
            } else {
                initMatrix
            }

            field = initMatrix.clone()
        }

    override var frozen: Boolean
        get() = usePhotoMode == PhotoMode.PHOTO_MODE_FREEZE
        set(toFreeze) {
            // frozen is read back from the photo mode (true only in freeze mode), so this write
            // reaches the parent but doesn't change what the getter returns.
            super.frozen = toFreeze
        }

    override var usePhotoState: Int
        get() = super.usePhotoState
        set(photoState) {
            super.usePhotoState = photoState

            //When turning off clear
            if (photoState == 0) {
                photoLocks?.clear()
            }
        }

    override var photoLocks: MutableMap<String, PhotoLockType>?
        get() = super.photoLocks
        set(value) {
            super.photoLocks = value ?: ConcurrentHashMap<String, PhotoLockType>(0)
        }

    constructor(params: Map<String, Any?>) : super() {
        helper = (
            if (params.containsKey("helper")) params["helper"] as String? else ""
        )
        receiver = (
            if (params.containsKey("receiver"))
                params["receiver"] as String?
            else
                ""
        )

        // photo_resource must be present: a missing or non-map value fails this cast.
        val photoResource = params["photo_resource"] as Map<String, Any?>

        assignUsePhotoState(photoResource["use_photo"] as Int)
        assignUsePhotoInitiator(photoResource["use_photo_initiator"] as String?)
        if (photoResource.containsKey("photo_uri")) {
            assignUsePhotoResourceId(photoResource["photo_uri"] as String? ?: "")
        }
        // use_mode is an index into PhotoMode's declared order, e.g. 0 selects the first constant;
        // an index past the end throws.
        usePhotoMode = PhotoMode.values()[photoResource["use_mode"] as Int]

        // Locks are assigned after state and mode, so clearing triggered by state 0 or mode off
        // doesn't empty the locks parsed here.
        val hasLocks = params.containsKey("photo_locks")
        if (hasLocks) {
            val locks = params["photo_locks"] as Map<String, Any>?
            if (locks == null || locks.isEmpty()) {
                assignPhotoLocks(ConcurrentHashMap<String, PhotoLockType>(0))
            } else {
                val locksMap: MutableMap<String, PhotoLockType> =
                    ConcurrentHashMap<String, PhotoLockType>(locks.size)

                Maps.forEach(locks, BiConsumer { k: String, v: Any ->
                    locksMap[k] = PhotoLockType.fromLockName(v.toString())
                })

                assignPhotoLocks(locksMap)
            }
        } else {
            assignPhotoLocks(ConcurrentHashMap<String, PhotoLockType>(0))
        }

        if (params.containsKey("photo_transform_matrix")) {
            val floatsPrimitives = params["photo_transform_matrix"] as Array<Any?>?
            if (floatsPrimitives != null) {
                val floats = FloatArray(floatsPrimitives.size)
                var i = 0
                for (element in floatsPrimitives) {
                    // Any numeric type is accepted, e.g. [1, 0.5] becomes [1.0f, 0.5f], before the
                    // setter clones the array.
                    floats[i++] = (element as Number).toFloat()
                }

                photoTransformMatrix = floats
            }
        }
    }

    override fun addPhotoLock(participantId: String, photoLockType: PhotoLockType) {
        photoLocks?.put(participantId, photoLockType)
    }

    override fun removePhotoLock(participantId: String): PhotoLockType? {
        return photoLocks?.remove(participantId)
    }

    companion object {
        const val MATRIX_SIZE = 16
    }
}
