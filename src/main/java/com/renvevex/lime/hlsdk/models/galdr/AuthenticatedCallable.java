/*
 * Runs an action that returns a Deferred only for a user who has an auth token and, unless
 * anonymous use is allowed, is not anonymous. A request that fails those checks gets an error
 * Deferred from the client instead of running the action. Once the action has started, its
 * Deferred gets a TokenRefreshErrback, which can refresh the token and run the action again.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.text.TextUtils;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.models.UserInterface;

import java.util.concurrent.Callable;

import timber.log.Timber;

public class AuthenticatedCallable<T> implements Callable<Deferred> {
    public Callable<Deferred> action;
    public final HLGaldrClient galdrClient;
    public boolean allowAnonymous;
    public final UserInterface user;

    public AuthenticatedCallable(HLGaldrClient galdrClient, Callable<Deferred> action, UserInterface user) {
        this(galdrClient, action, user, false);
    }

    public AuthenticatedCallable(HLGaldrClient galdrClient, Callable<Deferred> action, UserInterface user, boolean allowAnonymous) {
        this.galdrClient = galdrClient;
        this.action = action;
        this.allowAnonymous = allowAnonymous;
        this.user = user;
    }

    @Override
    public Deferred call() {
        // The missing-token rejection applies only when the client is present; with no client,
        // control moves on to the anonymous check.
        if (TextUtils.isEmpty(user.getAuthToken()) && galdrClient.getClient() != null) {
            Timber.d("andr-1336 no auth token!");
            return galdrClient.getClient().raiseError(new Exception("user doesn't exist"));
        }
        // Unless the flag is set, anonymous users are rejected
        if (!allowAnonymous && user.isAnonymous()) {
            Timber.d("Anonymous can't use this");
            return galdrClient.getClient().raiseError(new Exception("Anonymous can't use this"));
        }
        try {
            Deferred deferred = action.call();
            // The retry callable reads the non-final action field when the retry happens, so it
            // reruns whatever action is set at that moment.
            deferred.addErrback(new TokenRefreshErrback(galdrClient, new Callable<Deferred>() {
                @Override
                public Deferred call() throws Exception {
                    return action.call();
                }
            }, user));
            return deferred;
        } catch (Exception e) {
            e.printStackTrace();
            return galdrClient.getClient().raiseError(e);
        }
    }
}
