package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

/**
 * Posted when a video request arrived, or taking it failed.
 */
public class OnSessionVideoRequestedBallyhooEvent extends HLSessionEvent {
    public OnSessionVideoRequestedBallyhooEvent(final HLVideoEntryInfo info) {
        super(info);
    }

    public OnSessionVideoRequestedBallyhooEvent(final HLVideoEntryInfo info, final Throwable error) {
        super(info, error);
    }
}
