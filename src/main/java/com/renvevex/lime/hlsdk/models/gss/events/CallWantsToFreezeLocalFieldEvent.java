/*
 * Event value pairing an HLGssVideoManager with a frozen flag; both fields are final, set once by
 * the constructor and returned as is by the getters.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

public class CallWantsToFreezeLocalFieldEvent {

    public final HLGssVideoManager hlGssVideoManager;
    public final boolean frozen;

    public CallWantsToFreezeLocalFieldEvent(HLGssVideoManager hlGssVideoManager, boolean frozen) {
        this.hlGssVideoManager = hlGssVideoManager;
        this.frozen = frozen;
    }

    public HLGssVideoManager getHlGssVideoManager() {
        return this.hlGssVideoManager;
    }
    public boolean isFrozen() {
        return this.frozen;
    }
}
