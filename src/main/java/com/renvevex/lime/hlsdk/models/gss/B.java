package com.renvevex.lime.hlsdk.models.gss;

import android.view.View;

/**
 * A participant stream as the participant layout reads it: a() is the participant id, b() the
 * stream view.
 */
public class B extends ParticipantStream {

    public B(final ParticipantStream stream) {
        super(stream.participant);
        this.streamId = stream.streamId;
        this.streamView = stream.streamView;
    }

    public String a() {
        return getParticipantId();
    }

    public View b() {
        return getStream();
    }
}
