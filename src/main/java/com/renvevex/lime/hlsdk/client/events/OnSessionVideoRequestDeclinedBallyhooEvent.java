/*
 * Declined-request event that adds a NoAnswerReason and a free-text message to the session info
 * from HLSessionEvent. Both constructors store the reason and message as given; only the second
 * also passes an error up.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

/**
 * An event posted when a session video request
 * was declined, with a reason and a message.
 */
public class OnSessionVideoRequestDeclinedBallyhooEvent extends HLSessionEvent {
    /**
     * Unlike the parent's fields, these two are not final, so holders of the event can reassign
     * them after it is posted.
     */
    public String message;
    public NoAnswerReason reason;

    public OnSessionVideoRequestDeclinedBallyhooEvent(final HLVideoEntryInfo info,
            final NoAnswerReason reason, final String message) {
        super(info);
        this.reason = reason;
        this.message = message;

    }

    public OnSessionVideoRequestDeclinedBallyhooEvent(final HLVideoEntryInfo info,
            final Throwable error, final NoAnswerReason reason, final String message) {
        super(info, error);
        this.reason = reason;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public NoAnswerReason getReason() {
        return reason;
    }
}
