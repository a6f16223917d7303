/*
 * Models implementing it expose one email string through getEmail.
 */
package com.renvevex.libballyhooj.model;

public interface Emailable {
    String getEmail();
}
