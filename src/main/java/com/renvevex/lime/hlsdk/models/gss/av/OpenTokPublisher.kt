/*
 * Builds and drives one OpenTok Publisher that takes frames from a PublisherCapturer and draws
 * them with a VideoRenderer, and exposes it through PublisherControl. getPublisherOrNull builds
 * the publisher only while the mic or camera is enabled. onPublisherReady and pausePublishing drop
 * it, so a later call can build a new one. OpenTok's onStreamCreated callback attaches the stats
 * listeners, turns capturing on and reports the setup time through onProgress. onStreamDestroyed
 * stops the stats analysis and clears streamActive, which ends the polling loop in
 * awaitPublisherReady.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.content.Context
import android.os.SystemClock
import com.helplightning.camera.yearclass.DeviceInfo
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Stream
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.models.galdr.CallLogSink
import com.renvevex.lime.hlsdk.models.gss.EventListener
import com.renvevex.lime.hlsdk.models.gss.GssHostCallbacks
import com.renvevex.lime.hlsdk.models.gss.PublisherControl
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallQualityAnalyzer
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsCollector
import com.renvevex.lime.hlsdk.models.gss.av.callstats.StatsSummary
import com.renvevex.lime.hlsdk.models.gss.av.publishing.PublisherCapturer
import com.renvevex.lime.hlsdk.models.renderer.BufferRing
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

class OpenTokPublisher(
    private val context: Context,
    private val mHLVideoServiceListener: EventListener,
    private val logSender: CallLogSink,
    private val callStatsReceiver: CallStatsCollector,
    private val gssNetworkFacade: GssHostCallbacks,
    /** Supplies the renderers' debug stats, which are merged with the publisher's own stats. */
    private val getRenderersDebugStat: () -> List<StatsSummary>
) : PublisherControl, PublisherKit.PublisherListener, PublisherCapturer.CaptureFrameListener {
    //region Variables
    private val publishingController = PublisherCapturer()

    /**
     * Null until getPublisherOrNull builds one; onPublisherReady and pausePublishing set it back
     * to null.
     */
    private var activePublisher: Publisher? = null
    private var renderer: VideoRenderer? = null

    /**
     * Elapsed-realtime millis at build time; onStreamCreated subtracts it, e.g. built at 5000 and
     * stream created at 5750 gives onProgress(750).
     */
    private var publisherStartTime: Long = 0

    /**
     * awaitPublisherReady sets this true, and its loop keeps polling until onStreamDestroyed or an
     * exception sets it false.
     */
    private val streamActive = AtomicBoolean(false)

    init {
        // onPublisherReady clears this listener, and getPublisherOrNull registers it again on
        // every new build.
        publishingController.setFrameListener(this)
    }
    //endregion

    //region PublisherControl implementation
    override fun getPublisherOrNull(): Publisher? =
        run {
            Timber.d("createPublisher")
            val pub = activePublisher
            // Builds only when no publisher exists and mic or camera is enabled; otherwise it
            // reports progress 1 and returns null, even if a publisher already exists.
            return if (pub == null && canPublish()) {
                VideoRenderer(context).also { r ->
                    renderer = r
                    publishingController.setFrameListener(this@OpenTokPublisher)
                    activePublisher = Publisher.Builder(context)
                        .name(gssNetworkFacade.localParticipant.participantId)
                        .capturer(publishingController)
                        .renderer(r)
                        .build()
                        .apply {
                            setPublisherListener(this@OpenTokPublisher)
                            // A null mic or camera state counts as off for the initial audio and
                            // video flags.
                            setPublishAudio(gssNetworkFacade.micStateMachine.micOn.value ?: false)
                            setPublishVideo(gssNetworkFacade.cameraStateMachine.cameraOn.value ?: false)
                        }
                }
                // The timer restarts only when a new publisher is built.
                publisherStartTime = SystemClock.elapsedRealtime()
                activePublisher
            } else {
                mHLVideoServiceListener.onProgress(1)
                null
            }

        }

    override fun onPublisherReady() {
        Timber.d("destroyPublisher")
        try {
            // The finally block clears the publisher and the frame listener even if detaching or
            // releasing the surface throws.
            activePublisher?.setPublisherListener(null)
            renderer?.releaseSurface()
        } catch (e: Exception) {
            Timber.e(e, "Error while shutting down OpenTok")
        } finally {
            activePublisher = null
            publishingController.setFrameListener(null)
        }
    }

    override fun getPublisher(): Publisher? =
        activePublisher

    override fun startPublishing() {
        Timber.d("enableVideo")

        // Acts only when a publisher exists with video off; with no publisher, null is not false,
        // so nothing happens.
        if (activePublisher?.publishVideo == false) {
            startPublishingVideo()
            renderer?.setPipVisible(true)
        }
    }

    override fun stopPublishing() {
        // Turns audio publishing on; video is left as it is.
        activePublisher?.setPublishAudio(true)
    }

    override fun destroyPublisher() {
        Timber.d("disableVideo")
        // Stops the stats analysis, turns video off, hides the PiP and stops capture, through
        // stopPublishingVideo.
        stopPublishingVideo()
    }
    /**
     * True only when a publisher exists with audio off; with no publisher, null is not false, so
     * this returns false.
     */
    override fun isPublishing() = activePublisher?.publishAudio == false

    override fun pausePublishing() {
        // Unlike onPublisherReady, this leaves the renderer surface and the capturer's frame
        // listener in place.
        activePublisher?.setPublisherListener(null)
        activePublisher = null
    }

    override fun releasePublisher() {
        activePublisher?.setPublishAudio(false)
    }
    //endregion


    private fun canPublish() =
        gssNetworkFacade.micStateMachine.micEnabled || gssNetworkFacade.cameraStateMachine.cameraEnabled

    //region OpenTok PublisherKit.PublisherListener overrides
    override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {
        Timber.v("onStreamCreated ${stream.streamId}  myName: $participantName stream name: ${stream.name}")
        logSender.sendCallLogEvent(LogLevel.DEBUG, "PublisherListener.onStreamCreated & CreationTime: ${stream.creationTime} & StreamId: ${stream.streamId}")
        logSender.sendCallLogEvent(LogLevel.DEBUG, "Cores: ${DeviceInfo.getNumberOfCPUCores()}, maxfreq: ${DeviceInfo.getCPUMaxFreqGHzString()},hardware profile set to: ${gssNetworkFacade.deviceCallProfileLimit}")
        gssNetworkFacade.onOpenTokStreamCreated(stream.streamId)
        // Each created stream gets a fresh analyzer over the same capturer and collector,
        // replacing the previous one.
        callStatsReceiver.analyzer = CallQualityAnalyzer(publishingController, callStatsReceiver)
        activePublisher?.run {
            // Analysis starts here only if video is already on; otherwise startPublishingVideo
            // starts it later.
            if (publishVideo) { // if video publishing is enabled
                callStatsReceiver.startAnalysis()
            }
            // Here a null mic state defaults to audio on, while at build time it defaults to off.
            setPublishAudio(gssNetworkFacade.micStateMachine.micOn.value ?: true)
        }

        publishingController.capturing = true

        publisherKit.setVideoStatsListener(callStatsReceiver)
        publisherKit.setAudioStatsListener(callStatsReceiver)

        // Milliseconds from build to stream creation, narrowed to Int for the progress callback.
        val progressValue = (SystemClock.elapsedRealtime() - publisherStartTime).toInt()
        mHLVideoServiceListener.onProgress(progressValue)
    }

    override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {
        Timber.v("onStreamDestroyed ${stream.streamId} myName: $participantName")
        logSender.sendCallLogEvent(LogLevel.DEBUG, "PublisherListener.onStreamDestroyed & StreamId: ${stream.streamId}")
        callStatsReceiver.stopAnalysis()
        // Ends the wait loop in awaitPublisherReady.
        streamActive.set(false)

    }

    override fun onDebugStatsUpdated(debugStats: StatsSummary) {
        // the publisher's own stats come first, followed by the renderers' stats
        val combined = mutableListOf(debugStats).apply { addAll(getRenderersDebugStat()) }
        gssNetworkFacade.updateDebugStats(combined)
    }

    override fun onError(publisherKit: PublisherKit, opentokError: OpentokError) {      // this is sent by opentok sdk.
        Timber.e("Publisher exception: ${opentokError.message}")
        // the stream may be null here
        logPublisherError(opentokError, "PublisherListener.onError & StreamId: ${if(publisherKit.stream == null) "null" else publisherKit.stream.streamId}")
    }

    override suspend fun awaitPublisherReady(): Unit? {
        // Returns Unit if the loop ends within 1000 ms, polling every 100 ms, and null on timeout.
        // The flag is set true on entry, so a stream destroyed before this call does not end the
        // wait.
        return withTimeoutOrNull(STREAM_DISCONNECT_TIMEOUT_MS) {
            try {
                streamActive.set(true)
                while (streamActive.get()) {
                    delay(POLL_INTERVAL_MS) // to avoid busy-wait CPU usage
                }
            } catch (e: Exception) {
                // Any exception thrown by delay, including cancellation, is logged and clears the
                // flag.
                Timber.e(e, "Error while waiting for stream disconnect")
                streamActive.set(false)
            }
        }
    }
    //endregion

    //region Private methods
    private val participantName: String
        get() = gssNetworkFacade.localParticipant.name ?: ""

    private fun startPublishingVideo() {
        Timber.d("startPublishingVideo")
        // Analysis starts before video is switched on, and capture starts last.
        callStatsReceiver.startAnalysis()
        activePublisher?.setPublishVideo(true)
        publishingController.startCapture()
    }

    private fun stopPublishingVideo() {
        callStatsReceiver.stopAnalysis()
        activePublisher?.setPublishVideo( false)
        renderer?.setPipVisible(false)
        // Runs in the reverse order of startPublishingVideo: analysis stops first and capture
        // stops last.
        publishingController.stopCapture()
    }
    //endregion

    override fun setBufferRing(ring: BufferRing?) {
        publishingController.setBufferRing(ring)
        // A null ring also turns off ring use in the capturer.
        publishingController.setUseBufferRing(ring != null)
    }

    override fun setVideoQuality(quality: Int) {
        // The quality value is passed unchanged to the capturer's setRotation.
        publishingController.setRotation(quality)
    }

    override fun setAudioMuted(muted: Boolean) {
        // true selects the screen video type and false selects the camera type.
        Timber.d("Set screen sharing mode ${muted} for $activePublisher")
        // This will change the type of the video feed being sent into the session.
        // Set the type to camera for a video feed that comes from a camera.
        // Set the type to screen for a video feed that is not from a camera.
        activePublisher?.setPublisherVideoType(
            if (muted)
                PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen
            else PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeCamera
        )
    }

    override fun onParticipantStreamChanged(participant: StateParticipant, streamId: String?) {
        // If there is no publisher stream and streamId is null, both sides are null and still
        // match, so the PiP still follows the participant's camera state.
        if (activePublisher?.stream?.streamId == streamId) {
            renderer?.setPipVisible(participant.isCameraOn())
        }
    }

    private fun logPublisherError(e: OpentokError, related: String) {
        // Passes the context text, the OpenTok message and the error code to the listener as one
        // string.
        mHLVideoServiceListener.onMessage("$related & Error: ${e.message} & ErrorCode: ${e.errorCode}")
    }

    companion object {
        /**
         * Upper bound for awaitPublisherReady's wait.
         */
        const val STREAM_DISCONNECT_TIMEOUT_MS = 1000L
        /**
         * Sleep between checks of streamActive, so one wait makes at most about ten checks.
         */
        const val POLL_INTERVAL_MS = 100L
    }

}
