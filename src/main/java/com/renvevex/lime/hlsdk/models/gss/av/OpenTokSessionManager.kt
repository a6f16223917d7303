/*
 * Bridges an OpenTok video session to the GSS layer: it opens a session from GSS ready info,
 * publishes the local publisher held by OpenTokPublisher, and subscribes to every remote stream
 * except the local participant's own. Remote subscribers are kept in a map keyed by stream id, and
 * their SubscriberVideoRenderer instances are kept in a separate list. This one object receives
 * all session, connection, subscriber and video callbacks. Connection and video callbacks go to
 * logging delegates, while stream callbacks create or tear down subscribers, their call-stats
 * entries and remote buffers. The required order is onSessionReady, then connectSession, then the
 * session's onConnected, which sets connected and calls publish; publish throws before that point.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.content.Context
import android.text.TextUtils
import com.opentok.android.AudioDeviceManager
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit
import com.opentok.android.VideoUtils
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.misc.Environment
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.models.galdr.CallLogSink
import com.renvevex.lime.hlsdk.models.gss.EventListener
import com.renvevex.lime.hlsdk.models.gss.GssHostCallbacks
import com.renvevex.lime.hlsdk.models.gss.GssSession
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.PublisherControl
import com.renvevex.lime.hlsdk.models.gss.ViewProvider
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsCollector
import com.renvevex.lime.hlsdk.models.gss.av.delegates.ConnectionLogger
import com.renvevex.lime.hlsdk.models.gss.av.delegates.VideoListenerLogger
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.BufferRing
import java.util.HashMap
import timber.log.Timber

/**
 * The renderer list and stats collector can be passed in and shared with the caller; by default
 * each manager creates fresh ones.
 */
