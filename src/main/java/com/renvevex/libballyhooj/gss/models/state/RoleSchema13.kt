/*
 * Adds share-mode access to the cooperation role, swapping the ParamsSchema8 built by the
 * superclass constructor for ParamsSchema13.
 */
package com.renvevex.libballyhooj.gss.models.state

class RoleSchema13 : RoleSchema8 {

    constructor(name: String, params: Map<String, Any>) : super(name, params) {
        if (resolveRoleMode() == RoleBase.RoleMode.COOPERATION) {
            this.params = ParamsSchema13(params)
        }
    }

    override fun getShareMode(): ShareMode? =
        params?.shareMode

    override fun setShareMode(value: ShareMode?) {
        params?.shareMode = value
    }
}
