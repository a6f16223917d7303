/*
 * Holds a pin with its uuid, lifeTime and startTime, and toString renders these fields as
 * JSON-shaped text.
 */
package com.renvevex.libballyhooj.client.models

data class PinResponse(
    val pin: String,
    val uuid: String,
    val lifeTime: Int,
    val startTime: Long
) {
    override fun toString(): String {
        return "{\"pin\":\"${pin}\",\"uuid\":\"${uuid}\",\"lifeTime\":${lifeTime},\"startTime\":${startTime}}"
    }
}
