/*
 * Reports whether a phone call is active to HLGssVideoManager.micStateMachine, passing true for
 * ringing and off-hook and false for idle or any other state. The listener is attached to
 * TelephonyManager only between a register and an unregister call, and isListening makes repeated
 * calls to either do nothing. Both attach and detach happen only when PermissionsUtil's
 * read-phone-state check passes.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager

import timber.log.Timber

class PhoneStateMonitor(val context: Context) {
	var telephonyManager: TelephonyManager
	private var isListening = false

	private val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
		override fun onCallStateChanged(state: Int, incomingNumber: String?) {
			Timber.d("PhoneStateListener.onCallStateChanged()")
			super.onCallStateChanged(state, incomingNumber)
			when (telephonyManager.callState) {
				TelephonyManager.CALL_STATE_RINGING -> {
					HLGssVideoManager.micStateMachine.setPhoneCallActive(true)
					Timber.d("ANDRSDK-734 PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_RINGING")
				}

				TelephonyManager.CALL_STATE_OFFHOOK -> {
					HLGssVideoManager.micStateMachine.setPhoneCallActive(true)
					Timber.d("ANDRSDK-734 PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_OFFHOOK")
				}

				TelephonyManager.CALL_STATE_IDLE -> {
					HLGssVideoManager.micStateMachine.setPhoneCallActive(false)
					Timber.d("PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_IDLE");
				}

				else -> {
					HLGssVideoManager.micStateMachine.setPhoneCallActive(false)
					Timber.d("PhoneStateListener.onCallStateChanged() default");
				}
			}
		}
	}

	init {
		telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
	}

	fun registerPhoneStateListener2() {
		Timber.d("registerPhoneStateListener() called")

		// An early return keeps the same listener from being attached twice.
		if (isListening)
			return

		// Without the permission nothing is attached and isListening stays false, so a later call
		// tries again.
		if (PermissionsUtil.checkReadPhoneStatePermission(context)) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
			isListening = true
		}
	}

	fun unregisterPhoneStateListener() {
		Timber.d("unRegisterPhoneStateListener() called")

		// Detaching is skipped when nothing was attached.
		if (!isListening)
			return

		// If the check fails here, isListening stays true, so a later call tries to detach again.
		if (PermissionsUtil.checkReadPhoneStatePermission(context)) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
			isListening = false
		}
	}
}
