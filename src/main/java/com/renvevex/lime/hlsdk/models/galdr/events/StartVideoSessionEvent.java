/*
 * Immutable event naming a contact to start a video session with, plus a contact token and two
 * start-up flags for audio-plus mode and starting in mini view. The four constructors each assign
 * every field directly rather than delegating: a shorter one sets the omitted token to null and
 * omitted flags to false.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.libballyhooj.client.models.BriefContact;

public class StartVideoSessionEvent {

    public final BriefContact contact;
    public final String contactToken;
    public final boolean autoEnableAudioPlusMode;
    public final boolean startCallInMiniView;

    /**
     * Leaves contactToken null, so readers of getContactToken must handle a missing token.
     */
    public StartVideoSessionEvent(BriefContact contact) {
        this.contact = contact;
        this.contactToken = null;
        this.autoEnableAudioPlusMode = false;
        this.startCallInMiniView = false;
    }

    public StartVideoSessionEvent(BriefContact contact, String contactToken) {
        this.contact = contact;
        this.contactToken = contactToken;
        this.autoEnableAudioPlusMode = false;
        this.startCallInMiniView = false;
    }

    public StartVideoSessionEvent(BriefContact contact, String contactToken, boolean autoEnableAudioPlusMode) {
        this.contact = contact;
        this.contactToken = contactToken;
        this.autoEnableAudioPlusMode = autoEnableAudioPlusMode;
        this.startCallInMiniView = false;
    }

    public StartVideoSessionEvent(BriefContact contact, String contactToken, boolean autoEnableAudioPlusMode, boolean startCallInMiniView) {
        this.contact = contact;
        this.contactToken = contactToken;
        this.autoEnableAudioPlusMode = autoEnableAudioPlusMode;
        this.startCallInMiniView = startCallInMiniView;
    }

    public BriefContact getContact() {
        return contact;
    }

    public String getContactToken() {
        return contactToken;
    }

    public boolean isAutoEnableAudioPlusMode() {
        return autoEnableAudioPlusMode;
    }

    public boolean isStartCallInMiniView() {
        return startCallInMiniView;
    }
}
