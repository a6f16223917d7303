/*
 * Signals a creation event; isOwnedByUs defaults to false when not given.
 */
package com.renvevex.lime.hlsdk.models.gss.events

internal data class QkoCreatedEvent(val isOwnedByUs: Boolean = false)
