/*
 * A window counts as small when narrower than 300; null counts as not small.
 */
package com.renvevex.lime.hlsdk.core.android_util

import android.graphics.Rect

object UIConstants {
    fun isScreenSmall(windowSize: Rect?): Boolean {
        val isScreenSmall = if(windowSize == null) false
            else (windowSize.width() < 300)
        return isScreenSmall
    }
}
