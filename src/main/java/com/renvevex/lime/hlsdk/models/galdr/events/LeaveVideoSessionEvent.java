/*
 * Session event pairing the entry info handed to HLSessionEvent with a final CallEndReason set at
 * construction.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.events.HLSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

public class LeaveVideoSessionEvent extends HLSessionEvent{

    public final CallEndReason reason;

    public LeaveVideoSessionEvent(HLVideoEntryInfo entryInfo, CallEndReason reason) {
        super(entryInfo);
        this.reason = reason;
    }

    public CallEndReason getReason() {
        return reason;
    }
}
