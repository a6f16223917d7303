package com.renvevex.lime.hlsdk.views.incallnotification

/**
 * The event that removes a notification when it is dispatched.
 */
enum class NotificationKillEvent {
    NONE,
    TRANSMITTING_PHOTO_OR_DOCUMENT
}
