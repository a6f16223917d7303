/*
 * Event value that pairs an HLGssVideoManager with a frozen flag; both fields are final, set only
 * by the constructor and returned unchanged by the getters.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

public class CallDidFreezeTaskFieldEvent {

    public final HLGssVideoManager hlGssVideoManager;
    public final boolean frozen;

    public CallDidFreezeTaskFieldEvent(HLGssVideoManager hlGssVideoManager, boolean frozen) {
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
