/*
 * Exposes a role's ids, frozen flag and pen-only flag through its ParamsSchema1 params. Getters
 * return empty strings and writes are skipped while params is null. Photo mode and photo state
 * aren't carried: reads return off and 0, and writes only log a warning.
 */
package com.renvevex.libballyhooj.gss.models.state

import timber.log.Timber

open class RoleSchema1 : RoleBase {

    // Params
    override fun getObserverId(): String {
            // Copied to a local so the null check and the read use one value.
            val params = this.params
            return params?.observerId ?: ""
        }
    override fun getReceiverId(): String {
            val params = this.params
            return params?.receiverId ?: ""
        }

    override fun getHelperId(): String {
            val params = this.params
            return params?.helperId ?: ""
        }
    override fun setHelperId(helper: String) {
            val params = this.params
            params?.helperId = helper
        }

    override fun getFrozen(): Boolean = super.getFrozen()
    override fun setFrozen(freeze: Boolean) {
            val params = this.params
            params?.frozen = freeze
        }

    // Not Found in Params Schema 1
    override fun getUsePhotoMode(): PhotoMode = PhotoMode.PHOTO_MODE_OFF
    override fun setUsePhotoMode(photoMode: PhotoMode) {
            Timber.w("RoleSchema1 doesn't support updating usePhotoMode $photoMode")
        }

    override fun getPenOnly(): Boolean = super.getPenOnly()
    override fun setPenOnly(penOnly: Boolean) {
            val params = this.params
            params?.penOnly = penOnly
        }

    override fun getUsePhotoState(): Int = 0
    override fun setUsePhotoState(photoState: Int) {
            Timber.w("RoleSchema1 doesn't support updating usePhotoState $photoState")
        }

    constructor(name: String, params: Map<String, Any?>) : super(name) {
        // params is built from the map only in cooperation mode; in any other mode it stays as
        // RoleBase leaves it.
        if (roleMode == RoleBase.RoleMode.COOPERATION) {
            this.params = ParamsSchema1(params)
        }
    }

    constructor(name: String) : super(name)
}
