package com.renvevex.libballyhooj.exceptions;

/**
 * No local method fits a call from the server.
 */
public class SignalException extends Exception {
    public SignalException(String message) {
        super(message);
    }
}
