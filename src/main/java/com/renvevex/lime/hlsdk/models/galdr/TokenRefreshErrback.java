/*
 * Errback that recovers from an expired auth token by refreshing it and then calling the retry
 * action a single time; any other error is rethrown. The refresh goes through the authentication
 * manager with the user's current auth and refresh tokens. On success, the client stores the new
 * tokens before the retry runs.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.models.UserInterface;

import java.util.concurrent.Callable;

import timber.log.Timber;

public class TokenRefreshErrback implements Errback {
    public final HLGaldrClient galdrClient;
    public final Callable<Deferred> retryAction;
    public final UserInterface user;

    public TokenRefreshErrback(HLGaldrClient galdrClient, Callable<Deferred> retryAction, UserInterface user) {
        this.galdrClient = galdrClient;
        this.retryAction = retryAction;
        this.user = user;
    }

    @Override
    public Object eb(Throwable throwable) throws Exception {
        if (BallyhooExceptionDB.isAuthTokenExpiredException(throwable)) {
            Timber.d("Token needs to be refreshed.");
            // The manager's refresh also posts a LogoutEvent when the server says a refresh is
            // impossible.
            Deferred deferred = galdrClient.getAuthenticationManager().refreshUserToken(user.getAuthToken(), user.getRefreshToken());

            deferred.addCallback(new Callback<Object[]>() {
                @Override
                public Object cb(Object[] result) throws Exception {
                    Timber.d("Trying again with a fresh token.");
                    galdrClient.updateTokens(result, user.getRefreshToken());
                    // The retry's own Deferred becomes this step's result.
                    return retryAction.call();
                }
            });
            deferred.addErrback(new Errback() {
                @Override
                public Object eb(Throwable err) throws Exception {
                    Timber.e(err, "refreshing token failed");
                    // A failed refresh is rethrown, so callers see the refresh error rather than
                    // the original expiry.
                    throw (Exception) err;
                }
            });
            return deferred;
        } else {
            // Errors that are not token expiries propagate unchanged.
            throw (Exception) throwable;
        }
    }
}
