package com.renvevex.lime.hlsdk.controllers.view

import android.content.Context
import android.widget.FrameLayout

import com.renvevex.lime.hlsdk.R

/** A mini-view that shows that a screen is currently being shared. */
class ScreenSharingMiniView(context: Context) : FrameLayout(context) {
  init {
    // Fills the parent; these params are set before the layout is inflated.
    layoutParams = LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT
    )

    // Passing this as root attaches the inflated layout as a child.
    inflate(context, R.layout.screen_sharing_mini_view, this)
  }
}
