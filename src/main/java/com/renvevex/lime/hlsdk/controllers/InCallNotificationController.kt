/*
 * Shows in-call notification views in a LinearLayout using two slots, a primary and a secondary.
 * showMessage builds a simple or progress notification, resolveSlot picks its slot, and
 * showNotification appends its view and, for temporal ones, posts a removal to the main looper
 * after 5 s. A permanent notification clears the layout, takes the primary slot and sends onHide
 * to the listener; removing the primary later sends onShow. Progress updates go only to the
 * primary, and kill events go to both slots.
 */
package com.renvevex.lime.hlsdk.controllers

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import com.renvevex.lime.hlsdk.views.incallnotification.BaseInCallNotification
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationDismissType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationKillEvent
import com.renvevex.lime.hlsdk.views.incallnotification.ProgressInCallNotification
import com.renvevex.lime.hlsdk.views.incallnotification.ProgressListener
import com.renvevex.lime.hlsdk.views.incallnotification.SimpleInCallNotification

class InCallNotificationController(
    private val notificationLayout: LinearLayout,
    private val inCallNotificationListener: Pausable
) {
    private var currentNotification: BaseInCallNotification? = null
    private var secondaryNotification: BaseInCallNotification? = null
    /**
     * Dismiss type of the primary only; showMessage reads it to decide whether a displaced primary
     * moves to the secondary slot.
     */
    private var currentDismissType: NotificationDismissType? = null

    /**
     * Only a primary that implements ProgressListener is updated; otherwise nothing happens. With
     * dismissAfterCompletion, that same instance is removed 3 s later even if it has left the slot
     * by then, and each such call posts its own removal.
     */
    fun updateProgress(progressPercent: Int, dismissAfterCompletion: Boolean) {
        val notification = currentNotification
        if (notification is ProgressListener) {
            notification.updateProgress(progressPercent)
            if (dismissAfterCompletion) {
                Handler(Looper.getMainLooper()).postDelayed({
                    removeNotification(notification)
                }, 3000)
            }
        }
    }

    /**
     * Displays the view with the notification on the layout.
     */
    private fun showNotification(
        notification: BaseInCallNotification,
        dismissType: NotificationDismissType
    ) {
        notificationLayout.addView(notification.lazyView.value)
        // Only temporal notifications time out; permanent ones stay until they are removed or
        // cleared.
        if (dismissType == NotificationDismissType.TEMPORAL) {
            Handler(Looper.getMainLooper()).postDelayed({
                removeNotification(notification)
            }, 5000)
        }
    }

    internal fun removeNotification(notification: BaseInCallNotification) {
        notificationLayout.removeView(notification.lazyView.value)
        // The secondary is not promoted when the primary goes, so the primary stays empty and the
        // next temporal message lands there.
        if (currentNotification == notification) {
            currentNotification = null
            currentDismissType = null
            // Pairs with the onHide sent for permanent messages, though it runs whenever any
            // primary is removed.
            inCallNotificationListener.onShow()
        }

        if (secondaryNotification == notification) secondaryNotification = null
    }

    /**
     * Picks the slot for a new notification: 1 for the primary slot (permanent notifications
     * or an empty primary slot), 2 for an empty secondary slot, 0 to replace the secondary one.
     */
    private fun resolveSlot(dismissType: NotificationDismissType) = when {
        // Example: temporal A with both slots empty gets 1, temporal B then gets 2, and temporal C
        // gets 0 and replaces B while A keeps the primary.
        dismissType == NotificationDismissType.PERMANENT -> 1
        currentNotification == null -> 1
        secondaryNotification == null -> 2
        else -> 0
    }

    /**
     * On a kill event, kill any notifications that a listening to the kill event list.
     */
    fun dispatchKillEvent(killEvent: NotificationKillEvent) {
        currentNotification?.handleKillEvent(killEvent)
        secondaryNotification?.handleKillEvent(killEvent)
    }

    /**
     * Clears out all in-call notifications, temporal or permanent.
     */
    fun clearAll() {
        // Also drops any other child of the layout; the listener is not told, and pending delayed
        // removals still fire later.
        notificationLayout.removeAllViews()
        currentNotification = null
        secondaryNotification = null
        currentDismissType = null
    }

    /**
     * Sets the secondary notification and removes the existing one if necessary.
     */
    private fun setSecondaryNotification(
        inCallNotification: BaseInCallNotification,
        dismissType: NotificationDismissType
    ) {
        // The old secondary goes through removeNotification so its view leaves the layout before
        // the new one is appended.
        secondaryNotification?.also {
            removeNotification(it)
        }
        secondaryNotification = inCallNotification
        showNotification(inCallNotification, dismissType)
    }

    @JvmOverloads
    fun showMessage(
        msgDesc: CharSequence,
        notificationType: NotificationColorType,
        notificationDismissType: NotificationDismissType = NotificationDismissType.TEMPORAL,
        notificationKillEvent: NotificationKillEvent = NotificationKillEvent.NONE
    ) {
        val notification: BaseInCallNotification = if (notificationKillEvent ==
            NotificationKillEvent.TRANSMITTING_PHOTO_OR_DOCUMENT
        ) {
            // A progress message equal to the one already in the primary is ignored, so repeated
            // transfer messages don't stack.
            if (currentNotification is ProgressInCallNotification &&
            (currentNotification as ProgressInCallNotification).message == msgDesc
            ) {
                return
            } else {
                ProgressInCallNotification(
                    notificationLayout,
                    msgDesc.toString(),
                    notificationType,
                    notificationKillEvent,
                    this@InCallNotificationController
                )
            }
        } else {
            SimpleInCallNotification(
                notificationLayout,
                msgDesc.toString(),
                notificationType,
                notificationKillEvent,
                this@InCallNotificationController
            )
        }

        when (resolveSlot(notificationDismissType)) {
            1 -> {
                // Primary slot: taken by permanent notifications or when it is empty.
                val oldPrimary = currentNotification
                val oldDismissType = currentDismissType
                // We'd like to remove any cruft from shown from before.
                if (notificationDismissType == NotificationDismissType.PERMANENT) clearAll()
                currentNotification = notification
                currentDismissType = notificationDismissType
                showNotification(notification, notificationDismissType)
                // clearAll has just emptied the secondary, so this runs whenever a temporal
                // primary was displaced: temporal A plus permanent P shows P, then A below it with
                // a fresh 5 s timer, while an earlier secondary is lost.
                if (notificationDismissType == NotificationDismissType.PERMANENT
                    && oldPrimary != null
                    && secondaryNotification == null
                    && (oldDismissType == NotificationDismissType.TEMPORAL)
                ) {
                    // Moved an existing temporal notification to the secondary slot.
                    setSecondaryNotification(oldPrimary, NotificationDismissType.TEMPORAL)
                }
            }

            0 -> setSecondaryNotification(notification, notificationDismissType)
            2 -> {
                secondaryNotification = notification
                showNotification(notification, notificationDismissType)
            }
        }

        // Sent for every permanent message, even one that replaces another permanent.
        if (notificationDismissType == NotificationDismissType.PERMANENT) {
            inCallNotificationListener.onHide()
        }
    }
}
