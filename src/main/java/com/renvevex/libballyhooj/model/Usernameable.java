/*
 * Implementers expose a username string; AbstractNamedAvatarIdentifiable requires it of
 * subclasses.
 */
package com.renvevex.libballyhooj.model;

public interface Usernameable {
    String getUsername();
}
