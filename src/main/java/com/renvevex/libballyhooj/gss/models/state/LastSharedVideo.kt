/*
 * Pairs nullable helper and receiver strings as an immutable value with structural equality.
 */
package com.renvevex.libballyhooj.gss.models.state

data class LastSharedVideo(
    val helper: String?,
    val receiver: String?,
)
