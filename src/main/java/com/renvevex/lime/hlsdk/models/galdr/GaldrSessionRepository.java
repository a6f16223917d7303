package com.renvevex.lime.hlsdk.models.galdr;

import androidx.lifecycle.LiveData;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Unread counts and latest messages of the user's galdr sessions, as the server reports them, and
 * each session's messages, sent and received, for the out-of-call chat. Sessions are named by id;
 * calls to the server go with the user's token for the session.
 */
public class GaldrSessionRepository implements GaldrSessionStore {
    public final GaldrSessionService service;
    public final Map<String, Integer> unreadCounts = new ConcurrentHashMap<>();
    public final Map<String, SessionMessage> latestMessages = new ConcurrentHashMap<>();
    public final Map<String, GaldrSession> chats = new ConcurrentHashMap<>();
    public final MutableStateFlow<String> activeSessionId = StateFlowKt.MutableStateFlow(null);

    public GaldrSessionRepository(GaldrSessionService service) {
        this.service = service;
    }

    /**
     * A message from someone else that is not read yet adds one to its session's unread count.
     */
    public void onNewMessage(SessionMessage message) {
        latestMessages.put(message.getSessionId(), message);
        addMessage(message.getSessionId(), message);
        Object me = service.client.getCurrentUser().getId();
        if (!message.getReadFlag() && (me == null || !message.getOwnerId().equals(me.toString())))
            unreadCounts.merge(message.getSessionId(), 1, Integer::sum);
    }

    public void setUnreadCountForSession(String userId, String sessionId, int count) {
        unreadCounts.put(sessionId, count);
    }

    public void onChatDeleted(String sessionId, String memberId) {
        unreadCounts.remove(sessionId);
        latestMessages.remove(sessionId);
    }

    /**
     * Hearing the session's latest message clears its unread count.
     */
    public void clearUnreadIfLatest(String sessionId, String messageId, Boolean isHeard) {
        SessionMessage latest = latestMessages.get(sessionId);
        if (Boolean.TRUE.equals(isHeard) && latest != null && latest.getId().equals(messageId))
            unreadCounts.put(sessionId, 0);
    }

    /**
     * The session's token from the recent sessions; an id not among them is taken as the token.
     */
    private String tokenFor(String sessionId) {
        GaldrSession session = service.client.getRecentGaldrSessions().get(sessionId);
        return session == null ? sessionId : session.getToken();
    }

    private GaldrSession chat(String sessionId) {
        return chats.computeIfAbsent(sessionId, id -> new GaldrSession(id, "", new User[0], new Date(), false));
    }

    @Override
    public void addMessage(String sessionId, SessionMessage message) {
        chat(sessionId).addSessionMessage(message);
    }

    @Override
    public void clearMessages() {
        chats.clear();
    }

    /**
     * Loads the session's recent messages and makes it the active session.
     */
    @Override
    public Deferred createSession(String sessionId, String anchor) {
        Deferred deferred = service.getRecentMessageHistory(tokenFor(sessionId), anchor);
        deferred.addCallback(new Callback<List<SessionMessage>>() {
            @Override
            public Object cb(List<SessionMessage> messages) {
                chat(sessionId).addSessionMessages(messages);
                activeSessionId.setValue(sessionId);
                return messages;
            }
        });
        return deferred;
    }

    @Override
    public Deferred deleteSession(String sessionId, String text) {
        return renameSession(sessionId, text);
    }

    @Override
    public StateFlow<String> getActiveSessionId() {
        return activeSessionId;
    }

    @Override
    public StateFlow<List<SessionMessage>> getMessages(String sessionId) {
        return chat(sessionId).getMessageList();
    }

    @Override
    public LiveData<List<GaldrSession>> getSessions() {
        return service.client.getActiveSessions();
    }

    /**
     * Sends the text to the session; the sent message joins the session's messages.
     */
    @Override
    public Deferred renameSession(String sessionId, String text) {
        return service.sendMessage(tokenFor(sessionId), text);
    }
}
