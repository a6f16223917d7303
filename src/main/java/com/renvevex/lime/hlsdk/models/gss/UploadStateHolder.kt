/*
 * Polls one transmission on the main looper every 250 ms and publishes its percentage as copies of
 * the tracked ProgressEntry. Calling track starts a cycle. Setting state to FINISHED ends it:
 * polling stops, a final 100 % entry is posted and the entry is dropped. The poll, clearResource
 * and a new track can each end a cycle.
 */
package com.renvevex.lime.hlsdk.models.gss

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.renvevex.libballyhooj.comm.TransmissionProgress

/**
 * Follows one transfer at a time and posts its progress to the LiveData every 250 ms until it
 * reaches 100 % or is finished.
 */
class UploadStateHolder(private val progress: MutableLiveData<ProgressEntry>) {

    enum class UploadState { IDLE, TRANSMITTING, FINISHED }

    private val handler = Handler(Looper.getMainLooper())
    private var entry: ProgressEntry? = null

    var trackedProgress: TransmissionProgress? = null

    var state: UploadState = UploadState.IDLE
        set(value) {
            field = value
            if (value == UploadState.FINISHED) {
                // Removing the callback here stops a poll that is already queued from running
                // again. The entry is nulled, so setting FINISHED a second time posts nothing.
                handler.removeCallbacks(poll)
                entry?.let { progress.postValue(it.copy(progress = 100, isTransmitting = false)) }
                entry = null
            }
        }

    private val poll: Runnable = object : Runnable {
        override fun run() {
            // With no entry the loop ends without posting again.
            val current = entry ?: return
            // A missing transmission counts as 100, so a cleared tracker finishes on the next
            // tick. At 40 the entry shows 40 and another poll is queued; at 100 the state becomes
            // FINISHED.
            val percent = trackedProgress?.getPercentComplete() ?: 100
            if (percent >= 100) {
                state = UploadState.FINISHED
            } else {
                // The poll runs on the main looper, so the value can be set directly. The other
                // paths use postValue, which works from any thread.
                progress.value = current.copy(progress = percent, isTransmitting = true)
                handler.postDelayed(this, 250)
            }
        }
    }

    fun track(transmission: TransmissionProgress, progressEntry: ProgressEntry) {
        // Removing the pending poll first keeps a single poll loop running when a new transfer
        // replaces one that is still tracked.
        handler.removeCallbacks(poll)
        trackedProgress = transmission
        entry = progressEntry
        state = UploadState.TRANSMITTING
        progress.postValue(progressEntry.copy(progress = 0, isTransmitting = true))
        handler.postDelayed(poll, 250)
    }

    /** Stops following the transfer of this resource, if it is the one followed. */
    fun clearResource(resourceId: String) {
        // A different or absent resource leaves the current transfer untouched.
        if (entry?.resourceId == resourceId) {
            trackedProgress = null
            state = UploadState.FINISHED
        }
    }
}
