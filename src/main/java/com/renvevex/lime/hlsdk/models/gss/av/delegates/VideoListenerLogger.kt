/*
 * Listens to an OpenTok subscriber's video events, logging them to Timber and forwarding data,
 * enable and disable events to the call log sink at DEBUG level. Incoming video data also runs the
 * callback supplied at construction.
 */
package com.renvevex.lime.hlsdk.models.gss.av.delegates

import com.opentok.android.SubscriberKit
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.models.galdr.CallLogSink

import timber.log.Timber

internal class VideoListenerLogger(
    private val logSender: CallLogSink,
    private val onFirstFrameReceived: () -> Unit
): SubscriberKit.VideoListener {
    override fun onVideoDataReceived(subscriberKit: SubscriberKit) {
        Timber.v("onVideoDataReceived " + subscriberKit.stream.name)
        logSender.sendCallLogEvent(
            LogLevel.DEBUG,
            ("VideoListener.onVideoDataReceived")
        )
        // Runs on every onVideoDataReceived call; nothing in this class limits it to a single
        // invocation.
        onFirstFrameReceived()
    }

    /**
     * Disable warnings and their lifting go only to Timber and are not sent to the call log sink.
     */
    override fun onVideoDisableWarning(subscriberKit: SubscriberKit?) {
        Timber.v("onVideoDisableWarning(SubscriberKit subscriberKit)")
    }

    override fun onVideoDisableWarningLifted(subscriberKit: SubscriberKit?) {
        Timber.v("onVideoDisableWarningLifted(SubscriberKit subscriberKit)")
    }

    /**
     * Turns the three known reason codes into readable text for the log message; any other value
     * is passed through unchanged.
     */
    private fun describeReason(reason: String): String {
        return when (reason) {
            "quality" -> "video stream quality changed."
            "publishVideo" -> "publisher's video stream was stopped or started."
            "subscribeToVideo" -> "subscriber subscribed or un-subscribed from stream's video."
            else -> reason
        }
    }

    override fun onVideoDisabled(subscriberKit: SubscriberKit, reason: String) {
        Timber.v("onVideoDisabled")
        logSender.sendCallLogEvent(
            LogLevel.DEBUG,
            ("VideoListener.onVideoDisabled & Reason: " + describeReason(reason))
        )
    }

    override fun onVideoEnabled(subscriberKit: SubscriberKit, reason: String) {
        Timber.v("onVideoEnabled(SubscriberKit subscriberKit, String s)")
        logSender.sendCallLogEvent(
            LogLevel.DEBUG,
            ("VideoListener.onVideoEnabled & Reason: " + describeReason(reason))
        )
    }

}
