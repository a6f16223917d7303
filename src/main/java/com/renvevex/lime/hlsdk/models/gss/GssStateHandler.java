package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;

/**
 * Abstract interface defining handlers and callbacks related to GSS state.
 */
public interface GssStateHandler {
    /**
     * Implementations report whether commands can be processed now, apply state changes, and
     * handle invalid state.
     */
    boolean canProcessCommands();
    void handleStateChange(String sessionKey, String cmdSet, String from, GssStateCommand command, int revision);
    void handleInvalidState();
}
