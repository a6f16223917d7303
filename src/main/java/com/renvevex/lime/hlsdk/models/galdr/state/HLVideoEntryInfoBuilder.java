/*
 * Collects a session id and token, three parallel contact arrays (avatar URLs, display names, ids)
 * and a request array, then passes them all to the HLVideoEntryInfo constructor in
 * createHLVideoEntryInfo. Every setter returns the builder so calls can be chained. The
 * single-value setters wrap one value in a one-element array, and the user setters fill all three
 * contact arrays together. A builder can start empty, from a session id and token, or from the
 * values an existing HLVideoEntryInfo returns.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.User;

import java.io.Serializable;

public class HLVideoEntryInfoBuilder {

    public String[] contactAvatarUrls;
    public String[] contactDisplayNames;
    public String sessionId;
    public String sessionToken;
    public String[] contactIds;
    /**
     * Defaults to an empty request list with NO_REQUEST direction, so an entry built without
     * setGaldrRequestArray still gets a non-null request array.
     */
    public GaldrRequestArray galdrRequestArray = new GaldrRequestArray(new String[] {}, GaldrRequestArray.RequestDirection.NO_REQUEST);

    public HLVideoEntryInfoBuilder() {
    }

    /**
     * Takes each field from the given entry's getters so the entry can be rebuilt with some values
     * changed; the arrays are assigned as returned, with no copy made here.
     */
    public HLVideoEntryInfoBuilder(HLVideoEntryInfo hlVideoEntryInfo) {
        this.sessionId = hlVideoEntryInfo.getSessionId();
        this.sessionToken = hlVideoEntryInfo.getSessionToken();
        this.contactDisplayNames = hlVideoEntryInfo.getContactDisplayNames();
        this.contactAvatarUrls = hlVideoEntryInfo.getContactAvatarUrls();
        this.contactIds = hlVideoEntryInfo.getContactIds();
        this.galdrRequestArray = hlVideoEntryInfo.getGaldrRequestArray();
    }

    /**
     * Leaves the three contact arrays null and the request array at its default; NoActiveSession
     * uses this when only the session is known.
     */
    public HLVideoEntryInfoBuilder(String sessionId, String sessionToken) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
    }

    /**
     * Passes the fields exactly as they stand, so contact arrays that were never set reach the
     * constructor as null.
     */
    public HLVideoEntryInfo createHLVideoEntryInfo() {
        return new HLVideoEntryInfo(sessionId, sessionToken, contactDisplayNames, contactAvatarUrls, contactIds, galdrRequestArray);
    }

    public HLVideoEntryInfoBuilder setContactAvatarUrl(String contactAvatarUrl) {
        return setContactAvatarUrls(new String[] {contactAvatarUrl});
    }

    public HLVideoEntryInfoBuilder setContactAvatarUrls(String[] contactAvatarUrls) {
        this.contactAvatarUrls = contactAvatarUrls;
        return this;
    }

    public HLVideoEntryInfoBuilder setContactDisplayName(String contactDisplayName) {
        return setContactDisplayNames(new String[] {contactDisplayName});
    }

    public HLVideoEntryInfoBuilder setContactDisplayNames(String[] contactDisplayNames) {
        this.contactDisplayNames = contactDisplayNames;
        return this;
    }

    /**
     * Accepts any Serializable id and stores its String.valueOf form, e.g. an Integer 42 becomes
     * the one-element array {"42"}, while a null id becomes the text "null".
     */
    public HLVideoEntryInfoBuilder setContactId(Serializable contactId) {
        return setContactIds(new String[] {String.valueOf(contactId)});
    }

    public HLVideoEntryInfoBuilder setContactIds(String[] contactIds) {
        this.contactIds = contactIds;
        return this;
    }

    public HLVideoEntryInfoBuilder setGaldrRequestArray(GaldrRequestArray galdrRequestArray) {
        this.galdrRequestArray = galdrRequestArray;
        return this;
    }

    public HLVideoEntryInfoBuilder setSession(GaldrSession galdrSession) {
        this.sessionId = galdrSession.getId();
        this.sessionToken = galdrSession.getToken();
        return this;
    }

    /**
     * Replaces all three contact arrays with one-element arrays for this user, which drops any
     * values set earlier, including several users from setUsers.
     */
    public HLVideoEntryInfoBuilder setUser(User user) {
        setContactAvatarUrl(user.getAvatarUrl());
        setContactDisplayName(user.getName());
        setContactId(user.getId());
        return this;
    }

    /**
     * Fills the three arrays in step, so index i of each describes users[i]; e.g. two users give
     * three arrays of length 2, with ids turned into text by String.valueOf, and an empty users
     * array gives three empty arrays.
     */
    public HLVideoEntryInfoBuilder setUsers(User[] users) {
        String[] contactAvatarUrls = new String[users.length];
        String[] contactDisplayNames = new String[users.length];
        String[] contactIds = new String[users.length];

        for (int i=0; i<users.length; i++) {
            contactAvatarUrls[i] = users[i].getAvatarUrl();
            contactDisplayNames[i] = users[i].getName();
            contactIds[i] = String.valueOf(users[i].getId());
        }
        setContactAvatarUrls(contactAvatarUrls);
        setContactDisplayNames(contactDisplayNames);
        setContactIds(contactIds);

        return this;
    }
}
