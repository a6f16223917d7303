/*
 * Session event that pairs the entry info passed to HLSessionEvent with a NoAnswerReason; reason
 * is a public non-final field, so holders can change it after construction.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.events.HLSessionEvent;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

public class DeclineVideoRequestEvent extends HLSessionEvent{

    public NoAnswerReason reason;

    public DeclineVideoRequestEvent(HLVideoEntryInfo entryInfo, NoAnswerReason reason) {
        super(entryInfo);
        this.reason = reason;
    }

    public NoAnswerReason getReason() {
        return reason;
    }
}
