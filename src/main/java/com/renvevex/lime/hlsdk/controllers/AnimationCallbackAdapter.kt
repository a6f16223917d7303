package com.renvevex.lime.hlsdk.controllers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View

/**
 * Hands an animator's start and end on to a view callback, with the view that the animator
 * animates.
 */
class AnimationCallbackAdapter(private val callback: Callback) : AnimatorListenerAdapter() {

    interface Callback {
        fun onAnimationStart(view: View)
        fun onAnimationEnd(view: View)
    }

    override fun onAnimationStart(animation: Animator) {
        targetOf(animation)?.let { callback.onAnimationStart(it) }
    }

    override fun onAnimationEnd(animation: Animator) {
        targetOf(animation)?.let { callback.onAnimationEnd(it) }
    }

    private fun targetOf(animation: Animator): View? = (animation as? ObjectAnimator)?.target as? View
}
