package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

/**
 * Posted when a session was created, or creating it failed.
 */
public class OnSessionCreatedBallyhooEvent extends HLSessionEvent {
    public OnSessionCreatedBallyhooEvent(final HLVideoEntryInfo info, final Throwable error) {
        super(info, error);
    }
}
