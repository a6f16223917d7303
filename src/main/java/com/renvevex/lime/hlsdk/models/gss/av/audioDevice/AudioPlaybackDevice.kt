/*
 * Tracks whether Bluetooth SCO audio is connected by listening to the platform's SCO state
 * broadcasts, and exposes the latest value through currentState. start resets the state to
 * Disconnected and registers the receiver. stop unregisters the receiver but keeps the last state,
 * which resetState clears. The registered flag turns repeated start or stop calls into no-ops, so
 * the receiver is never registered twice with the context.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import com.opentok.android.BaseAudioDevice.BluetoothState
import timber.log.Timber

class AudioPlaybackDevice(private val context: Context) {

    /**
     * Written by the receiver when a broadcast arrives and read by currentState; it is public, so
     * callers can also overwrite it.
     */
    var bluetoothState: BluetoothState = BluetoothState.Disconnected
    private var registered = false

    fun currentState(): BluetoothState {
        return bluetoothState
    }

    private val scoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent or extra gives -1, which matches no branch and leaves the state
            // unchanged.
            val state: Int = intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) ?: -1

            when (state) {
                AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                    Timber.d("bluetoothBroadcastReceiver.onReceive(): AudioManager.SCO_AUDIO_STATE_CONNECTED")
                    bluetoothState = BluetoothState.Connected
                }

                // The connecting and error states only log and keep the previous state.
                AudioManager.SCO_AUDIO_STATE_CONNECTING -> {
                    Timber.d("bluetoothBroadcastReceiver.onReceive(): AudioManager.SCO_AUDIO_STATE_CONNECTING")
                }

                AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                    Timber.d("bluetoothBroadcastReceiver.onReceive(): AudioManager.SCO_AUDIO_STATE_DISCONNECTED")
                    bluetoothState = BluetoothState.Disconnected
                }

                AudioManager.SCO_AUDIO_STATE_ERROR -> {
                    Timber.d("bluetoothBroadcastReceiver.onReceive(): AudioManager.SCO_AUDIO_STATE_ERROR")
                }
            }
        }
    }

    fun start() {
        Timber.d("start()")
        bluetoothState = BluetoothState.Disconnected;
        registerListener()
    }

    private fun registerListener() {
        Timber.d("registerListener: $registered")
        if (this.registered) {
            return
        }
        val filter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        context.registerReceiver(scoReceiver, filter)
        this.registered = true
    }

    fun resetState() {
        bluetoothState = BluetoothState.Disconnected
    }

    fun stop() {
        Timber.d("stop()")
        unregisterListener()
    }

    private fun unregisterListener() {
        Timber.d("unregisterListener: $registered")

        if (!this.registered) {
            return
        }

        context.unregisterReceiver(scoReceiver)
        this.registered = false
    }
}
