/*
 * Last step of the login chain: sets status to AUTHENTICATED, then runs checkDisclaimer(false).
 * That check needs AUTHENTICATED to move on to PASSED_DISCLAIMER_CHECK and refresh the user.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.deferred.Callback;

public class MarkAuthenticatedCallback implements Callback<Object> {
    public final AuthenticatedCallback callback;

    public MarkAuthenticatedCallback(AuthenticatedCallback callback) {
        this.callback = callback;
    }

    @Override
    public Object cb(Object result) throws Exception {
        callback.manager.setAuthenticationStatus(AuthenticationStatus.AUTHENTICATED);
        return callback.manager.checkDisclaimer(false);
    }
}
