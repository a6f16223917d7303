/*
 * Event value pairing an HLGssVideoManager with a paused flag; both fields are final, assigned
 * once in the constructor and read back through plain getters.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

public class CallDidPenOnlyEvent {

    public final HLGssVideoManager hlGssVideoManager;
    public final boolean paused;

    public CallDidPenOnlyEvent(HLGssVideoManager hlGssVideoManager, boolean paused) {
        this.hlGssVideoManager = hlGssVideoManager;
        this.paused = paused;
    }

    public HLGssVideoManager getHlGssVideoManager() { return this.hlGssVideoManager; }
    public boolean isPaused() {
        return this.paused;
    }
}
