/*
 * Adds an observer id taken from the raw params, plus a multi-line debug dump of the main session
 * fields.
 */
package com.renvevex.libballyhooj.gss.models.state

import java.util.Locale

open class ParamsSchema5 : ParamsSchema4 {

    override var observerId: String = ""

    constructor(params: Map<String, Any?>) : super(params) {
        // Takes the first element of the observers array as text, e.g. ["a", "b"] gives "a"; a
        // missing, null or empty array gives an empty string.
        observerId = (params["observers"] as Array<Any>?)
            ?.takeIf { it.isNotEmpty() }
            ?.first()
            ?.toString() ?: ""
    }

    override fun toString(): String {
        val stringBuilder: StringBuilder = StringBuilder(
            ">>>>>>> Params ${javaClass.simpleName}\n"
        )

        // Locale.US keeps the output the same whatever the device locale.
        stringBuilder.append(String.format(Locale.US, "Photo Mode \t%s\n", usePhotoMode))
        stringBuilder.append(String.format(Locale.US, "Helper \t%s\n", helperId))
        stringBuilder.append(String.format(Locale.US, "Receiver \t%s\n", receiverId))
        stringBuilder.append(String.format(Locale.US, "Observer \t%s\n", observerId))
        stringBuilder.append(String.format(Locale.US, "Frozen \t%s\n", frozen))
        stringBuilder.append(String.format(Locale.US, "Photo State \t%s\n", usePhotoState))

        return stringBuilder.toString()
    }
}
