/*
 * Login chain step that takes the fetched workspace list and the preferred workspace id saved in
 * the client's context, and passes both to setWorkspacesAndSwitch.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.exceptions.NoWorkspacesException;

import java.util.List;

public class SelectWorkspaceCallback implements Callback<List<Workspace>> {
    public final AuthenticatedCallback callback;

    public SelectWorkspaceCallback(AuthenticatedCallback callback) {
        this.callback = callback;
    }

    @Override
    public Object cb(List<Workspace> workspaces) throws Exception {
        // An empty list fails the chain with NoWorkspacesException instead of switching.
        if (workspaces.size() == 0) {
            throw new NoWorkspacesException("User must belong to at least 1 workspace to login.");
        }

        int preferredWorkspaceId = callback.manager.workspaceManager.readSavedWorkspaceId(callback.manager.galdrClient.getContext());
        return callback.manager.workspaceManager.setWorkspacesAndSwitch(workspaces, preferredWorkspaceId);
    }
}
