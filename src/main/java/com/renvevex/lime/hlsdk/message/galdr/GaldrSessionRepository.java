/*
 * Contract for session storage. Kotlin suspending calls, seen from Java as methods taking a
 * Continuation and returning Object, authorize, leave and end a session and report a Boolean.
 * Observers expose the session list, a connection-state string and the messages of one session,
 * and two direct writes add a message or clear all sessions.
 */
package com.renvevex.lime.hlsdk.message.galdr;

import androidx.lifecycle.LiveData;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.SessionMessage;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.StateFlow;

public interface GaldrSessionRepository {

    Object authorizeSession(String token, String gatePin, Continuation<? super Boolean> continuation);

    LiveData<List<GaldrSession>> observeSessions();

    Object leaveSession(String gatePin, String sessionToken, Continuation<? super Boolean> continuation);

    Object endSession(String sessionId, String userToken, Continuation<? super Boolean> continuation);

    StateFlow<String> observeConnectionState();

    Flow<List<SessionMessage>> observeSessionMessages(String sessionId);

    void addSessionMessage(String sessionId, SessionMessage sessionMessage);

    void clearSessions();

}
