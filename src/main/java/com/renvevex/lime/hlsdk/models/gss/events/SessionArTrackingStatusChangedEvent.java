/*
 * Event value carrying the SessionArTrackingStatus after a change, held in a final field and
 * returned unchanged by its getter.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;

public class SessionArTrackingStatusChangedEvent {

    public final SessionArTrackingStatus sessionArTrackingStatus;

    public SessionArTrackingStatusChangedEvent(SessionArTrackingStatus sessionArTrackingStatus) {
        this.sessionArTrackingStatus = sessionArTrackingStatus;
    }

    public SessionArTrackingStatus getSessionArTrackingStatus() {
        return this.sessionArTrackingStatus;
    }
}
