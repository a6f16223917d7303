package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.client.models.SessionMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unread counts and latest messages of the user's galdr sessions, as the server reports them.
 */
public class GaldrSessionRepository {
    public final GaldrSessionService service;
    public final Map<String, Integer> unreadCounts = new ConcurrentHashMap<>();
    public final Map<String, SessionMessage> latestMessages = new ConcurrentHashMap<>();

    public GaldrSessionRepository(GaldrSessionService service) {
        this.service = service;
    }

    /**
     * A message from someone else that is not read yet adds one to its session's unread count.
     */
    public void onNewMessage(SessionMessage message) {
        latestMessages.put(message.getSessionId(), message);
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
}
