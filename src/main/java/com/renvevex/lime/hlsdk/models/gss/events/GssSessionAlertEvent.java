package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * An alert the session server sent to be shown to the user.
 */
public class GssSessionAlertEvent {

    public final String message;

    public GssSessionAlertEvent(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
