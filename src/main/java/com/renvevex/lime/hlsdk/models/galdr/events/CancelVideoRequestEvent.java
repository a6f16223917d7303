/*
 * Session event carrying the entry info and a timeout flag, which the one-argument constructor
 * leaves false.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.events.HLSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

public class CancelVideoRequestEvent extends HLSessionEvent {

    public final boolean timeout;

    public CancelVideoRequestEvent(HLVideoEntryInfo entryInfo) {
        this(entryInfo, false);
    }

    public CancelVideoRequestEvent(HLVideoEntryInfo entryInfo, boolean timeout) {
        super(entryInfo);
        this.timeout = timeout;
    }

    public boolean isTimeout() {
        return timeout;
    }
}
