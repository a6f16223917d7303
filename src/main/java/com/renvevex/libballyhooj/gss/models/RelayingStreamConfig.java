package com.renvevex.libballyhooj.gss.models;

/**
 * A direct stream relayed through the session server, and the tokens of its connection.
 */
public class RelayingStreamConfig {

    public String streamId;
    public String connToken;
    public String msgToken;
    public String participantId;

    public RelayingStreamConfig(String streamId, String streamToken, String participantId) {
        this.streamId = streamId;
        this.connToken = streamToken;
        this.participantId = participantId;
    }
}
