package com.renvevex.libballyhooj.gss.models.state

import timber.log.Timber

open class RoleSchema1 : RoleBase {

    // Params
    override val observerId: String
        get() {
            // Copied to a local so the null check and the read use the same snapshot of the
            // mutable property.
            val params = this.params
            return params?.observerId ?: ""
        }
    override val receiverId: String
        get() {
            val params = this.params
            return params?.receiverId ?: ""
        }

    override var helperId: String
        get() {
            val params = this.params
            return params?.helperId ?: ""
        }
        set(helper) {
            val params = this.params
            // The write is dropped when params is null.
            params?.helperId = helper
        }

    override var frozen: Boolean
        get() = super.frozen
        set(freeze) {
            val params = this.params
            params?.frozen = freeze
        }

    // Not Found in Params Schema 1
    override var usePhotoMode: PhotoMode
        get() = PhotoMode.PHOTO_MODE_OFF
        set(photoMode) {
            // Schema 1 has no photo mode. Reads are always OFF, and writes are only logged.
            Timber.w("RoleSchema1 doesn't support updating usePhotoMode $photoMode")
        }

    override var penOnly: Boolean
        get() = super.penOnly
        set(penOnly) {
            val params = this.params
            params?.penOnly = penOnly
        }

    override var usePhotoState: Int
        get() = 0
        set(photoState) {
            Timber.w("RoleSchema1 doesn't support updating usePhotoState $photoState")
        }

    constructor(name: String, params: Map<String, Any?>) : super(name) {
        // Params are built only in COOPERATION mode. Otherwise they stay unset and the getters
        // return defaults.
        if (roleMode == RoleBase.RoleMode.COOPERATION) {
            this.params = ParamsSchema1(params)
        }
    }

    constructor(name: String) : super(name)
}
