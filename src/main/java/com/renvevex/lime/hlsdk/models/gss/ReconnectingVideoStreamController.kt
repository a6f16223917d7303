/*
 * Drives connection and reconnection of the OpenTok video session for an HLGssVideoManager, and
 * decides when stream errors end the call. connectToOpenTok clears the old session, installs the
 * custom audio device and starts a new OpenTokSessionManager, which reports back through the
 * EventListener callbacks here. A stream error in onMessage schedules one reconnect five seconds
 * later and starts a 90-second timer. Once that timer fires, giveUp is set and the next error ends
 * the call instead. onReset marks the first frame as received, clears giveUp and cancels the
 * timer.
 */
package com.renvevex.lime.hlsdk.models.gss

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.opentok.android.AudioDeviceManager
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.gss.av.AudioDevice2
import com.renvevex.lime.hlsdk.models.gss.av.OpenTokSessionManager
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioCaptureDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioFocusHelper
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioPlaybackDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioRecordWrapper
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioRouteDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioSessionDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.RenderAudioDevice
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class ReconnectingVideoStreamController(val videoManager: HLGssVideoManager) : EventListener, Resettable {

    var reconnectAttempts = 0
    private var reconnectTimer: Timer? = null
    @Volatile
    private var giveUp = false
    private var connectAttempts = 0
    private var videoEstablished = false
    /**
     * While one delayed reconnect is pending, further errors queue no additional one.
     */
    private var reconnectScheduled = false

    fun connectToOpenTok() {
        Timber.d("attempting to connect to opentok")
        // Watchdog: if no progress arrives within 3000 ms plus reconnectAttempts, e.g. 3002 ms
        // after two attempts, retryConnect runs on the main thread. It is skipped when video is
        // already established or camera permission is missing.
        if (!videoEstablished && videoManager.cameraStateMachine.permissionGranted) {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.postDelayed({
                if (!videoEstablished) {
                    retryConnect()
                }
            }, (3_000 + reconnectAttempts).toLong())
        }
        connectAttempts++

        var wasPublishing = false
        // The publishing state is read before clearSession, so the new session knows whether the
        // old one was publishing.
        if (videoManager.videoStreamService is PublisherControl) {
            wasPublishing = (videoManager.videoStreamService as PublisherControl).isPublishing
        }

        (videoManager.videoStreamService as? GssSession)?.clearSession()

        // Without a context nothing is started, although connectAttempts has already been counted
        // and the old session cleared.
        HLGssVideoManager.context?.let { context ->
            configureAudioDevice(context)
            startVideoStream(context, wasPublishing)
        }
    }

    override fun reset() {
        reconnectAttempts = 0
        reconnectTimer?.cancel()
        reconnectTimer = null
        giveUp = false
        connectAttempts = 0
        videoEstablished = false
    }

    /**
     * Clears giveUp and stops the give-up timer, so later errors start a fresh 90-second window,
     * and then announces FirstFrameReadyEvent.
     */
    override fun onReset() {
        videoManager.firstFrameReceived = true
        giveUp = false
        cancelReconnectTimer()
        videoManager.fireEvent(FirstFrameReadyEvent(), false)
    }

    override fun onProgress(progress: Int) {
        Timber.d("ANDRSDK-863 onVideoEstablished %s", progress)
        // Setting this stops pending watchdogs from retrying, and keeps later connectToOpenTok
        // calls from posting new ones until reset.
        videoEstablished = true
        videoManager.onOpenTokVideoEstablished(progress)
    }

    override fun onSubscriberVideoChanged() {
        videoManager.fireEvent(ParticipantStreamChangedEvent(), false)
    }

    /**
     * Handles a stream error: ends the call once reconnecting was given up, otherwise schedules a reconnect.
     * @param message the error message
     */
    override fun onMessage(message: String) {
        if (giveUp) {
            Timber.d("ANDRSDK-863 - got a stream error, will give up")
            videoManager.endCall(message)
        } else {
            Timber.d("ANDRSDK-863 - got a stream error, will attempt to reconnect")
            scheduleReconnect()
        }
    }

    fun configureAudioDevice(context: Context) {
        val currentAudioDevice = AudioDeviceManager.getAudioDevice()
        // Installs the composite AudioDevice2 only when the current device is not already one, so
        // repeated reconnects reuse the installed device.
        if (currentAudioDevice == null || currentAudioDevice !is AudioDevice2) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            AudioDeviceManager.setAudioDevice(
                AudioDevice2(
                    AudioSessionDevice(context, AudioPlaybackDevice(context)),
                    AudioRouteDevice(context),
                    RenderAudioDevice(audioManager, AudioFocusHelper()),
                    AudioCaptureDevice(context, AudioRecordWrapper())
                )
            )
        }
    }

    fun startVideoStream(context: Context, alwaysPublisher: Boolean) {
        val sdk = OpenTokSessionManager(context, this, HLClient.hlGaldrClient, videoManager)
        videoManager.videoStreamService = sdk
        // If the previous session was publishing, the mic starts off; otherwise it follows
        // micAllowed.
        videoManager.micOn = videoManager.micStateMachine.micAllowed && !alwaysPublisher
        sdk.onSessionReady(videoManager.gssSessionReadyInfo)
    }

    fun cancelReconnectTimer() {
        reconnectTimer?.let {
            Timber.d("fwd - canceling reconnection timer")
            it.cancel()
            reconnectTimer = null
        }
        // Runs whether or not a timer existed, so every cancel also refreshes the AR channel.
        videoManager.updateARChannel()
    }

    fun retryConnect() {
        // Reports progress one above the attempt count before queuing a reconnect, and this also
        // marks video as established.
        onProgress(reconnectAttempts + 1)
        scheduleReconnect()
    }

    fun scheduleReconnect() {
        startReconnectTimer()// exhaustive timer, once fired we give up trying.
        if (!reconnectScheduled) {
            // before a reconnect, we wait 5 seconds.
            reconnectScheduled = true
            // The flag is cleared only after connectToOpenTok returns, so errors raised during
            // that call do not queue a second reconnect.
            Handler(Looper.getMainLooper()).postDelayed({
                connectToOpenTok()
                reconnectScheduled = false
            }, 5000)
        }
    }

    fun resumeVideoStream() {
        // Republish runs on the main dispatcher, and a service that is not a GssSession is
        // ignored.
        CoroutineScope(Dispatchers.Main).launch {
            (videoManager.videoStreamService as? GssSession)?.republish()
        }
    }

    fun startReconnectTimer() {
        Timber.d("ANDRSDK-863 - startReconnectTimer")
        // A timer that is already running is kept, so repeated errors do not extend the 90-second
        // window.
        if (reconnectTimer == null) {
            cancelReconnectTimer()

            val timerTask = object : TimerTask() {
                override fun run() {
                    // once fired, the next stream error ends the call instead of reconnecting
                    Timber.d("ANDRSDK-863 - handling reconnect timer")
                    giveUp = true
                }
            }

            reconnectTimer = Timer().apply {
                // java.util.Timer runs the task once, on its own thread, after 90,000 ms.
                schedule(timerTask, (90 * 1000).toLong())
            }
        }
    }
}
