/*
 * Event data naming a workbox, its user, and the action applied.
 */
package com.renvevex.lime.hlsdk.client.events

import java.io.Serializable

data class WorkboxUpdatedEvent(
    val userId: Serializable,
    val workboxId: Serializable,
    val action: String,
)
