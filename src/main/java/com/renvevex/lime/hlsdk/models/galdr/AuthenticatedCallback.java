/*
 * Login chain step that receives the token pair, an Object array of auth token then refresh token,
 * and stores it on the manager's login user. It then reloads that user's info and queues three
 * steps in order: fetch workspaces, select a workspace, and mark the user authenticated. It
 * returns that Deferred.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;

import timber.log.Timber;

public class AuthenticatedCallback implements Callback<Object> {
    public final GaldrAuthenticationManager manager;

    public AuthenticatedCallback(GaldrAuthenticationManager manager) {
        this.manager = manager;
    }

    @Override
    public Object cb(Object result) throws Exception {
        Timber.d("ANDR-2483 Authenticated. Getting info");

        Object[] tokens = (Object[]) result;

        manager.applyAuthTokens(tokens);

        Deferred deferred = manager.galdrClient.updateUserInfo(manager.galdrClient.loginUser);
        deferred.addCallback(new FetchUserWorkspacesCallback(this));
        deferred.addCallback(new SelectWorkspaceCallback(this));

        deferred.addCallback(new MarkAuthenticatedCallback(this));

        return deferred;
    }
}
