/*
 * A user record filled in two steps: a constructor takes the tokens, then setFromAccount copies
 * the profile fields from a server Account. The anonymous flag is fixed by which constructor is
 * used. The enterprise map keeps insertion order, and its first value is the default enterprise,
 * which drives inEnterprise and needsToAcceptDisclaimer. The transient collections are skipped
 * both by Java serialization and by Gson, which skips transient fields by default. Setters that
 * take a map or list store the caller's object itself.
 */
package com.renvevex.lime.hlsdk.models;

import android.content.Context;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.lime.hlsdk.misc.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The account layer's user. Built from the tokens of a sign-in, then filled from the server's
 * account info. NULL_USER stands for nobody signed in. Enterprises, contact requests, recent calls
 * and sessions are not stored; they come again from the server.
 */
public class HLUser implements UserInterface {
    /**
     * A single shared instance with both tokens null, not anonymous, and no profile fields set.
     */
    public static final HLUser NULL_USER = new HLUser(null, null);

    private Serializable id;
    private String authToken;
    private String refreshToken;
    /**
     * Final, so it can only come from a constructor: the one-token constructor sets it true, the
     * others false.
     */
    private final boolean anonymous;
    private String name;
    private String username;
    private String email;
    private String title;
    private String location;
    private String mobilePhone;
    private String status;
    private boolean disclaimerAccepted;
    /**
     * Starts as an empty Avatar instead of null, and setFromAccount keeps the current one when the
     * account has none.
     */
    private Avatar avatar = new Avatar();
    /**
     * A LinkedHashMap keeps insertion order, which getDefaultEnterprise relies on. After
     * setEnterprises the order is that of the map passed in.
     */
    private transient Map<Integer, Enterprise> enterprises = new LinkedHashMap<>();
    private transient HashMap<String, ContactRequest> incomingContactRequests = new HashMap<>();
    private transient HashMap<String, ContactRequest> outgoingContactRequests = new HashMap<>();
    private transient ArrayList<RecentCall> recentCalls = new ArrayList<>();
    private transient HashMap<String, GaldrSession> recentGaldrSessions = new HashMap<>();
    private String helpSpaceUrl;
    private String helpSpaceSessionId;

    /**
     * For restoring a stored user; the lists that were not stored start empty.
     */
    private HLUser() {
        // Field initializers still run in this constructor, so avatar and the transient
        // collections hold empty values, not null.
        this.anonymous = false;
    }

    public HLUser(String authToken, String refreshToken) {
        this.authToken = authToken;
        this.refreshToken = refreshToken;
        this.anonymous = false;
    }

    /**
     * An anonymous user holds an auth token alone.
     */
    public HLUser(String authToken) {
        // The refresh token stays null for an anonymous user.
        this.authToken = authToken;
        this.anonymous = true;
    }

    @Override
    public Serializable getId() {
        return id;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public void updateTokens(Object[] tokens) {
        // Expects at least two String elements, with the auth token first. If the second element
        // fails its cast or index, the auth token has already been replaced.
        this.authToken = (String) tokens[0];
        this.refreshToken = (String) tokens[1];
    }

    @Override
    public boolean isAnonymous() {
        return anonymous;
    }

    @Override
    public void setFromAccount(Account account) {
        // Overwrites every profile field, with null where the account has none. The avatar is the
        // one exception.
        this.id = account.getId();
        this.name = account.getName();
        this.username = account.getUsername();
        this.email = account.getEmail();
        this.title = account.getTitle();
        this.location = account.getLocation();
        this.mobilePhone = account.getPhoneNumber();
        this.status = account.getStatus();
        this.disclaimerAccepted = account.isDisclaimerAccepted();
        if (account.getAvatar() != null)
            this.avatar = account.getAvatar();
    }

    @Override
    public boolean needsToAcceptDisclaimer() {
        Enterprise enterprise = getDefaultEnterprise();
        // False outside any enterprise. For example, a default enterprise with disclaimerEnabled
        // true and disclaimerAccepted false gives true.
        return enterprise != null && enterprise.disclaimerEnabled && !disclaimerAccepted;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public Avatar getAvatar() {
        return avatar;
    }

    @Override
    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public void setMobilePhone(String phone) {
        this.mobilePhone = phone;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public Map<Integer, Enterprise> getEnterprises() {
        return enterprises;
    }

    @Override
    public void setEnterprises(Map<Integer, Enterprise> enterprises) {
        this.enterprises = enterprises;
    }

    /**
     * The first of the user's enterprises, or null outside any.
     */
    @Override
    public Enterprise getDefaultEnterprise() {
        // The loop returns on its first pass; an empty map falls through to null.
        for (Enterprise enterprise : enterprises.values())
            return enterprise;
        return null;
    }

    @Override
    public boolean inEnterprise() {
        return getDefaultEnterprise() != null;
    }

    @Override
    public HashMap<String, ContactRequest> getIncomingContactRequests() {
        return incomingContactRequests;
    }

    @Override
    public void setIncomingContactRequests(HashMap<String, ContactRequest> requests) {
        this.incomingContactRequests = requests;
    }

    @Override
    public HashMap<String, ContactRequest> getOutgoingContactRequests() {
        return outgoingContactRequests;
    }

    @Override
    public void setOutgoingContactRequests(HashMap<String, ContactRequest> requests) {
        this.outgoingContactRequests = requests;
    }

    @Override
    public ArrayList<RecentCall> getRecentCalls() {
        return recentCalls;
    }

    @Override
    public void setRecentCalls(ArrayList<RecentCall> recentCalls) {
        this.recentCalls = recentCalls;
    }

    @Override
    public HashMap<String, GaldrSession> getRecentGaldrSessions() {
        return recentGaldrSessions;
    }

    @Override
    public void setRecentGaldrSessions(HashMap<String, GaldrSession> sessions) {
        this.recentGaldrSessions = sessions;
    }

    /**
     * The server gives the help space as a path; the full link uses the data centre's link host.
     */
    @Override
    public void setHelpSpaceUrl(Context context, String url) {
        this.helpSpaceUrl = Util.getHelpSpaceUrlFromPartial(context, url).toString();
    }

    @Override
    public String getHelpSpaceUrlForGaldr() {
        return helpSpaceUrl;
    }

    @Override
    public String getHelpSpaceSessionId() {
        return helpSpaceSessionId;
    }

    @Override
    public void setHelpSpaceSessionId(String sessionId) {
        this.helpSpaceSessionId = sessionId;
    }

    @Override
    public void removeHelpSpace() {
        // Clears the link and the session id together, so neither is left without the other.
        this.helpSpaceUrl = null;
        this.helpSpaceSessionId = null;
    }
}
