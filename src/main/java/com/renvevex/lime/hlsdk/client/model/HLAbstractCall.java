/*
 * Base for call requests: the language forces each concrete subclass to report its kind through
 * getCallType(), and the constructor fixes whether the call starts in mini view.
 */
package com.renvevex.lime.hlsdk.client.model;

public abstract class HLAbstractCall {
    public final boolean startCallInMiniView;

    public enum Type {
        SIMPLE,
        CHAT,
        HELP_SPACE,
        ROLLOVER,
        NOTIFICATION,
        WORKBOX,
        JOIN_ACTIVE_SESSION
    }

    public HLAbstractCall(boolean startCallInMiniView) {
        this.startCallInMiniView = startCallInMiniView;
    }

    public abstract Type getCallType();

    public boolean isStartCallInMiniView() {
        return startCallInMiniView;
    }
}
