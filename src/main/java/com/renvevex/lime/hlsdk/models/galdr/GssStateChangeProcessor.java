package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;

import com.renvevex.libballyhooj.deferred.Deferred;

/**
 * Remembers the workspace a video request came in, so the user can be moved there for the call.
 */
public class GssStateChangeProcessor {
    public final WorkspaceManager workspaceManager;
    public int inCallWorkspaceId;

    public GssStateChangeProcessor(WorkspaceManager workspaceManager) {
        this.workspaceManager = workspaceManager;
    }

    public void onVideoRequested(int workspaceId) {
        inCallWorkspaceId = workspaceId;
    }

    /**
     * True while the call's workspace is known and is neither the current nor the saved one.
     */
    public boolean hasToChangeWorkspace(Context context) {
        return inCallWorkspaceId > 0
                && inCallWorkspaceId != workspaceManager.getCurrentWorkspaceId()
                && inCallWorkspaceId != workspaceManager.readSavedWorkspaceId(context);
    }

    /**
     * Switches for the call only; the user's saved workspace stays.
     */
    public Deferred switchToInCallWorkspace() {
        return workspaceManager.switchWorkspace(inCallWorkspaceId, false);
    }
}
