/*
 * Shows a plain in-call notification: an HTML message on a background coloured by its category,
 * with no progress display. The base class builds the view lazily through createView, which also
 * creates the gesture detector that the touch listener uses. Each touch moves the view sideways
 * and is also passed to that detector. A fling hands over to the base class, which slides the view
 * off and removes it after a delay; any other release snaps the view back to x 0.
 */
package com.renvevex.lime.hlsdk.views.incallnotification

import android.content.Context
import android.text.Html
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.InCallNotificationController

class SimpleInCallNotification(
    parentView: ViewGroup,
    message: String,
    category: NotificationColorType,
    notificationKillEvent: NotificationKillEvent,
    notificationManager: InCallNotificationController
) :
    BaseInCallNotification(parentView, message, category, notificationKillEvent, notificationManager) {

    constructor(
        parentView: ViewGroup,
        message: String,
        notificationManager: InCallNotificationController
    ) : this(
        parentView,
        message,
        NotificationColorType.INFO,
        NotificationKillEvent.NONE,
        notificationManager
    )

    constructor(
        parentView: ViewGroup,
        message: String,
        category: NotificationColorType,
        notificationManager: InCallNotificationController
    ) : this(
        parentView,
        message,
        category,
        NotificationKillEvent.NONE,
        notificationManager
    )

    override fun createView(): View {
        val inflater: LayoutInflater = parentView.context
            .getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
        // Inflated with no parent; only the inner notification_view is returned and becomes the
        // base class's view.
        val view = inflater.inflate(R.layout.in_call_notification_simple, null)

        val notificationView = view.findViewById<View>(R.id.notification_view)
        gestureDetector = GestureDetector(parentView.context, this)
        // Each category maps to its own colour resource for the background.
        when (category) {
            NotificationColorType.INFO -> notificationView.setBackgroundColor(
                ContextCompat.getColor(
                    parentView.context,
                    R.color.in_call_notification_info
                )
            )

            NotificationColorType.PROMPT -> notificationView.setBackgroundColor(
                ContextCompat.getColor(
                    parentView.context,
                    R.color.in_call_notification_prompt
                )
            )

            NotificationColorType.ALERT -> notificationView.setBackgroundColor(
                ContextCompat.getColor(
                    parentView.context,
                    R.color.in_call_notification_alert
                )
            )
        }
        view.findViewById<TextView>(R.id.message_text).text = Html.fromHtml(message)
        // Here the notification_view itself gets a runtime id, replacing its layout id, whereas
        // the progress variant renames the message text instead.
        notificationView.id = View.generateViewId()
        notificationView.setOnClickListener { onClick(it) }
        notificationView.setOnTouchListener { v, event -> onTouch(this, v, event) }

        return notificationView
    }

    /**
     * Private, so onTouch can be reached only from this class, unlike the public companion in the
     * progress variant.
     */
    private companion object {
        private fun onClick(view: View) {}

        // Drags the notification horizontally and snaps it back unless it was flung away
        fun onTouch(
            notification: SimpleInCallNotification,
            view: View,
            event: MotionEvent
        ): Boolean = notification.run {
            // The detector runs first because it reports a fling while handling ACTION_UP, which
            // sets flung before the check below.
            gestureDetector.onTouchEvent(event)
            when (event.action) {
                // Example: with the view's left at 0 and a touch at rawX 200, dragOffset is -200;
                // a move to rawX 150 then sets translationX -50.
                MotionEvent.ACTION_DOWN -> dragOffset = view.x - event.rawX
                MotionEvent.ACTION_MOVE -> view.translationX = event.rawX + dragOffset
                // flung is never cleared, so once a fling has happened no later release snaps the
                // view back.
                MotionEvent.ACTION_UP -> if (!flung) view.x = 0f
            }
            // Every event is consumed, so this listener keeps receiving the whole gesture.
            true
        }
    }
}