public class OpenTokSessionManager(
    private val context: Context,
    private val serviceListener: EventListener,
    private val logSender: CallLogSink,
    private val networkFacade: GssHostCallbacks,
    private val renderers: ArrayList<SubscriberVideoRenderer> = ArrayList<SubscriberVideoRenderer>(),
    private val callStatsReceiver: CallStatsCollector = CallStatsCollector(),
) : GssSession, Session.SessionListener, SubscriberKit.SubscriberListener,
    Session.ConnectionListener, SubscriberKit.VideoListener, PublisherControl {

    /**
     * Receives the session's connection created and destroyed events and logs them through
     * logSender.
     */
    private val connectionDelegate = ConnectionLogger(logSender)

    /**
     * The subscriber video enable, disable and warning callbacks are forwarded here;
     * VideoListenerLogger decides when the lambda runs, and the lambda notifies
     * serviceListener.onSubscriberVideoChanged.
     */
    private val videoStatsDelegate = VideoListenerLogger(logSender) {
        serviceListener.onSubscriberVideoChanged()
    }

    /**
     * Owns the local publisher, and the PublisherControl methods below delegate to it. The
     * debug-stats lambda reads renderers each time it is called, so it sees the current list and
     * skips renderers whose stats is null.
     */
    private val publisherController = OpenTokPublisher(
        context,
        serviceListener,
        logSender,
        callStatsReceiver,
        networkFacade,
        getRenderersDebugStat = {
            renderers.mapNotNull { vr -> vr.stats }
        }
    )

    /**
     * Set in connectSession and cleared in onDisconnected; onSessionReady builds a new session
     * only while this is null.
     */
    private var openTokSession: Session? = null
    private var openTokSessionId: String? = null
    /**
     * Passed to each new renderer in subscribeSilently and pushed to existing renderers by
     * updateRenderers.
     */
    private var renderingEnabled = true

    /**
     * Entries are added in subscribeSilently, removed in onStreamDropped and cleared in
     * cleanupAllSubscribers.
     */
    private val subscribers = HashMap<String, Subscriber>()

    /**
     * Written only by the session onConnected and onDisconnected callbacks; publish, republish and
     * reconnect check it.
     */
    private var connected = false

    /**
     * Listeners are detached before destroy so that no further callback reaches this manager for
     * the destroyed subscriber. Pass unsubscribe=false when the session has already dropped the
     * stream, as onStreamDropped does. The subscribers map is not touched here, so the caller must
     * remove the entry.
     */
    fun cleanupSubscriber(openTokSubscriber: Subscriber?, unsubscribe: Boolean) {
        Timber.d("cleanupSubscriber")
        if (openTokSubscriber != null) {
            Timber.d("unsubscribing from: %s", openTokSubscriber.stream.streamId)

            openTokSubscriber.setAudioStatsListener(null)
            openTokSubscriber.setVideoStatsListener(null)
            openTokSubscriber.setVideoListener(null)

            // Stats, subscription and remote buffer are all released under the same stream id used
            // as the map key.
            callStatsReceiver.removeSubscriber(openTokSubscriber.stream.streamId)

            if (unsubscribe) {
                openTokSession?.unsubscribe(openTokSubscriber)
            }

            BufferManager.removeRemoteBuffer(
                openTokSubscriber.stream.streamId
            )

            openTokSubscriber.setSubscriberListener(null)
            openTokSubscriber.destroy()
        }
    }

    override fun isConnected(): Boolean =
        connected

    /**
     * The value comes from callStatsReceiver.getTotalBandwidth(), not from a clock.
     */
    override fun getSessionTimeMillis(): Long =
        callStatsReceiver.getTotalBandwidth()

    /** Update renderer of all subscribed streams */
    private fun updateRenderers() {
        for (entry in subscribers.entries) {
            val subscriber = entry.value
            // The cast holds for every map entry, because subscribeSilently always builds
            // subscribers with a SubscriberVideoRenderer.
            val videoRenderer = subscriber.renderer as SubscriberVideoRenderer
            videoRenderer.setUseGlView(renderingEnabled)
        }
    }

    /** Turns rendering of subscribed streams back on */
    override fun onSessionError() {
        // Only a change from false to true touches the renderers, so repeated calls do nothing;
        // the matching switch-off is in disconnect.
        if (!renderingEnabled) {
            renderingEnabled = true
            updateRenderers()
        }
    }

    private fun cleanupAllSubscribers(unsubscribe: Boolean) {
        for (entry in subscribers.entries) {
            cleanupSubscriber(entry.value, unsubscribe)
        }
        // The map is cleared after the loop because removing entries while iterating over entries
        // would throw ConcurrentModificationException.
        subscribers.clear()
    }

    private fun reportError(error: OpentokError, prefixMessage: String) {
        // For example, the prefix "SessionListener.onError " produces "SessionListener.onError &
        // Error: <message> & ErrorCode: <code>".
        serviceListener.onMessage(prefixMessage + "& Error: " + error.message + " & ErrorCode: " + error.errorCode)
    }

    /** Subscriber */
    override fun onConnected(subscriberKit: SubscriberKit?) {
        // subscriber successfully subscribed to a stream
    }

    /** Subscriber */
    override fun onError(subscriberKit: SubscriberKit, opentokError: OpentokError) {
        Timber.e(
            "onError subscriberKit: %s - %s -- %s\n%s", opentokError.errorCode,
            opentokError.message, opentokError.errorDomain, subscriberKit.stream.streamId
        )

        // The lookup only checks that the stream is still tracked, so an error on a stream that
        // was already dropped is reported instead of retried.
        val subscriber = subscribers[subscriberKit.stream.streamId]

        // Only a timeout on a still-tracked subscriber is retried, by re-registering the listeners
        // and subscribing the same object again; any other error goes to reportError.
        if (opentokError.errorCode == OpentokError.ErrorCode.ConnectionTimedOut &&
            subscriber != null
        ) {
            // try resubscribing
            val osh = subscriberKit as Subscriber
            osh.setSubscriberListener(this)
            osh.setVideoListener(this)
            openTokSession?.subscribe(osh)
        } else {
            reportError(opentokError, "SubscriberListener.onError ")
        }
    }

    /** Subscriber */
    override fun onDisconnected(subscriberKit: SubscriberKit?) {
        // subscriber was disconnected!
    }

    /** Subscriber */
    override fun onStreamDestroyed(streamId: String) {
        val subscriber = subscribers[streamId]
        // Only video is switched off; audio and the subscription itself stay, and unknown stream
        // ids are ignored.
        subscriber?.subscribeToVideo = false
    }

    /** Subscriber */
    override fun unsubscribeStream(streamId: String) {
        val subscriber = subscribers[streamId]
        subscriber?.subscribeToVideo = false
    }

    /** Subscriber */
    override fun subscribeStream(streamId: String) {
        val subscriber = subscribers[streamId]
        // This is the only place video is turned back on after subscribeSilently starts the stream
        // muted.
        subscriber?.subscribeToVideo = true
    }

    override fun onParticipantJoinedStream(participant: StateParticipant?, streamId: String?) {
        // The first renderer whose stream id matches and that uses the GL view takes the
        // participant, and the method stops there. Otherwise a non-null participant goes to the
        // publisher controller. TextUtils.equals also treats two null ids as equal.
        for (renderer in renderers) {
            if (TextUtils.equals(renderer.streamId, streamId) && renderer.isUseGlView) {
                renderer.setParticipant(participant)
                return
            }
        }
        if (participant != null) {
            publisherController.onParticipantStreamChanged(participant, streamId)
        }
    }

    /** GSS Session */
    override fun onSessionReady(readyInfo: GssSessionReadyInfo?) {
        Timber.d("connectToService %s", readyInfo)
        if (readyInfo == null) {
            Timber.w("failed to connect to OpenTok: GssSessionReadyInfo is null")
            return
        }

        // The session id is updated on every ready info, even when an existing session is kept.
        openTokSessionId = readyInfo.openTokSessionId

        if (openTokSession == null) {
            // The datacenter label is read from the "hl_data_center" shared setting, falling back
            // to the default label whenever the read gives null.
            val datacenterName =
                SharedPrefsUtil.readSharedSetting(context.applicationContext, "hl_data_center", Environment.DEFAULT_DATACENTER.label)
            try {
                // Exceptions while building or connecting are logged and swallowed, which leaves
                // openTokSession null so that a later ready info can try again.
                connectSession(datacenterName ?: Environment.DEFAULT_DATACENTER.label, readyInfo)
            } catch (e: Exception) {
                Timber.e(e)
            }
        } else {
            Timber.d("we were already connected")
        }
    }

    /** Subscriber video */
    override fun onVideoDataReceived(subscriberKit: SubscriberKit?) {
        // The non-null assertions throw if the SDK passes null here; the warning callbacks below
        // pass their argument through unchanged.
        videoStatsDelegate.onVideoDataReceived(subscriberKit!!)
    }

    /** Subscriber video */
    override fun onVideoDisabled(subscriberKit: SubscriberKit?, reason: String?) {
        videoStatsDelegate.onVideoDisabled(subscriberKit!!, reason!!)
    }

    /** Subscriber video */
    override fun onVideoEnabled(subscriberKit: SubscriberKit?, reason: String?) {
        videoStatsDelegate.onVideoEnabled(subscriberKit!!, reason!!)
    }

    /** Subscriber video */
    override fun onVideoDisableWarning(subscriberKit: SubscriberKit?) {
        videoStatsDelegate.onVideoDisableWarning(subscriberKit)
    }

    /** Subscriber video */
    override fun onVideoDisableWarningLifted(subscriberKit: SubscriberKit?) {
        videoStatsDelegate.onVideoDisableWarningLifted(subscriberKit)
    }

    /** Session */
    override fun onError(session: Session, error: OpentokError) {
        Timber.e("Session exception: %s\nthis: $this", error.message)
        reportError(error, "SessionListener.onError ")
    }

    /** Access to local participant */
    private val localParticipantName: String get() = networkFacade.localParticipant.name ?: ""

    /** GSS Session */
    private fun connectSession(datacenterName: String, readyInfo: GssSessionReadyInfo) {

        // An unknown datacenter label gives no config, so no session is created and openTokSession
        // stays null.
        val config = Environment.ENVIRONMENT_CONFIG[datacenterName]
        if (config == null) {
            Timber.e("environment config is empty for %s, can't create opentok service!", datacenterName)
            return
        }

        val openTokSession =
            Session.Builder(
                context,
                config["opentok_api_key"],
                readyInfo.openTokSessionId)
                .setIpWhitelist(true)
                .build()

        // Listeners are attached before connect so the session's onConnected callback reaches this
        // object.
        openTokSession.setSessionListener(this)
        openTokSession.setConnectionListener(this)
        openTokSession.connect(readyInfo.openTokToken)

        // The local val shadows the field, and the field is assigned only after connect has been
        // called.
        this.openTokSession = openTokSession

        Timber.d(">>>ANDRSDK-1437 opentok session id: %s", openTokSession.sessionId)
    }

    /** Turns rendering of subscribed streams off */
    override fun disconnect() {
        // Only switches the renderers off the GL view; the OpenTok session stays connected.
        if (renderingEnabled) {
            renderingEnabled = false
            updateRenderers()
        }
    }

    /** Session */
    override fun onConnected(session: Session) {
        // joined a session! listening to streams
        Timber.d("onConnected(Session) on: $this")
        // Must be set before publish(), which throws while connected is false.
        connected = true

        // Tells the camera state machine that the session is connected; the mic state machine gets
        // the same flag through f.
        networkFacade.cameraStateMachine.setSessionConnected(true)
        networkFacade.micStateMachine.f(true)

        publish()
        logSender.sendCallLogEvent(LogLevel.DEBUG, "SessionListener.onConnected")
    }

    fun publish() {
        Timber.d("publish")

        // Precondition: the session must already be connected through the onConnected callback.
        if (!connected) {
            throw IllegalStateException(
                "OpenTok has to be connected and the local GSS participant has to be created before we publish"
            )
        }

        // With no publisher, nothing is published and no error is raised.
        val publisher = publisherController.getPublisherOrNull()
        if (publisher != null) {
            val activeSession = openTokSession
            if (activeSession != null) {
                activeSession.publish(publisher)
            } else {
                Timber.e("session is null")
            }
        }
    }

    /** Session */
    override fun onDisconnected(session: Session) {
        // disconnected from a session
        Timber.d("onDisconnected: %s", session.sessionId)
        // Listeners, session and id are cleared so that the next onSessionReady builds a fresh
        // session.
        connected = false

        networkFacade.cameraStateMachine.setSessionConnected(false)
        networkFacade.micStateMachine.f(false)

        logSender.sendCallLogEvent(LogLevel.DEBUG, "SessionListener.onDisconnected")

        openTokSession?.setSessionListener(null)
        openTokSession?.setConnectionListener(null)
        openTokSessionId = null
        openTokSession = null
    }

    override suspend fun awaitPublisherReady() {
        publisherController.awaitPublisherReady()
    }

    override suspend fun republish() {
        // Returns without doing anything while not connected.
        if (!connected) {
            Timber.w("republish already in progress")
            return
        }
        // An existing publisher is unpublished, and the code waits until it is ready before
        // startPublishing and publish; with no publisher it goes straight to startPublishing.
        val publisher = publisherController.publisher
        if (publisher != null) {
            openTokSession?.unpublish(publisher)
            publisherController.awaitPublisherReady()
        }
        publisherController.startPublishing()
        publish()
    }

    /** Session */
    override fun onStreamReceived(session: Session, stream: Stream) {
        // new stream
        Timber.v(
            "onStreamReceived(Session, Stream): ${stream.streamId}" +
                    "  myName: $localParticipantName stream name:  " +
                    stream.name
        )

        // A stream named with the local participant's id is this client's own stream, so it is
        // ignored and never subscribed.
        if (stream.name == networkFacade.localParticipant.participantId) {
            // want to kill all streams coming in w/our local participant's name
            Timber.d("this is our old stream. forget it")
            return
        }
        logSender.sendCallLogEvent(
            LogLevel.DEBUG,
            "SessionListener.onStreamReceived & StreamId: ${stream.streamId}"
        )

        subscribeSilently(stream)
    }

    /** Session */
    override fun onStreamDropped(session: Session, stream: Stream) {
        Timber.d(
            "onStreamDropped: %s myName: %s", stream.streamId,
            localParticipantName
        )

        logSender.sendCallLogEvent(
            LogLevel.DEBUG,
            "SessionListener.onStreamDropped & StreamId: ${stream.streamId}"
        )

        // Removes every renderer with this stream id, using the iterator so removal during the
        // loop is allowed.
        val streamIterator = renderers.listIterator()
        while (streamIterator.hasNext()) {
            val streamView = streamIterator.next()
            if (streamView.streamId == stream.streamId) {
                streamIterator.remove()
            }
        }

        // The entry is removed from the map first. Cleanup runs only if the subscriber belongs to
        // this exact stream, and it skips unsubscribing because the session already dropped the
        // stream.
        val subscriber = subscribers.remove(stream.streamId)

        if (subscriber != null && subscriber.stream != null &&
            subscriber.stream == stream
        ) {
            cleanupSubscriber(subscriber, false)
        }
    }

    /** Session */
    override fun onConnectionCreated(session: Session?, connection: Connection?) {
        connectionDelegate.onConnectionCreated(session!!, connection!!)
    }

    /** Session */
    override fun onConnectionDestroyed(session: Session?, connection: Connection?) {
        connectionDelegate.onConnectionDestroyed(session!!, connection!!)
    }

    /** Subscribes to the stream with its audio and video initially turned off. */
    private fun subscribeSilently(stream: Stream) {
        // new stream
        Timber.d("subscribeSilently: %s", stream.streamId)

        // The renderer starts with the current renderingEnabled value, so streams that arrive
        // after disconnect start off the GL view.
        val renderer =
            SubscriberVideoRenderer(
                stream.streamId,
                callStatsReceiver,
                renderingEnabled)

        renderers.add(renderer)

        // The subscriber is built with HLGssVideoManager.context, not the context passed to this
        // manager.
        val subscriber =
            Subscriber.Builder(HLGssVideoManager.context, stream)
                .renderer(renderer)
                .build()

        subscribers[stream.streamId] = subscriber

        // register listening callbacks
        subscriber.setSubscriberListener(this)
        subscriber.setVideoListener(this)
        subscriber.setVideoStatsListener(renderer)
        subscriber.setAudioStatsListener(renderer)

        Timber.d(
            "subscribing to stream: " +
                    stream.streamId +
                    " with name: " +
                    stream.name +
                    " on connection: " +
                    stream.connection.connectionId
        )
        // Audio and video are turned off right after subscribing, so the stream stays silent until
        // subscribeStream enables video. If no session exists, the subscriber is still stored and
        // announced.
        openTokSession?.subscribe(subscriber)
        subscriber.subscribeToVideo = false
        subscriber.subscribeToAudio = false
        // The host receives a StreamView wrapper around the subscriber.
        networkFacade.onOpenTokStreamReceived(StreamView(subscriber))
    }

    override fun setAudioMuted(mute: Boolean) {
        publisherController.setAudioMuted(mute)
    }

    /**
     * Returns an empty string before the first ready info and after onDisconnected.
     */
    override fun getSessionId(): String = this.openTokSessionId ?: ""

    override fun reconnect() {
        // Calls publish only while connected, so publish cannot throw from here.
        if (connected) {
            publish()
        }
    }

    override fun setPreferredResolution(streamId: String, width: Int, height: Int) {
        // Ignored for unknown stream ids.
        val subscriber = subscribers[streamId]
        if (subscriber != null) {
            subscriber.preferredResolution = VideoUtils.Size(width, height)
        }
    }

    override fun setVideoQuality(maxFrameRate: Int) {
        publisherController.setVideoQuality(maxFrameRate)
    }

    override fun getHLStreams(): Collection<ViewProvider> =
        run {
            // A new list is built on each call, with subscribers first and the publisher, when
            // present, last.
            val list = ArrayList<ViewProvider>()
            for (subscriber in subscribers.values) {
                list.add(StreamView(subscriber))
            }
            val publisher = publisherController.publisher
            if (publisher != null) {
                list.add(StreamView(publisher))
            }
            return list
        }

    override fun onParticipantStreamChanged(participant: StateParticipant, streamId: String?) {
        publisherController.onParticipantStreamChanged(participant, streamId)
    }

    override fun getPublisher(): Publisher? {
        return publisherController.publisher
    }

    override fun getPublisherOrNull(): Publisher? {
        return publisherController.getPublisherOrNull()
    }

    override fun onPublisherReady() {
        publisherController.onPublisherReady()
    }

    override fun startPublishing() {
        publisherController.startPublishing()
    }

    override fun isPublishing(): Boolean {
        return publisherController.isPublishing
    }

    override fun destroyPublisher() {
        publisherController.destroyPublisher()
    }

    override fun clearSession() {
        // The teardown order is: release the publisher, unpublish it, call onPublisherReady,
        // destroy it, unsubscribe and destroy all subscribers, detach the session listener,
        // disconnect, stop stats, and clear renderer surfaces.
        Timber.d("andrsdk-218 shutDownOpenTok %s", AudioDeviceManager.getAudioDevice())
        publisherController.releasePublisher()

        val pub = publisherController.publisher
        if (pub != null) {
            openTokSession?.unpublish(pub)
        }

        publisherController.onPublisherReady()

        publisherController.destroyPublisher()
        cleanupAllSubscribers(true)

        Timber.d("andrsdk-218 disconnecting from session")

        openTokSession?.setSessionListener(null)
        openTokSession?.disconnect()

        callStatsReceiver.stop()

        for (renderer in renderers) {
            renderer.clearSurface()
        }
    }

    override fun stopPublishing() {
        publisherController.stopPublishing()
    }

    override fun releasePublisher() {
        publisherController.releasePublisher()
    }

    override fun pausePublishing() {
        publisherController.pausePublishing()
    }

    override fun setBufferRing(bufferRing: BufferRing?) {
        publisherController.setBufferRing(bufferRing)
    }
}
