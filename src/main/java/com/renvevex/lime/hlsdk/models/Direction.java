package com.renvevex.lime.hlsdk.models;

/**
 * Whether a contact request came to the user or was sent by the user.
 */
public enum Direction {
    INCOMING, OUTGOING
}
