/*
 * Event value carrying the SessionTelestrationMode after a change, held in a final field and
 * returned unchanged by its getter.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

public class SessionTelestrationModeChangedEvent {

    public final SessionTelestrationMode sessionTelestrationMode;

    public SessionTelestrationModeChangedEvent(SessionTelestrationMode sessionTelestrationMode) {
        this.sessionTelestrationMode = sessionTelestrationMode;
    }

    public SessionTelestrationMode getSessionTelestrationMode() {
        return this.sessionTelestrationMode;
    }
}
