/*
 * The stages of login, in the order the authentication manager moves through them.
 */
package com.renvevex.lime.hlsdk.models.galdr;

public enum AuthenticationStatus {
    NOT_AUTHENTICATED,
    AUTHENTICATING,
    AUTHENTICATED,
    PASSED_DISCLAIMER_CHECK;

    public static AuthenticationStatus[] allStatuses() {
        return new AuthenticationStatus[] {NOT_AUTHENTICATED, AUTHENTICATING, AUTHENTICATED, PASSED_DISCLAIMER_CHECK};
    }
}
