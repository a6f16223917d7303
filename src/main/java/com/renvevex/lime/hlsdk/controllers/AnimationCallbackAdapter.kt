package com.renvevex.lime.hlsdk.controllers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import com.renvevex.lime.hlsdk.misc.ClickUtils

/**
 * Hands an animator's start and end on to a view callback, with the view that the animator
 * animates.
 */
class AnimationCallbackAdapter(private val callback: ClickUtils.AnimationCallback) : AnimatorListenerAdapter() {

    override fun onAnimationStart(animation: Animator) {
        targetOf(animation)?.let { callback.onAnimationStart(it) }
    }

    override fun onAnimationEnd(animation: Animator) {
        targetOf(animation)?.let { callback.onAnimationEnd(it) }
    }

    private fun targetOf(animation: Animator): View? = (animation as? ObjectAnimator)?.target as? View
}
