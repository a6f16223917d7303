/*
 * Gives each kind of server push its own method, grouped as connection status, chats and alerts,
 * direct streams, participants and hosts, reception, screenshots, and session readiness and state.
 * Most of the methods take the session key first and the sender's key second. The screenshot and
 * stream-message pushes are keyed instead by a token or a stream id.
 */
package com.renvevex.libballyhooj.gss;

import com.renvevex.libballyhooj.gss.models.ChatMessage;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives what the session server pushes to GssClient. A boolean result tells whether the push
 * was handled.
 */
public interface GssClientDelegate {
    boolean onGssClientConnected();

    boolean onGssClientConnecting();

    /**
     * Takes the error as text rather than as an exception object.
     */
    boolean onGssClientProtocolError(String error);

    boolean gssChatMessageReceived(String sessionKey, String fromKey, String fromName, ChatMessage message);

    boolean gssStreamClosed(String sessionKey, String fromKey, String streamType, String option);

    boolean gssStreamRequested(String sessionKey, String fromKey, String streamType, String option);

    /**
     * Keyed by stream id rather than by session; messageType is boxed and so may be null, and the
     * payload comes as a stream next to its meta array.
     */
    boolean gssStreamMessage(String streamId, String fromKey, Integer messageType, Object[] meta, InputStream stream);

    boolean gssHostChanged(String sessionKey, String fromKey, String hostKey);

    boolean gssParticipantMuted(String sessionKey, String fromKey, String fromName, String by);

    /**
     * Takes a RejectedReason and a free-text detail; RejectedReason.fromId maps null or unmatched
     * ids to UNKNOWN.
     */
    boolean gssParticipantRejected(String sessionKey, String fromKey, String fromName, RejectedReason code,
                                   String detail, String deviceId);

    boolean gssReceptionCancelled(String sessionKey, String senderKey, String receiverKey);

    boolean gssReceptionRequested(String fromKey, String fromName, ReceptionUser receptionUser);

    boolean gssScreenshotCanceled(String screenshotToken, String userId, String toClientId, String streamId);

    boolean gssScreenshotCaptured(String screenshotToken, String userId, String fromClient, String resourceId,
                                  String msgToken, String resourceName);

    boolean gssScreenshotRequested(String screenshotToken, String userId, String fromClient, String fromMsgToken);

    boolean gssSessionAlertMessage(String sessionKey, String fromKey, String fromName, int level);

    boolean gssClientSessionChat(String sessionKey, String fromKey, String fromName, String body);

    /**
     * This is the only method that returns an Object rather than a boolean, so a command push can
     * produce a value; the arguments arrive keyed by name.
     */
    Object gssClientSessionCommand(String sessionKey, String fromKey, String fromName, String command,
                                   HashMap<String, Object> arguments);

    boolean gssSessionVideoEnded(String sessionKey, String fromKey, String fromName);

    /**
     * readyInfo bundles the video session id and token, the flags, the priority and the initial
     * state; version is boxed and may be null.
     */
    boolean gssSessionReady(String sessionKey, String fromKey, String fromName, GssSessionReadyInfo readyInfo,
                            String type, Integer version);

    /**
     * Delivers several GssStateCommand changes at once, with a uid and the schema number, whereas
     * gssClientStateChanged carries a single command.
     */
    boolean gssClientStateBatchChanged(String sessionKey, String fromKey, String fromName,
                                       ArrayList<GssStateCommand> commands, String uid, int schema);

    boolean gssClientStateChanged(String sessionKey, String fromKey, String fromName, GssStateCommand command,
                                  int schema);

    /**
     * Brings a whole GssSessionState rather than individual commands; schema is boxed here but is
     * an int in the two change methods.
     */
    boolean gssStateRefreshed(String sessionKey, String fromKey, GssSessionState state, Integer schema);
}
