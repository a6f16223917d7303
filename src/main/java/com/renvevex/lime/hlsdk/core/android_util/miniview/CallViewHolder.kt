package com.renvevex.lime.hlsdk.core.android_util.miniview

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData

/**
 * The host's view of a call that can be minimized: minimizedCall holds the mini view and title
 * while the call is minimized, and null otherwise.
 */
interface CallViewHolder {
    val minimizedCall: LiveData<OngoingCallInfo?>

    fun isCallMinimized(): Boolean

    fun returnToActiveCall()

    fun endActiveCall(context: FragmentActivity)
}
