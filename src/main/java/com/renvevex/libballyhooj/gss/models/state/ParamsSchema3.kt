/*
 * Reports penOnly as false on every read, while writes still pass through to the parent's
 * property.
 */
package com.renvevex.libballyhooj.gss.models.state

open class ParamsSchema3 : ParamsSchema2 {

    override var penOnly: Boolean
        get() = false
        set(toSet) {
            super.penOnly = toSet
        }

    constructor(params: Map<String, Any?>) : super(params)
    constructor() : super()
}
