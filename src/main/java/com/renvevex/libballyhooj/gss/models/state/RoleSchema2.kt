/*
 * Gives a role photo-sharing fields (state, initiator, resource id) kept in a ParamsSchema2 that
 * is built only when the role mode resolves to cooperation. Reads fall back to 0 or to the
 * superclass, and a write to a null params is dropped.
 */
package com.renvevex.libballyhooj.gss.models.state

import timber.log.Timber

open class RoleSchema2 : RoleSchema1 {

    constructor(name: String) : super(name)

    constructor(name: String, params: Map<String, Any>) : super(name) {
        // The map is used only here, because the chained call is super(name). Other modes keep
        // whatever params that call left.
        if (resolveRoleMode() == RoleBase.RoleMode.COOPERATION) {
            this.params = ParamsSchema2(params)
        }
    }

    override fun getUsePhotoState(): Int {
        return if (roleMode == RoleBase.RoleMode.COOPERATION) {
            params?.usePhotoState ?: 0
        }
        else {
            0
        }
    }

    override fun setUsePhotoState(value: Int) {
        params?.usePhotoState = value
    }

    // The photo mode is derived from usePhotoState: "ghop" if it is above 0, otherwise "off".
    override fun getUsePhotoMode(): PhotoMode = if (getUsePhotoState() > 0) {
        PhotoMode.PHOTO_MODE_GHOP
    } else {
        PhotoMode.PHOTO_MODE_OFF
    }

    override fun setUsePhotoMode(value: PhotoMode) {
        // usePhotoMode is derived from usePhotoState here, so a write is only logged.
        Timber.w("RoleSchema2 doesn't support updating usePhotoMode $value")
    }

    override fun getUsePhotoInitiator(): String? {
        return super.getUsePhotoInitiator()
    }

    override fun setUsePhotoInitiator(value: String?) {
        params?.usePhotoInitiator = value
    }

    override fun getUsePhotoResourceId(): String? {
        return super.getUsePhotoResourceId()
    }

    override fun setUsePhotoResourceId(value: String) {
        params?.usePhotoResourceId = value
    }

}
