package com.renvevex.libballyhooj.comm

import com.renvevex.librcl.RequestProgress

import java.util.concurrent.atomic.AtomicReference

/**
 * Represents the progress of a transmission operation.
 *
 */
class TransmissionProgress {
    /**
     * Holds the [RequestProgress] object providing byte-level progress notification updates.
     *
     * Should use atomic inter-thread operations.
     */
    val requestProgressHolder: AtomicReference<RequestProgress?> = AtomicReference()

    /**
     * The runnable to execute as a means to cancel the transmission.
     *
     */
    var onCanceledRunnable: Runnable? = null

    /**
     * Total size in bytes that will be transferred.
     *
     */
    var totalSize: Long = 0

    /**
     * The uid of the transmission.
     *
     */
    var uid: Long = 0

    /**
     * Holds the last uploaded resource id, if any.
     */
    var lastUploadResourceId: String? = null

    /**
     * Return the percentage of the transfer completed.
     *
     * Note that this will be 0 if the file's size is not known or if that size is 0.
     *
     * @return A value between 0 and 100
     */
    fun getPercentComplete(): Int {
        val requestProgress = requestProgressHolder.get()
        if (requestProgress != null) {
            val processed = requestProgress.processedByteCount
            if (totalSize > 0) {
                // Multiplying before dividing keeps integer division from truncating to 0. For
                // example, 512 of 2048 bytes gives 51200 / 2048 = 25. The cap keeps the result at
                // 100 if more bytes are counted than totalSize.
                return 100.coerceAtMost((processed * 100 / totalSize).toInt())
            }
        }
        return 0
    }

    /**
     * Cancels the upload that is currently in progress, if one is in progress.
     */
    fun cancel() {
        // The field is copied to a local so the null check and run() use one reference, even if
        // the field changes in between.
        val onCanceledRunnable = onCanceledRunnable
        onCanceledRunnable?.run()
    }

    /**
     * Set the [onCanceledRunnable] and the [lastUploadResourceId] to null.
     */
    fun cleanLastUploadResources() {
        onCanceledRunnable = null
        lastUploadResourceId = null
    }

    /**
     * Called when the transmission is finished; resets the total size back to 0 and
     * sets the request progress holder to null.
     */
    fun finish() {
        totalSize = 0
        // With the holder cleared, getPercentComplete returns 0 until a new RequestProgress is
        // set.
        requestProgressHolder.set(null)
    }
}
