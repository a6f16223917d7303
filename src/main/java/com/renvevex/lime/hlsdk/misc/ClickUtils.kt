package com.renvevex.lime.hlsdk.misc

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager

/**
 * Small view animations of the call screen. Delays and durations are in milliseconds.
 */
object ClickUtils {

    /**
     * Told when an animation starts and ends, and of the clicks that an animated click stands for.
     * Every member does nothing unless overridden.
     */
    interface AnimationCallback {
        fun onAnimationStart(view: View) {}
        fun onAnimationEnd(view: View) {}
        fun onDebouncedClick(view: View) {}
        fun onDebouncedLongClick(view: View) {}
    }

    private const val PRESSED_SCALE = 0.9f

    /**
     * Shrinks the view a little and brings it back, in duration ms all told, after delay ms.
     */
    @JvmStatic
    fun animateClick(view: View, delay: Long, duration: Int, callback: AnimationCallback) {
        val half = (duration / 2).toLong()
        view.animate()
            .scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE)
            .setStartDelay(delay)
            .setDuration(half)
            .withStartAction { callback.onAnimationStart(view) }
            .withEndAction {
                view.animate()
                    .scaleX(1f).scaleY(1f)
                    .setStartDelay(0)
                    .setDuration(half)
                    .withEndAction { callback.onAnimationEnd(view) }
                    .start()
            }
            .start()
    }

    /**
     * Shows the view at full opacity, then fades it out after delay ms in duration ms and hides
     * it. The listener hears the fade's object animator, whose target is the view.
     */
    @JvmStatic
    @JvmOverloads
    fun animateView(view: View?, delay: Long, duration: Int, listener: Animator.AnimatorListener? = null) {
        if (view == null) return
        view.animate().cancel()
        view.alpha = 1f
        view.visibility = View.VISIBLE
        ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f).apply {
            startDelay = delay
            this.duration = duration.toLong()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = View.GONE
                }
            })
            listener?.let { addListener(it) }
            start()
        }
    }

    /**
     * Fades the overlay in, in duration ms.
     */
    @JvmStatic
    fun showOverlay(view: View?, duration: Int) {
        if (view == null) return
        view.animate().cancel()
        if (view.visibility != View.VISIBLE) view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate()
            .alpha(1f)
            .setStartDelay(0)
            .setDuration(duration.toLong())
            .setListener(null)
            .start()
    }

    /**
     * Fades the overlay out after delay ms in duration ms and hides it.
     */
    @JvmStatic
    fun hideOverlay(view: View?, delay: Long, duration: Int) {
        if (view == null || view.visibility != View.VISIBLE) return
        view.animate().cancel()
        view.animate()
            .alpha(0f)
            .setStartDelay(delay)
            .setDuration(duration.toLong())
            .setListener(null)
            .withEndAction { view.visibility = View.GONE }
            .start()
    }

    /**
     * The screen capture button's background: the pressed image while pressed, the unpressed one
     * otherwise, each as the theme supplies it.
     */
    @JvmStatic
    fun getScreenCaptureBackground(context: Context): Drawable? {
        val theme = ThemeManager.getInstance()
        val pressed = ContextCompat.getDrawable(
            context, theme.getDrawableResourceId(R.drawable.hltheme_ic_capture_pressed)
        )
        val unpressed = ContextCompat.getDrawable(
            context, theme.getDrawableResourceId(R.drawable.hltheme_ic_capture_unpressed)
        )
        if (pressed == null || unpressed == null) return null
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(), unpressed)
        }
    }
}
