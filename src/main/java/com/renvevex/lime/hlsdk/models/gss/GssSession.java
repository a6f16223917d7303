/*
 * Adds session control to PublisherControl: lifecycle calls (ready, reconnect, disconnect, clear),
 * connection and timing queries, and per-stream subscription, teardown and preferred resolution
 * keyed by stream id.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

import java.util.Collection;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface GssSession extends PublisherControl {
    void onSessionReady(GssSessionReadyInfo readyInfo);

    void reconnect();

    void disconnect();

    boolean isConnected();

    long getSessionTimeMillis();

    void clearSession();

    String getSessionId();

    /**
     * Java view of a Kotlin suspend function: the result comes back either directly or, when it
     * suspends, through the continuation, with Kotlin's suspension marker returned instead.
     */
    Object republish(Continuation<? super Unit> continuation);

    void onParticipantJoinedStream(StateParticipant participant, String streamId);

    Collection<ViewProvider> getHLStreams();

    void onSessionError();

    void subscribeStream(final String streamId);

    void unsubscribeStream(final String streamId);

    void onStreamDestroyed(final String streamId);

    void setPreferredResolution(String streamId, final int width, final int height);
}
