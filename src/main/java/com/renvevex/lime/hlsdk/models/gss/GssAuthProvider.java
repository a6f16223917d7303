/*
 * Supplies the current gss auth token as a string when asked.
 */
package com.renvevex.lime.hlsdk.models.gss;

public interface GssAuthProvider {
    String getGssAuthToken();
}
