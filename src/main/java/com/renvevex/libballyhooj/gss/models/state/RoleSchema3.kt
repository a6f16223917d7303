/*
 * Builds a ParamsSchema3 for cooperation roles and turns penOnly into a read-only field whose
 * writes are only logged.
 */
package com.renvevex.libballyhooj.gss.models.state

import timber.log.Timber

open class RoleSchema3 : RoleSchema2 {

    constructor(name: String) : super(name)

    constructor(name: String, params: Map<String, Any>) : super(name) {
        if (resolveRoleMode() == RoleBase.RoleMode.COOPERATION) {
            this.params = ParamsSchema3(params)
        }
    }

    override fun getPenOnly(): Boolean {
        return super.getPenOnly()
    }

    override fun setPenOnly(value: Boolean) {
        Timber.w("RoleSchema3 doesn't support updating penOnly $value")
    }

    override fun getUsePhotoResourceId(): String? {
        // An empty string replaces null when params is null, when it has no resource id, or when
        // the mode is not cooperation.
        return if (roleMode == RoleBase.RoleMode.COOPERATION) {
            params?.usePhotoResourceId ?: ""
        } else {
            ""
        }
    }

    override fun setUsePhotoResourceId(value: String) {
        super.setUsePhotoResourceId(value)
    }

}
