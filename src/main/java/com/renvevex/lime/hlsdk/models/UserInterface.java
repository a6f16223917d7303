package com.renvevex.lime.hlsdk.models;

import android.content.Context;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.RecentCall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user as the account layer keeps it: tokens, profile, enterprises, contact
 * requests, recent calls and sessions, and the personal help space.
 */
public interface UserInterface {
    Serializable getId();

    String getAuthToken();

    void setAuthToken(String authToken);

    String getRefreshToken();

    void setRefreshToken(String refreshToken);

    /**
     * Takes the auth and refresh tokens from a server reply of the two.
     */
    void updateTokens(Object[] tokens);

    boolean isAnonymous();

    void setFromAccount(Account account);

    /**
     * True while the user's enterprise asks for a disclaimer the user has not accepted.
     */
    boolean needsToAcceptDisclaimer();

    String getName();

    void setName(String name);

    String getUsername();

    void setUsername(String username);

    String getEmail();

    void setEmail(String email);

    Avatar getAvatar();

    void setAvatar(Avatar avatar);

    String getTitle();

    void setTitle(String title);

    String getLocation();

    void setLocation(String location);

    void setMobilePhone(String phone);

    void setStatus(String status);

    Map<Integer, Enterprise> getEnterprises();

    void setEnterprises(Map<Integer, Enterprise> enterprises);

    Enterprise getDefaultEnterprise();

    boolean inEnterprise();

    HashMap<String, ContactRequest> getIncomingContactRequests();

    void setIncomingContactRequests(HashMap<String, ContactRequest> requests);

    HashMap<String, ContactRequest> getOutgoingContactRequests();

    void setOutgoingContactRequests(HashMap<String, ContactRequest> requests);

    ArrayList<RecentCall> getRecentCalls();

    void setRecentCalls(ArrayList<RecentCall> recentCalls);

    HashMap<String, GaldrSession> getRecentGaldrSessions();

    void setRecentGaldrSessions(HashMap<String, GaldrSession> sessions);

    void setHelpSpaceUrl(Context context, String url);

    String getHelpSpaceUrlForGaldr();

    String getHelpSpaceSessionId();

    void setHelpSpaceSessionId(String sessionId);

    void removeHelpSpace();
}
