/*
 * Simple call request to one contact with its contact token, reporting Type.SIMPLE.
 */
package com.renvevex.lime.hlsdk.client.model;

import com.renvevex.libballyhooj.client.models.BriefContact;

public class HLSimpleCall extends HLAbstractCall {
    public BriefContact contact;
    public String contactToken;


    /**
     * Defaults to the full view by passing false; otherwise it matches the three-argument
     * constructor, so any change to field setup must be made in both.
     */
    public HLSimpleCall(final BriefContact contact, final String contactToken) {
        super(false);
        this.contact      = contact;
        this.contactToken = contactToken;
    }

    public HLSimpleCall(final BriefContact contact, final String contactToken, final boolean startCallInMiniView) {
        super(startCallInMiniView);
        this.contact      = contact;
        this.contactToken = contactToken;
    }

    @Override
    public Type getCallType() {
        return Type.SIMPLE;
    }

    public BriefContact getContact() {
        return this.contact;
    }

    public String getContactToken() {
        return this.contactToken;
    }
}
