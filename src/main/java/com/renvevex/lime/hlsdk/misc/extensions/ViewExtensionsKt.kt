/*
 * Small View helpers: a themed ripple foreground, margin edits that keep unspecified sides, text
 * sizing from dimension resources, and visibility toggles.
 */
package com.renvevex.lime.hlsdk.misc.extensions

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat

fun View.setSelectableForeground() {
    val value = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
    foreground = ContextCompat.getDrawable(context, value.resourceId)
}

/**
 * Omitted sides keep the current margin, so setMargins(top = 8) changes only the top.
 */
fun View.setMargins(
    left: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
    top: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
    right: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
    bottom: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0) {
    // Requires MarginLayoutParams to be set already; otherwise this cast throws.
    val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.setMargins(left, top, right, bottom)
    setLayoutParams(layoutParams)
}

/**
 * getDimension already returns pixels, so px units avoid a second scaling.
 */
fun TextView.setTextSizeFromRes(dimenResId: Int) {
    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(dimenResId))
}

fun View.hide() { visibility = View.GONE }

fun View.show() { visibility = View.VISIBLE }
