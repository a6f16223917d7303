/*
 * Keeps the workspace list and the current workspace id, and drives switches between them. A
 * switch calls the client, then on success stores the returned tokens on the current user,
 * publishes the id through LiveData and, if asked, saves it in shared preferences for
 * restoreWorkspaceId. switchToNextWorkspace walks through workspaces not yet in switchHistory and
 * posts a LogoutEvent once none remain.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.client.events.LogoutEvent;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.HLUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class WorkspaceManager {

    public List<Workspace> workspaces = new ArrayList<>();

    public HLGaldrClient client;

    public final GssStateChangeProcessor navigator;

    /**
     * Ids already left by switchToNextWorkspace; emptied by clearSwitchHistory, which also runs
     * once every workspace has been tried.
     */
    public final List<Integer> switchHistory = new ArrayList<>();

    /**
     * Starts at 0, the same default used for the saved id; workspaceIdLiveData is a read-only view
     * of this object.
     */
    public final MutableLiveData<Integer> workspaceIdState = new MutableLiveData<>(0);

    public final LiveData<Integer> workspaceIdLiveData = workspaceIdState;

    public WorkspaceManager(HLGaldrClient client) {
        this.client = client;
        navigator = new GssStateChangeProcessor(this);
    }

    public List<Workspace> getWorkspaces() {
        return workspaces;
    }

    public int getCurrentWorkspaceId() {
        Integer i = workspaceIdState.getValue();
        return i == null ? 0 : i;
    }

    @SuppressWarnings("WeakerAccess")
    public GssStateChangeProcessor getNavigator() {
        return navigator;
    }

    public void clearSwitchHistory() {
        switchHistory.clear();
    }

    /**
     * Picks the first workspace not in the history, from a copy rotated right by the current
     * index, and switches to it. Example: A, B, C with B current gives index 1 and order C, A, B,
     * so C is chosen. An unknown current id leaves the index at 0. With every id tried, a
     * LogoutEvent is posted and the history reset.
     */
    public void switchToNextWorkspace() {
        switchHistory.add(getCurrentWorkspaceId());

        int y = 0;
        for (int x = 0; x < workspaces.size(); x++) {
            if (workspaces.get(x).getId() == getCurrentWorkspaceId()) {
                y = x;
                break;
            }
        }
        List<Workspace> kinkyList = new ArrayList<>(workspaces);
        Collections.rotate(kinkyList, y);
        for (Workspace space : kinkyList) {
            if (!switchHistory.contains(space.getId())) {
                client.getAuthenticationManager().switchToWorkspace(space.getId());
                return;
            }
        }
        EventBus.getDefault().post(new LogoutEvent(false));
        clearSwitchHistory();
    }

    /**
     * Uses the saved id, not the live one; returns an empty string when nothing is saved or the id
     * is not listed.
     */
    public String getWorkspaceName(Context context) {
        int id = readSavedWorkspaceId(context);
        if (id != 0) {
            List<Workspace> workspaceList = getWorkspaces();
            for (Workspace workspace : workspaceList) {
                if (workspace.getId() == id) {
                    return workspace.getName();
                }
            }
        }
        return "";
    }

    /**
     * Does nothing when the client has no context.
     */
    public final void saveWorkspaceId(int id) {
        Context context = client.getContext();
        if (context != null) {
            SharedPrefsUtil.Companion.saveSharedSetting(context, "workspace_id", id);
        }
    }
    public int readSavedWorkspaceId(Context context){
        return SharedPrefsUtil.Companion.readSharedSetting(context, "workspace_id", 0);
    }

    public final void setCurrentWorkspaceId(int workspaceId) {
        Timber.d("ANDRSDK-388 save workspace %s", workspaceId);
        // postValue delivers later on the main thread, so getCurrentWorkspaceId can still return
        // the old id right after this call.
        workspaceIdState.postValue(workspaceId);
    }

    public void restoreWorkspaceId(Context context) {
        int id = readSavedWorkspaceId(context);
        // The default 0 leaves the current id untouched.
        if (id > 0) {
            setCurrentWorkspaceId(id);
        }
    }

    public final Deferred switchWorkspace(int workspaceId, boolean loadUserData) {
        Timber.d("ANDRSDK-388 switch to %s", workspaceId);

        Deferred deferred = client.switchWorkspace(workspaceId);

        // On success the tokens are stored first, then the id is published, and it is persisted
        // only if loadUserData is true.
        deferred.addBlocks(r -> {
            updateAuthTokens((Object[]) r);
            setCurrentWorkspaceId(workspaceId);
            if (loadUserData) {
                saveWorkspaceId(workspaceId);
            }
            return true;
        }, ex -> {
            // The error is rethrown in every case; a deactivated account also triggers a
            // LogoutEvent.
            if (BallyhooExceptionDB.isAccountDeactivatedException(ex)) {
                EventBus.getDefault().post(new LogoutEvent());
            }
            throw (Exception) ex;
        });

        return deferred;
    }

    /**
     * Index 0 holds the auth token and index 1 the refresh token; NULL_USER, compared by identity,
     * is replaced by a new user, while any other user is updated in place.
     */
    public final void updateAuthTokens(Object[] r){
        if (client.currentUser == HLUser.NULL_USER){
            client.setCurrentUser(new HLUser((String) r[0], (String) r[1]));
        }
        else {
            client.currentUser.setAuthToken((String) r[0]);
            client.currentUser.setRefreshToken((String) r[1]);
        }
    }

    public boolean hasWorkspace(int workspaceId) {
        for (Workspace workspace : workspaces) {
            if (workspace.getId() == workspaceId) {
                return true;
            }
        }
        return false;
    }

    public void setWorkspaces(List<Workspace> workspaces) {
        this.workspaces = workspaces;
    }

    public Deferred setWorkspacesAndSwitch(List<Workspace> workspaces, int currentWorkspaceId) {
        setWorkspaces(workspaces);

        // Fall back to the first workspace if the given one is not in the list
        if (!hasWorkspace(currentWorkspaceId)) {
            // Throws when the list is empty.
            currentWorkspaceId = workspaces.get(0).getId();
        }
        return switchWorkspace(currentWorkspaceId, true);
    }

    public Deferred switchWorkspaceWithCallback(int workspaceId, boolean loadUserData) {
        Deferred deferred = switchWorkspace(workspaceId, loadUserData);
        // Added after switchWorkspace's blocks, so refreshUser follows the token update in the
        // chain.
        deferred.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object arg) throws Exception {
                return client.refreshUser(client.currentUser);
            }
        });
        return deferred;
    }

    public void switchWorkspaceByName(String workspaceName, boolean loadUserData) {
        // Switches for each workspace with an equal name; a null name throws once the list is not
        // empty.
        for (Workspace workspace : workspaces) {
            if (workspaceName.equals(workspace.getName())) {
                switchWorkspaceWithCallback(workspace.getId(), loadUserData);
            }
        }
    }
}
