/*
 * Base for in-call notifications that can be swiped away: a subclass builds the view in
 * createView, which runs lazily the first time view is read. Both shown subclasses create
 * gestureDetector inside createView and pass every touch to it. A fling slides the view off
 * sideways and sets flung, so the release that follows does not snap it back. After 500 ms the
 * fling asks the controller to remove the notification. The controller can also remove a
 * notification by reporting, through handleKillEvent, the kill event it was created with.
 */
package com.renvevex.lime.hlsdk.views.incallnotification

import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FlingAnimation
import com.renvevex.lime.hlsdk.controllers.InCallNotificationController
import timber.log.Timber

abstract class BaseInCallNotification(
    val parentView: ViewGroup,
    val message: String,
    val category: NotificationColorType,
    val notificationKillEvent: NotificationKillEvent,
    val notificationManager: InCallNotificationController
) :
    GestureDetector.OnGestureListener {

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
     * Gap between the view's x and the finger's raw x at touch-down, added back on each move so
     * the view follows the finger without jumping.
     */
    var dragOffset: Float = 0f

    /**
     * Set when a fling starts and never cleared here, so after one fling a release no longer snaps
     * the view back.
     */
    var flung: Boolean = false

    /**
     * Assigned in createView, so reading it before view is first accessed throws
     * UninitializedPropertyAccessException.
     */
    lateinit var gestureDetector: GestureDetector

    internal val lazyView: Lazy<View> = lazy {
        createView()
    }

    val view: View get() = lazyView.value

    abstract fun createView(): View

    /**
     * Removes the notification only on an exact match; one created with NONE goes away only if
     * NONE itself is reported.
     */
    fun handleKillEvent(notificationKillEvent: NotificationKillEvent) {
        if (notificationKillEvent == this.notificationKillEvent) notificationManager.removeNotification(this)
    }

    // Swipes the notification off screen in the fling direction, then removes it.
    override fun onFling(
        e1: MotionEvent,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        flung = true
        val animation = FlingAnimation(view, DynamicAnimation.TRANSLATION_X)
        // Only the sign of velocityX is used, so every fling starts at 7500 px/s left or right and
        // a slow fling travels as far as a fast one.
        animation.setStartVelocity(if (velocityX < 0) (-2) * 3750f else 2 * 3750f)
        animation.setFriction(0.1f)
        animation.start()

        // Removal waits 500 ms so the fling animation can be seen before the controller takes the
        // view away.
        Handler(parentView.context.mainLooper).postDelayed({ dismiss(this) }, 500)
        return true
    }

    /**
     * Returning true from onDown lets the detector keep tracking the gesture, which it needs
     * before it can report a fling.
     */
    override fun onDown(e: MotionEvent): Boolean {
        Timber.d("onDown")
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        Timber.d("onLongPress")
    }

    override fun onScroll(
        e1: MotionEvent,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        Timber.d("onScroll")
        return true
    }

    override fun onShowPress(e: MotionEvent) {
        Timber.d("onShowPress")
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        Timber.d("onSingleTapUp")
        return true
    }

    companion object {
        private fun dismiss(notification: BaseInCallNotification) {
            notification.run {
                notificationManager.removeNotification(this)
            }
        }
    }
}
