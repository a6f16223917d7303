/*
 * Adds to schema 8 params a share mode taken from the map's photo_mode entry.
 */
package com.renvevex.libballyhooj.gss.models.state

class ParamsSchema13(params: Map<String, Any?>) : ParamsSchema8(params) {
    /**
     * A missing photo_mode entry passes null to ShareMode.fromTitle.
     */
    override var shareMode: ShareMode? = ShareMode.fromTitle(params["photo_mode"]?.toString())


    override fun toString(): String {
        return super.toString() + " \n Photo mode type \n $shareMode"
    }
}
