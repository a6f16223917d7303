/*
 * Schema 1 params keep helper, receiver, pen-only and frozen state in real fields, replacing those
 * ParamsBase stubs, and can be built from a raw key/value map. helperId and receiverId read and
 * write the helper and receiver fields directly.
 */
package com.renvevex.libballyhooj.gss.models.state

open class ParamsSchema1 : ParamsBase {
    var helper: String? = null
    var receiver: String? = null

    override var penOnly = false
    override var frozen = false

    constructor() : super() {}
    constructor(params: Map<String, Any?>) {
        // A missing key gives an empty string, while a key present with a null value gives null,
        // so the two cases stay different.
        helper = if (params.containsKey("helper")) params["helper"] as String? else ""
        receiver = if (params.containsKey("receiver")) params["receiver"] as String? else ""

        // A present pen_only entry must be a Boolean; a null or other value makes the cast throw.
        // The same holds for frozen below.
        penOnly = if (params.containsKey("pen_only")) {
            params["pen_only"] as Boolean
        } else {
            false
        }

        frozen = if (params.containsKey("frozen")) {
            params["frozen"] as Boolean
        } else {
            false
        }
    }

    fun isFrozen(): Boolean {
        return frozen
    }

    fun setFrozenState(newState: Boolean) {
        frozen = newState
    }

    fun isPenOnly(): Boolean {
        return penOnly
    }

    fun setPenOnlyState(newState: Boolean) {
        penOnly = newState
    }

    override var helperId: String?
        get() {
            return helper
        }
        set(value) {
            helper = value
        }

    override var receiverId: String?
        get() = receiver
        set(value) {
            receiver = value;
        }
}
