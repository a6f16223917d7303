/*
 * Names the AR telestration channel, with its wire string returned by toString.
 */
package com.renvevex.libballyhooj.gss.models;

/**
 * The channel that AR telestration goes through in a session.
 */
public enum ARChannel {
    NONE("none"),
    RELAY("relay");

    private final String channel;

    ARChannel(String channel) {
        this.channel = channel;
    }

    @Override
    public String toString() {
        return channel;
    }

    /**
     * Falls back to NONE for any unmatched or null value; for example, "relay" gives RELAY, but
     * "Relay" gives NONE because the match is case-sensitive.
     */
    public static ARChannel fromString(String value) {
        for (ARChannel c : values()) {
            if (c.channel.equals(value)) {
                return c;
            }
        }
        return NONE;
    }
}
