package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.events.HLSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

/**
 * Requests that the entry's video request be accepted.
 */
public class AcceptVideoRequestEvent extends HLSessionEvent {
    public AcceptVideoRequestEvent(HLVideoEntryInfo entryInfo) {
        super(entryInfo);
    }
}
