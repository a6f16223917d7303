/*
 * Wraps another AnimationCallback so that both debounced short and long clicks run
 * ClickUtils.animateClick on the view, passing the wrapped listener along.
 */
package com.renvevex.lime.hlsdk.controllers

import android.view.View
import com.renvevex.lime.hlsdk.misc.ClickUtils

class DebouncedClickListener(private val listener: ClickUtils.AnimationCallback) :
    ClickUtils.AnimationCallback {

    override fun onDebouncedClick(view: View) {
        ClickUtils.animateClick(view, 0L, 100, listener)
    }

    override fun onDebouncedLongClick(view: View) {
        ClickUtils.animateClick(view, 0L, 100, listener)
    }
}
