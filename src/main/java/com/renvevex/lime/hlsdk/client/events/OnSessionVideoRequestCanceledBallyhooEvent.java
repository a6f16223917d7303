/*
 * Canceled-request event that adds two flags to the session info and error held by HLSessionEvent.
 * Every constructor sets both: caller is true unless passed explicitly, and timeout is false
 * except in the constructor taking a CancelVideoRequestEvent plus a caller flag, which copies
 * isTimeout() from that event.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

/**
 * An event posted when a session video
 * request has been canceled.
 */
public class OnSessionVideoRequestCanceledBallyhooEvent extends HLSessionEvent {
    public final boolean caller;
    public final boolean timeout;

    /**
     * Passes a null info, which HLSessionEvent forwards with a null error.
     */
    public OnSessionVideoRequestCanceledBallyhooEvent() {
        super(null);
        this.caller = true;
        this.timeout = false;
    }

    public OnSessionVideoRequestCanceledBallyhooEvent(final HLVideoEntryInfo info, final Throwable error) {
        super(info, error);
        this.caller = true;
        this.timeout = false;
    }

    public OnSessionVideoRequestCanceledBallyhooEvent(final boolean caller) {
        super(null);
        this.caller = caller;
        this.timeout = false;
    }

    public OnSessionVideoRequestCanceledBallyhooEvent(final HLVideoEntryInfo info, final boolean caller) {
        super(info);
        this.caller = caller;
        this.timeout = false;
    }

    /**
     * Unlike the two-argument form below, this ignores the source event's timeout flag and leaves
     * timeout false; it also dereferences event, so a null event throws NullPointerException.
     */
    public OnSessionVideoRequestCanceledBallyhooEvent(final CancelVideoRequestEvent event) {
        super(event.getGaldrVideoEntryInfo());
        this.caller = true;
        this.timeout = false;
    }

    public OnSessionVideoRequestCanceledBallyhooEvent(final CancelVideoRequestEvent event, final boolean caller) {
        super(event.getGaldrVideoEntryInfo());
        this.caller = caller;
        this.timeout = event.isTimeout();
    }

    public OnSessionVideoRequestCanceledBallyhooEvent(final HLVideoEntryInfo info) {
        super(info);
        this.caller = true;
        this.timeout = false;
    }

    public boolean isCaller() {
        return caller;
    }

    public boolean isTimeout() {
        return timeout;
    }
}
