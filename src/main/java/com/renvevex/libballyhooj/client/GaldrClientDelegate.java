/*
 * Declares the callbacks a client reports to: three void notifications for connection progress and
 * protocol errors, then handlers that return a value, for refreshes, diagnostics, and changes to
 * the account, contacts, contact requests, enterprises, groups, sessions, video requests, messages
 * and workboxes. Most event handlers take the affected user's id first as a Serializable, so its
 * concrete type is left to the caller.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.SessionMessage;

import java.io.Serializable;
import java.util.HashMap;

public interface GaldrClientDelegate {

    /**
     * These three return nothing, unlike every handler below them.
     */
    void onGaldrClientConnecting();
    void onGaldrClientConnected();
    void onGaldrClientProtocolError(String errorMessage);

    boolean clientGlobalRefresh();
    /**
     * The diagnostic handlers hand back data: a summary map, or screenshot bytes.
     */
    HashMap<String, Object> clientDiagnosticGetSummary();
    boolean clientDiagnosticGetLogs(String eMail);
    byte[] clientDiagnosticScreenshot();

    boolean clientAccountChanged(Account account);

    boolean clientUserRefresh(Serializable userId);
    boolean clientContactRefresh(Serializable userId);
    boolean clientContactRequestRefresh(Serializable userId);
    boolean clientEnterpriseRefresh(Serializable userId);
    /**
     * enterpriseId is a boxed Integer, so null compiles.
     */
    boolean clientEnterpriseContactRefresh(Serializable userId, Integer enterpriseId);

    /**
     * Added and changed pass a full BriefContact; removed passes only the contact's id.
     */
    boolean clientContactAdded(Serializable userId, BriefContact bC);
    boolean clientContactRemoved(Serializable userId, Serializable contactId);
    boolean clientContactChanged(Serializable userId, BriefContact bC);

    boolean clientContactRequestAdded(Serializable userId, ContactRequest cR);
    boolean clientContactRequestRemoved(Serializable userId, Serializable requestId);

    boolean clientEnterpriseChanged(Serializable userId, Enterprise enterprise);
    boolean clientGroupChanged(Serializable userId, Group group);

    boolean clientSessionCreated(Serializable userId, GaldrSession session);
    boolean clientSessionRemoved(Serializable userId, String sessionId);
    boolean clientSessionUpdated(Serializable userId, GaldrSession session);
    /**
     * Canceled and declined carry a reason, and declined adds an int code and a title; accepted
     * passes the session label, not the session id.
     */
    boolean clientSessionVideoRequested(Serializable userId, String sessionLabel, String videoRequestId, String sessionId, BriefContact requestingUser);

    boolean clientSessionVideoRequestCanceled(Serializable userId, String sessionId, String videoRequestId, String reason);
    boolean clientSessionVideoRequestDeclined(Serializable userId, String sessionId, String videoRequestId, String reason, int code, final String reasonTitle);
    boolean clientSessionVideoRequestAccepted(Serializable userId, String sessionLabel, String videoRequestId);

    boolean clientSessionMessageReceived(Serializable galdrUserId, SessionMessage message);
    /**
     * Here the leading id is named galdrUserId, and the user whose chat was deleted arrives
     * separately as the last argument.
     */
    boolean clientSessionChatDeleted(Serializable galdrUserId, String sessionId, Serializable userId);
    boolean clientSessionBatchMessageFlagUpdated(Serializable userId, String tileId, int messageFlag);
    /**
     * Unlike its neighbours, this handler takes no leading user id.
     */
    boolean clientSessionMessageFlagUpdated(String tileId, Serializable messageId, String userChatId, Serializable flag);

    boolean remoteWorkboxUpdated(Serializable userId, Serializable workboxId, String workboxToken);
    /**
     * isEdit is a Serializable, not a boolean, and customFields is a mutable HashMap.
     */
    boolean remoteWorkboxMessageUpdated(Serializable userId, Serializable workboxId, Serializable messageId, String workboxToken, HashMap<String, Object> customFields, Serializable isEdit);

}
