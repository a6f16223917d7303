/*
 * Login chain step that ignores the previous result and starts fetching the user's workspaces
 * through the manager's client. That list is the input of SelectWorkspaceCallback.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.deferred.Callback;

public class FetchUserWorkspacesCallback implements Callback<Object> {
    public final AuthenticatedCallback callback;

    public FetchUserWorkspacesCallback(AuthenticatedCallback callback) {
        this.callback = callback;
    }

    @Override
    public Object cb(Object result) throws Exception {
        return callback.manager.galdrClient.getUserWorkspaces();
    }
}
