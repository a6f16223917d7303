/*
 * Records whether a screen is being shared and by which presenter, which may be null.
 */
package com.renvevex.libballyhooj.gss.models.state

data class ScreenSharing(val isScreenSharing: Boolean, val presenter: String?) {
    override fun toString(): String {
        return "ScreenSharing(isScreenSharing=$isScreenSharing, presenter=$presenter)"
    }
}
