/*
 * Runs a one-shot 6000 ms timeout on the main looper and calls the listener on the main thread
 * when it expires. schedule removes any pending task before posting a new one, so at most one
 * timeout is pending. cancel removes it.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.os.Handler
import android.os.Looper
import timber.log.Timber

class BluetoothScoTimeout(private val listener: () -> Unit) {
    inner class TimeoutTask : Runnable {
        override fun run() {
            Timber.d("Bluetooth sco connect timeout")
            listener()
        }
    }

    companion object {
        private const val TIMEOUT_MS: Long = 6000
    }

    private val handler: Handler = Handler(Looper.getMainLooper())
    private var pendingJob: TimeoutTask? = null

    fun cancel() {
        Timber.d("cancel")
        // pendingJob is not cleared when the task runs, so calling cancel after expiry removes an
        // already finished task, which has no effect.
        if (pendingJob != null) {
            handler.removeCallbacks(pendingJob!!)
            pendingJob = null
            Timber.d("Canceled bluetooth sco job")
        }
    }

    fun schedule() {
        Timber.d("execute")

        if (pendingJob != null) {
            handler.removeCallbacks(pendingJob!!)
        }

        pendingJob = TimeoutTask()
        handler.postDelayed(pendingJob!!, TIMEOUT_MS)
        Timber.d("Scheduled bluetooth sco job")
    }
}
