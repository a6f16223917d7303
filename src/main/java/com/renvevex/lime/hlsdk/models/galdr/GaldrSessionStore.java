/*
 * Contract for a store of sessions and their messages. The session list is exposed as LiveData,
 * while the active session id and each session's messages are exposed as StateFlows. Create,
 * delete and rename return Deferreds that complete asynchronously.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import androidx.lifecycle.LiveData;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.util.List;

import kotlinx.coroutines.flow.StateFlow;

public interface GaldrSessionStore {
    void addMessage(String sessionId, SessionMessage message);
    void clearMessages();
    Deferred createSession(String sessionId, String name);
    Deferred deleteSession(String accessToken, String sessionId);
    StateFlow<String> getActiveSessionId();
    StateFlow<List<SessionMessage>> getMessages(String sessionId);
    LiveData<List<GaldrSession>> getSessions();
    Deferred renameSession(String accessToken, String sessionId);
}
