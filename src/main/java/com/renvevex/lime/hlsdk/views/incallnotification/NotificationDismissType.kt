package com.renvevex.lime.hlsdk.views.incallnotification

/**
 * A temporal notification goes away by itself after a while; a permanent one stays until it is
 * replaced, killed or cleared.
 */
enum class NotificationDismissType {
    PERMANENT,
    TEMPORAL
}
