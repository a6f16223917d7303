/*
 * Holds the mini view and the title for one ongoing call.
 */
package com.renvevex.lime.hlsdk.core.android_util.miniview

import android.view.View

data class OngoingCallInfo(
    val miniView: View,
    val callTitle: String
)
