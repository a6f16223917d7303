/*
 * Shows a label that collapses to zero width a fixed time after the button becomes visible.
 * Turning the view visible from any other state resets the label to wrap its content and starts
 * the timer on a main-looper handler. When the timer fires, an animator shrinks the label's layout
 * width from its current width to 0 over one second. Calling scheduleHide again cancels the
 * pending collapse and restarts the full delay.
 */
package com.renvevex.lime.hlsdk.views

import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import com.renvevex.lime.hlsdk.R
import java.util.concurrent.TimeUnit

class BackToLiveVideoButton(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs) {
    companion object {
        /**
         * Delay before the collapse begins, counted from the latest scheduleHide call.
         */
        const val HIDE_DELAY_MS: Long = 3000
        private fun startCollapseAnimation(view: BackToLiveVideoButton) {
            // Animates from the label's current measured width down to 0, so a 200 px label passes
            // through shrinking widths over one second and slows near the end.
            val valueAnimator = ValueAnimator.ofInt(
                view.label.width, 0
            ).apply {
                duration = TimeUnit.SECONDS.toMillis(1)
                interpolator = DecelerateInterpolator()
                addUpdateListener { animation: ValueAnimator -> onAnimationUpdate(view, animation) }
            }
            valueAnimator.start()
        }

        private fun onAnimationUpdate(view: BackToLiveVideoButton, animation: ValueAnimator) {
            view.setLabelWidth((animation.animatedValue as Int))
        }
    }

    init {
        inflate(context, R.layout.back_to_live_video_button, this)
    }

    /**
     * Runs on the main looper, so the collapse touches layout params on the UI thread.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { startCollapseAnimation(this) }

    fun scheduleHide() {
        // Removing the pending runnable first means only the most recent call's delay is used.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, HIDE_DELAY_MS)
    }

    override fun setVisibility(visibility: Int) {
        // Only a change from a non-visible state to VISIBLE resets the label and restarts the
        // timer; setting VISIBLE again while already visible does neither.
        if (this.visibility != VISIBLE && visibility == VISIBLE) {

            setLabelWidth(LayoutParams.WRAP_CONTENT)
            scheduleHide()
        }
        super.setVisibility(visibility)
    }

    fun setLabelWidth(width: Int) {
        label.layoutParams.width = width
        label.requestLayout()
    }

    /**
     * Looked up on every access instead of being cached.
     */
    private val label: View
        get() = findViewById(R.id.back_to_live_video_label)

    fun resetLabelWidth() {
        setLabelWidth(LayoutParams.WRAP_CONTENT)
    }
}
