/*
 * Describes an in-call notification by a resource id plus color, dismiss behavior, kill event and
 * message text, read through getters because the properties are private. Omitted values default to
 * INFO color, TEMPORAL dismissal, no kill event and an empty message.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationDismissType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationKillEvent

/**
 * As a data class, two events with equal values in all five fields compare equal.
 */
data class NotificationEvent(
    private val resourceId: Int,
    private val notificationColorType: NotificationColorType = NotificationColorType.INFO,
    private val notificationDismissType: NotificationDismissType = NotificationDismissType.TEMPORAL,
    private val notificationKillEvent: NotificationKillEvent = NotificationKillEvent.NONE,
    private val messageString: String = "") {

    fun getResourceKey(): Int {
        return resourceId
    }

    fun getColorType(): NotificationColorType {
        return notificationColorType
    }

    fun getDismissType(): NotificationDismissType {
        return notificationDismissType
    }

    fun getKillEvent(): NotificationKillEvent{
        return notificationKillEvent
    }

    fun getMessage(): String {
        return messageString
    }

}
