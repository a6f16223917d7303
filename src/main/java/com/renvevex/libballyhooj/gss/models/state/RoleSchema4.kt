/*
 * Stores the photo mode in a ParamsSchema4 instead of deriving it from usePhotoState. It also adds
 * per-participant photo locks and a photo transformation matrix. With a null params, reads give
 * off, an empty map or a zero-length array, writes are dropped, and removePhotoLock returns null.
 * Writes to frozen are only logged.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.PhotoLockType

import timber.log.Timber

open class RoleSchema4 : RoleSchema3 {

    constructor(name: String) : super(name)

    constructor(name: String, params: Map<String, Any>) : super(name) {
        if (resolveRoleMode() == RoleBase.RoleMode.COOPERATION) {
            this.params = ParamsSchema4(params)
        }
    }

    /**
     * This replaces RoleSchema2's derivation, so from this schema on, usePhotoState no longer sets
     * the mode.
     */
    override fun getUsePhotoMode(): PhotoMode = if (roleMode == RoleBase.RoleMode.COOPERATION) {
        params?.usePhotoMode ?: PhotoMode.PHOTO_MODE_OFF
    } else {
        PhotoMode.PHOTO_MODE_OFF
    }

    override fun setUsePhotoMode(value: PhotoMode) {
        params?.usePhotoMode = value
    }

    override fun getFrozen(): Boolean {
        return super.getFrozen()
    }

    override fun setFrozen(value: Boolean) {
        Timber.w("RoleSchema3 doesn't support updating frozen $value")
    }

    override fun getPhotoLocks(): Map<String, PhotoLockType> {
        return params?.photoLocks ?: emptyMap()
    }

    override fun addPhotoLock(participantId: String, photoLockType: PhotoLockType) {
        params?.addPhotoLock(participantId, photoLockType)
    }

    override fun removePhotoLock(participantId: String): PhotoLockType? {
        return params?.removePhotoLock(participantId)
    }

    /**
     * A missing matrix comes back as a zero-length array rather than null, so callers check its
     * size.
     */
    override fun getPhotoTransformationMatrix(): FloatArray {
        return params?.photoTransformMatrix ?: FloatArray(0)
    }

    override fun setPhotoTransformationMatrix(matrix: FloatArray?) {
        params?.photoTransformMatrix = matrix
    }

}
