/*
 * Logout notice with a single flag read through isGcmLogout(); the no-argument constructor sets it
 * to false.
 */
package com.renvevex.lime.hlsdk.client.events;

public class LogoutEvent {
    public final boolean gcmLogout;

    public LogoutEvent() {
        this(false);
    }

    public LogoutEvent(final boolean gcmLogout) {
        this.gcmLogout = gcmLogout;
    }

    public boolean isGcmLogout() {
        return this.gcmLogout;
    }
}
