package com.renvevex.lime.hlsdk.views.incallnotification

/**
 * The colour a notification is shown in.
 */
enum class NotificationColorType {
    INFO,
    ALERT,
    PROMPT
}
