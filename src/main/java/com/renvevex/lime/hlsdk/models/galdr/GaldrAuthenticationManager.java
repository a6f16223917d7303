/*
 * Drives login and workspace selection for the SDK. Most entry points (email with device token,
 * refresh token, OAuth tokens, appliance registration) build a Deferred chain through
 * AuthenticatedCallback that applies tokens, loads user info and workspaces, and ends in
 * checkDisclaimer; anonymous login goes straight to checkDisclaimer. Status moves through
 * NOT_AUTHENTICATED, AUTHENTICATING, AUTHENTICATED and PASSED_DISCLAIMER_CHECK via
 * setAuthenticationStatus, which posts an AuthenticationEvent, and authErrback sends it back to
 * the start. Workspace queries and switches go to a WorkspaceManager. A shared-preferences flag
 * records whether the token exchange has been done.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import static com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus.AUTHENTICATED;
import static com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus.AUTHENTICATING;
import static com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus.NOT_AUTHENTICATED;
import static com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus.PASSED_DISCLAIMER_CHECK;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.client.events.LogoutEvent;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.models.HLUser;
import com.renvevex.lime.hlsdk.models.galdr.events.AuthenticationEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DisclaimerRequiredEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class GaldrAuthenticationManager implements IAuthenticationManager {

    public HLGaldrClient galdrClient;
    /**
     * Built in the constructor on the same client this manager uses.
     */
    public WorkspaceManager workspaceManager;

    /**
     * Written through setAuthenticationStatus, which posts an event, or through
     * resetAuthenticationStatus, which does not.
     */
    public AuthenticationStatus authenticationStatus = NOT_AUTHENTICATED;

    public GaldrAuthenticationManager(HLGaldrClient galdrClient) {
        this.galdrClient = galdrClient;
        this.workspaceManager = new WorkspaceManager(galdrClient);
    }

    /**
     * Logs in with only the device id. The success value is cast to String and wrapped in a new
     * HLUser set as the current user. checkDisclaimer(true) then follows, so passing the check
     * does not also refresh the user.
     */
    public Deferred anonymousAuthenticate() {
        Timber.d("andr-1893 anonymousAuthenticate");
        setAuthenticationStatus(AUTHENTICATING);

        Deferred deferred = galdrClient.client.anonymousAuthenticate(Util.getDeviceId(galdrClient.getContext()));

        deferred.addBlocks(obj -> {
            Timber.d("andr-1893 Authenticated anonymously.");
            galdrClient.setCurrentUser(new HLUser((String) obj));
            return checkDisclaimer(true);
        }, authErrback);

        return deferred;
    }

    /**
     * Shared failure handler for the login chains: it sets status to NOT_AUTHENTICATED and the
     * current user to NULL_USER, then hands the error on unchanged.
     */
    public Errback authErrback = new Errback() {
        @Override
        public Object eb(Throwable err) throws Exception {
            Timber.e(err,"error authenticating");
            setAuthenticationStatus(NOT_AUTHENTICATED);
            galdrClient.setCurrentUser(HLUser.NULL_USER);
            return err;
        }
    };

    /**
     * Loads user info, then, for non-anonymous users, permissions and enterprises, then asks the
     * refreshed current user whether a disclaimer must be accepted. If so, a
     * DisclaimerRequiredEvent is posted and status is left as it is; otherwise passDisclaimerCheck
     * runs. justLoggedIn only decides whether that pass also refreshes the user.
     */
    public Deferred checkDisclaimer(final boolean justLoggedIn) {
        Deferred deferred = galdrClient.updateUserInfo(galdrClient.getCurrentUser());
        deferred.addCallback(o -> {
            // Anonymous users skip this lookup and the step yields true instead; the enterprises
            // step below does the same.
            if (!galdrClient.currentUser.isAnonymous()) {
                return galdrClient.updateUserPermissions();
            }
            return true;
        });
        deferred.addCallback(o -> {
            if (!galdrClient.currentUser.isAnonymous()) {
                return galdrClient.updateUserEnterprises();
            }
            return true;
        });

        deferred.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object result) throws Exception {
                // This boolean is the input of the needsDisclaimer step below.
                return galdrClient.getCurrentUser().needsToAcceptDisclaimer();
            }
        });
        deferred.addErrback(new Errback() {
            @Override
            public Object eb(Throwable err) throws Exception {
                Timber.e(err,"error getting basic user info");
                // The failure is logged here and rethrown, not recovered from.
                throw (Exception) err;
            }
        });
        deferred.addCallback(new Callback<Boolean>() {
            @Override
            public Object cb(Boolean needsDisclaimer) throws Exception {
                if (needsDisclaimer) {
                    EventBus.getDefault().post(new DisclaimerRequiredEvent());
                } else {
                    // The Deferred from passDisclaimerCheck is not returned; this step yields true
                    // either way.
                    passDisclaimerCheck(justLoggedIn);
                }
                return true;
            }
        });
        return deferred;
    }

    @Override
    public void clearDeclinedDisclaimers() {
        workspaceManager.clearSwitchHistory();
    }

    /**
     * Only the refresh token is known here, so the auth token argument is an empty string.
     */
    public Deferred authenticateWithRefreshToken(String refreshToken) {
        Timber.d("ANDR-2483 refreshUserToken");

        setAuthenticationStatus(AUTHENTICATING);
        Deferred deferred = refreshUserToken("", refreshToken);

        // The exchange runs only while the has_user_exchanged_token flag is unset, and the two
        // elements of the refresh result become its arguments. authenticate,
        // checkApplianceRegistration, onSuccessfulOauthAuthentication and a successful
        // exchangeToken all set that flag.
        if (!SharedPrefsUtil.Companion.readSharedSetting(galdrClient.getContext(), "has_user_exchanged_token", false)) {
            deferred.addCallback(new Callback<Object>() {
                @Override
                public Object cb(Object result) throws Exception {
                    Object[] tokens = (Object[]) result;
                    return exchangeToken((String)tokens[0], (String)tokens[1]);
                }
            });
        }

        deferred.addBlocks(new AuthenticatedCallback(this), authErrback);
        // The connection is registered after the whole login chain has been queued.
        deferred.addCallback(o -> galdrClient.registerConnection());
        return deferred;
    }

    /**
     * Records the exchange in shared preferences on success, so later refresh-token logins skip
     * it. Failures go through authErrback, which also resets status.
     */
    public Deferred exchangeToken(String authToken, String email) {
        Timber.d("andrsdk-522 exchange token");
        Deferred deferred = galdrClient.client.userExchangeToken(authToken, email);
        deferred.addBlocks(o -> {
            SharedPrefsUtil.Companion.saveSharedSetting(galdrClient.getContext(), "has_user_exchanged_token", true);
            return o;
        }, authErrback);

        return deferred;
    }

    @Override
    public Deferred generateAppliancePin(String appliancePin) {
        return galdrClient.client.applianceGeneratePin(appliancePin);
    }

    @Override
    public synchronized AuthenticationStatus getAuthenticationStatus() {
        return authenticationStatus;
    }

    @Override
    public int getCurrentWorkspaceId() {
        return getWorkspaceManager().getCurrentWorkspaceId();
    }

    @Override
    public LiveData<Integer> getCurrentWorkspaceIdLiveData() {
        return getWorkspaceManager().workspaceIdLiveData;
    }

    @Override
    public String getPreferredWorkspaceName(Context context) {
        return workspaceManager.getWorkspaceName(context);
    }

    @Override
    public List<Workspace> getWorkspaces() {
        return workspaceManager.getWorkspaces();
    }

    @Override
    public boolean hasToChangeWorkspace(Context context) {
        return workspaceManager.getNavigator().hasToChangeWorkspace(context);
    }

    /**
     * Requires a non-empty auth token, a connected client, and a status of AUTHENTICATED or
     * PASSED_DISCLAIMER_CHECK. For example, a token present on a connected client while status is
     * AUTHENTICATING gives false.
     */
    @Override
    public boolean isAuthenticated() {
        return !TextUtils.isEmpty(galdrClient.getCurrentUser().getAuthToken())
                && galdrClient.isConnected()
                && (authenticationStatus == PASSED_DISCLAIMER_CHECK || authenticationStatus == AUTHENTICATED);
    }

    @Override
    public boolean isPassedDisclaimerCheck() {
        return !TextUtils.isEmpty(galdrClient.getCurrentUser().getAuthToken())
                && galdrClient.isConnected()
                && (authenticationStatus == PASSED_DISCLAIMER_CHECK);
    }

    @Override
    public void onDisclaimerDeclined() {
        workspaceManager.switchToNextWorkspace();
    }

    /**
     * Unlike setAuthenticationStatus, this posts no AuthenticationEvent, so listeners are not
     * told.
     */
    public void resetAuthenticationStatus() {
        authenticationStatus = NOT_AUTHENTICATED;
    }

    /**
     * Status becomes AUTHENTICATING before the request goes out; the device id from the client's
     * context is sent with the email and device token.
     */
    public Deferred authenticate(String userEmail, String deviceToken) {
        Timber.d("ANDR-2483 authenticate");

        setAuthenticationStatus(AUTHENTICATING);

        Deferred deferred = galdrClient.client.userAuthenticate(userEmail, deviceToken, Util.getDeviceId(galdrClient.getContext()));
        deferred.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object result) throws Exception {
                // A direct login counts as having exchanged the token, so
                // authenticateWithRefreshToken will not call exchangeToken afterwards.
                if (!SharedPrefsUtil.Companion.readSharedSetting(galdrClient.getContext(), "has_user_exchanged_token", false)) {
                    SharedPrefsUtil.Companion.saveSharedSetting(galdrClient.getContext(), "has_user_exchanged_token", true);
                }
                return result;
            }
        });

        deferred.addBlocks(new AuthenticatedCallback(this), authErrback);
        return deferred;
    }

    /**
     * When the error says a refresh is impossible, a LogoutEvent is posted. Every error is still
     * passed on unchanged.
     */
    @Override
    public Deferred refreshUserToken(String authToken, String refreshToken) {
        Timber.d("andr-1893 refreshUserToken");

        Deferred deferred = galdrClient.client.userRefreshToken(authToken, refreshToken);
        deferred.addErrback(throwable -> {
            if (BallyhooExceptionDB.isTokenRefreshImpossibleException(throwable)) {
                Timber.e(throwable, "andrsdk-1128 not possible to refresh token, so logout");
                EventBus.getDefault().post(new LogoutEvent());
            }
            return throwable;
        });
        return deferred;
    }

    @Override
    public synchronized void setAuthenticationStatus(AuthenticationStatus status) {
        Timber.d("setAuthenticationStatus: %s", status);
        authenticationStatus = status;
        EventBus.getDefault().post(new AuthenticationEvent(status));
    }

    @Override
    public Deferred switchToInCallWorkspace() {
        return workspaceManager.getNavigator().switchToInCallWorkspace();
    }

    @Override
    public Deferred switchToPreferredWorkspace() {
        // The saved workspace id from preferences is used as it is.
        int currentWorkspaceId = workspaceManager.readSavedWorkspaceId(galdrClient.getContext());
        return switchToWorkspace(currentWorkspaceId);
    }

    @Override
    public Deferred switchToWorkspace(int workspaceId) {
        // After the switch, checkDisclaimer(false) reruns the check for the new workspace; passing
        // it refreshes the user.
        Deferred deferred = workspaceManager.switchWorkspaceWithCallback(workspaceId, true);

        deferred.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object result) throws Exception {
                return checkDisclaimer(false);
            }
        });

        return deferred;
    }

    public WorkspaceManager getWorkspaceManager() {
        return workspaceManager;
    }

    /**
     * Unlike the other entry points, status becomes AUTHENTICATING only after the registration
     * check succeeds. The exchange flag is stored through the caller's context, not the client's.
     */
    public Deferred checkApplianceRegistration(final Context context, String appliancePin) {
        Deferred deferred = galdrClient.client.applianceCheckRegistration(appliancePin);
        deferred.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object result) throws Exception {
                if (!SharedPrefsUtil.Companion.readSharedSetting(context, "has_user_exchanged_token", false)) {
                    SharedPrefsUtil.Companion.saveSharedSetting(context, "has_user_exchanged_token", true);
                }
                setAuthenticationStatus(AUTHENTICATING);
                return result;
            }
        });

        deferred.addBlocks(new AuthenticatedCallback(this), authErrback);
        deferred.addCallback((Callback<Object>) o -> galdrClient.registerConnection());
        return deferred;
    }

    /**
     * tokens[0] is the auth token and tokens[1] the refresh token. The NULL_USER sentinel is
     * compared by identity and replaced by a new login user; any other login user is updated in
     * place.
     */
    public final void applyAuthTokens(Object[] tokens) {
        if (galdrClient.loginUser == HLUser.NULL_USER) {
            galdrClient.setLoginUser(new HLUser((String)tokens[0], (String)tokens[1]));
        } else {
            galdrClient.loginUser.setAuthToken((String)tokens[0]);
            galdrClient.loginUser.setRefreshToken((String)tokens[1]);
        }
    }

    /**
     * Tokens are applied right away, then wrapped in a Deferred as the two-element array that
     * AuthenticatedCallback expects. That step applies them a second time, to the login user just
     * set, before the rest of the login chain runs.
     */
    public Deferred onSuccessfulOauthAuthentication(final String authToken, final String refreshToken) {
        Timber.d("onSuccessfulOauthAuthentication");

        if (!SharedPrefsUtil.Companion.readSharedSetting(galdrClient.getContext(), "has_user_exchanged_token", false)) {
            SharedPrefsUtil.Companion.saveSharedSetting(galdrClient.getContext(), "has_user_exchanged_token", true);
        }

        applyAuthTokens(new Object[] {authToken, refreshToken});

        Deferred deferred = galdrClient.runBlock(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                return new Object[] {authToken, refreshToken};
            }
        });
        deferred.addCallback(new AuthenticatedCallback(this));
        deferred.addCallback(o -> galdrClient.registerConnection());
        return deferred;
    }

    /**
     * Moves status forward only from AUTHENTICATING or AUTHENTICATED, and clears the workspace
     * switch history when it does. For example, at AUTHENTICATED with justLoggedIn false, status
     * becomes PASSED_DISCLAIMER_CHECK and the returned Deferred is the user refresh. In every
     * other case, including a call when the check is already passed, it returns a Deferred that
     * yields true.
     */
    public Deferred passDisclaimerCheck(final boolean justLoggedIn) {

        if (authenticationStatus == AUTHENTICATING || authenticationStatus == AUTHENTICATED) {
            setAuthenticationStatus(PASSED_DISCLAIMER_CHECK);
            workspaceManager.clearSwitchHistory();

            if (!justLoggedIn) {
                return galdrClient.refreshUser(galdrClient.currentUser);
            }
        }
        return galdrClient.runBlock(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                return true;
            }
        });
    }

    /**
     * Gives callers a new login chain step bound to this manager.
     */
    public final Callback<Object> createAuthenticatedCallback() {
        return new AuthenticatedCallback(this);
    }
}
