package com.renvevex.lime.hlsdk.events

/**
 * Posted on the default EventBus when the user does something worth counting; the host app
 * subscribes to it to feed its analytics. The value is an optional detail of the action.
 */
data class AnalyticsEvent @JvmOverloads constructor(val name: String, val value: String? = null)
