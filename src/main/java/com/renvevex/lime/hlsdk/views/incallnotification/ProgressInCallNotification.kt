/*
 * Shows an in-call notification with an HTML message on a background coloured by its category.
 * Photo or document transfers also get a progress bar with a percent label. The base class
 * inflates the view lazily; inflation also creates the gesture detector that the touch listener
 * feeds, so drags, flings and snap-back all go through onTouch. Progress arrives through
 * updateProgress: values other than 100 show at once, while 100 is animated over 300 ms and the
 * label is refreshed when the animation ends.
 */
package com.renvevex.lime.hlsdk.views.incallnotification

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.text.Html
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.InCallNotificationController
import timber.log.Timber

class ProgressInCallNotification(
    parentView: ViewGroup,
    message: String,
    category: NotificationColorType,
    notificationKillEvent: NotificationKillEvent,
    notificationManager: InCallNotificationController
) :
    BaseInCallNotification(parentView, message, category, notificationKillEvent, notificationManager),
    ProgressListener {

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

    /**
     * Stays null until createView runs, and stays null for good unless the kill event is
     * TRANSMITTING_PHOTO_OR_DOCUMENT, so updateProgress does nothing in those cases.
     */
    private var progressBar: ProgressBar? = null
    private var percentText: TextView? = null

    override fun createView(): View {
        val inflater =
            parentView.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
        // Inflated with no parent, so the root's XML layout params are ignored; only the inner
        // notification_view is returned.
        val view = inflater.inflate(R.layout.in_call_notification_progress, null)

        val notificationView = view.findViewById<View>(R.id.notification_view)
        gestureDetector = GestureDetector(parentView.context, this)
        val messageText = view.findViewById<TextView>(R.id.message_text)
        percentText = view.findViewById(R.id.percent_text)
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
        messageText.text = Html.fromHtml(message)
        // The message TextView gets a runtime id, so a later findViewById(R.id.message_text) on
        // this tree will not find it.
        messageText.id = View.generateViewId()
        notificationView.setOnClickListener { onClick(it) }
        // Every touch goes through onTouch, which feeds gestureDetector first so that flings reach
        // the base class's onFling.
        notificationView.setOnTouchListener { v, event -> onTouch(this, v, event) }
        // Only transfer notifications carry a progress bar
        if (notificationKillEvent == NotificationKillEvent.TRANSMITTING_PHOTO_OR_DOCUMENT) progressBar =
            view.findViewById(R.id.notification_progress_bar)

        // The inner notification_view, not the inflated root, becomes the base class's view and is
        // what the fling animation moves.
        return notificationView
    }

    /**
     * Keeps what the final 100% animation needs so it can write the label once the bar has
     * settled.
     */
    private class ProgressAnimatorListener(
        private val progress: Int,
        private val percentText: TextView?,
        private val progressBar: ProgressBar
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) = Unit
        override fun onAnimationEnd(animation: Animator) {
            Timber.d("ANDRSDK-839 updated to %s", progress)
            // Reads the bar's own progress rather than the progress field, so the label shows
            // where the bar actually stopped, which is 100 after a full run.
            percentText?.text = "${progressBar.progress}%"
        }

        override fun onAnimationCancel(animation: Animator) = Unit
        override fun onAnimationRepeat(animation: Animator) = Unit
    }

    companion object {
        fun onClick(view: View) {}

        // Drags the notification horizontally and snaps it back unless it was flung away
        fun onTouch(
            notification: ProgressInCallNotification,
            view: View,
            event: MotionEvent
        ): Boolean = notification.run {
            // The detector runs before the switch because it reports a fling while handling
            // ACTION_UP, so flung is already set when the check below reads it.
            gestureDetector.onTouchEvent(event)
            when (event.action) {
                // Example: with the view's left at 0 and a touch at rawX 300, dragOffset is -300;
                // moving to rawX 380 sets translationX 80, keeping the same point under the
                // finger.
                MotionEvent.ACTION_DOWN -> dragOffset = view.x - event.rawX
                MotionEvent.ACTION_MOVE -> view.translationX = event.rawX + dragOffset
                // Snaps back only when no fling happened; a flung view is left to its animation
                // and its delayed removal.
                MotionEvent.ACTION_UP -> if (!flung) view.x = 0f
            }
            // Always consumes the event, so the view gets every later event of the gesture.
            true
        }
    }

    /**
     * Safe to call before the view exists or on non-transfer notifications; the null progressBar
     * turns it into a no-op.
     */
    override fun updateProgress(progress: Int) {
        Timber.d("ANDRSDK-839 start update %s", progress)
        progressBar?.let { progressBar ->
            if (progress == 100) {
                // Only the final value is animated, from the bar's current value up to 100 over
                // 300 ms; the listener updates the label when the bar arrives.
                val animation: Animator =
                    ObjectAnimator.ofInt(progressBar, "progress", progress)
                animation.duration = 300
                animation.addListener(ProgressAnimatorListener(progress, percentText, progressBar))
                animation.start()
            } else {
                // Intermediate values jump straight to the bar and label; for example 42 shows as
                // 42% when the bar's max is 100.
                progressBar.progress = progress
                percentText?.text = "${progressBar.progress}%"
            }
        }
    }
}
