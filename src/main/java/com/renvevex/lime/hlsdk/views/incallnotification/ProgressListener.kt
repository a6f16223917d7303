package com.renvevex.lime.hlsdk.views.incallnotification

/**
 * A notification that shows the progress of a transfer, in percent.
 */
interface ProgressListener {
    fun updateProgress(progress: Int)
}
