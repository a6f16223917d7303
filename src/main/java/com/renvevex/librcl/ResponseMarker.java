package com.renvevex.librcl;

/**
 * Marks a message as the response to the request with the same uid.
 */
public interface ResponseMarker extends Message {
}
