/*
 * Holds three strings, uuid, token and refresh, as an immutable data class.
 */
package com.renvevex.libballyhooj.client.models

data class ApplianceRegistrationInfo (
    val uuid: String,
    val token: String,
    val refresh: String
)
