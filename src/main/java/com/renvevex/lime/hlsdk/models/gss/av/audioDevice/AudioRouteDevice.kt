/*
 * Turns phone call state changes into lifecycle callbacks: ringing or off-hook calls
 * onCallStarted, and idle calls onCallEnded after a delay. The TelephonyManager is fetched once at
 * construction. registerPhoneStateListener and unregisterPhoneStateListener attach or detach the
 * listener and record this in registered. Both return without changing registered unless
 * hasPhonePermission passes and a TelephonyManager exists. The lifecycle listener is read at
 * callback time, so it may be set before or after registration.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioDeviceLifecycle.LifecycleListener
import timber.log.Timber

class AudioRouteDevice(private val context: Context) : AudioDeviceLifecycle {
    private var lifecycleListener: LifecycleListener? = null
    private var registered = false
    private var telephonyManager: TelephonyManager? = null
    companion object{
        private const val CALL_END_DELAY_MS = 5000
    }

    init {
        try {
            // On SecurityException the field stays null, and later register calls then leave
            // registered false.
            telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        } catch (e: SecurityException) {
            Timber.e(e)
        }
    }

    override fun setLifecycleListener(listener: LifecycleListener) {
        lifecycleListener = listener
    }

    /**
     * Below Android S this returns true without checking. From S on, it returns false unless
     * READ_PHONE_STATE is granted.
     */
    fun hasPhonePermission(): Boolean {
        return if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) &&
            (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED)
        ) {
            Timber.e("Some features may not be available unless the phone permissions has been granted explicitly in the App settings.")
            false
        } else {
            true
        }
    }

    private val phoneStateListener: PhoneStateListener =
        object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                Timber.d("PhoneStateListener.onCallStateChanged()")
                super.onCallStateChanged(state, incomingNumber)
                when (state) {
                    // Ringing and off-hook both report a start, so a call that rings and is then
                    // answered calls onCallStarted twice.
                    TelephonyManager.CALL_STATE_RINGING -> {
                        Timber.d("PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_RINGING")
                        lifecycleListener?.onCallStarted()
                    }

                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        Timber.d("PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_OFFHOOK")
                        lifecycleListener?.onCallStarted()
                    }

                    TelephonyManager.CALL_STATE_IDLE -> {
                        Timber.d("PhoneStateListener.onCallStateChanged(): TelephonyManager.CALL_STATE_IDLE")
                        // the end of the call is reported only after CALL_END_DELAY_MS
                        val handler = Handler()
                        handler.postDelayed({ lifecycleListener?.onCallEnded() }, CALL_END_DELAY_MS.toLong())
                    }

                    else -> {
                        Timber.d("PhoneStateListener.onCallStateChanged() default")

                    }
                }
            }
        }

    override fun registerPhoneStateListener() {
        Timber.d("registerPhoneStateListener() called")
        if (this.registered) {
            return
        }
        if (!this.hasPhonePermission()) {
            Timber.e("No Phone State permissions. Register phoneStateListener cannot be completed.")
            return
        }

        // registered becomes true only when a TelephonyManager exists.
        telephonyManager?.let {
            it.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            registered = true
        }
    }

    override fun unregisterPhoneStateListener() {
        Timber.d("unRegisterPhoneStateListener() called")
        if (!registered) {
            return
        }
        // When the permission check fails here, the listener stays attached and registered stays
        // true.
        if (!hasPhonePermission()) {
            Timber.e("No Phone State permissions. Register phoneStateListener cannot be completed.")
            return
        }
        telephonyManager?.let {
            it.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            this.registered = false
        }
    }
}
