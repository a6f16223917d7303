/*
 * Contract for authentication and workspace selection. Its login entry points are anonymous, email
 * with device token, refresh token, OAuth tokens and appliance PIN, and each returns a Deferred.
 * Status and workspace queries return plain values or LiveData. GaldrAuthenticationManager
 * implements it.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.util.List;

public interface IAuthenticationManager {
    Deferred anonymousAuthenticate();

    void clearDeclinedDisclaimers();

    Deferred exchangeToken(String pin, String userEmail);

    Deferred generateAppliancePin(String pinToCheck);

    AuthenticationStatus getAuthenticationStatus();
    int getCurrentWorkspaceId();
    LiveData<Integer> getCurrentWorkspaceIdLiveData();
    String getPreferredWorkspaceName(Context context);
    List<Workspace> getWorkspaces();
    boolean hasToChangeWorkspace(Context context);
    boolean isAuthenticated();
    boolean isPassedDisclaimerCheck();
    void onDisclaimerDeclined();

    Deferred checkApplianceRegistration(Context context, String pinToCheck);

    Deferred onSuccessfulOauthAuthentication(String token, String refreshToken);

    Deferred authenticate(String userEmail, String deviceToken);
    Deferred switchToPreferredWorkspace();
    Deferred switchToWorkspace(int workspaceId);

    /**
     * With justLoggedIn false, passing the check in the implementation also refreshes the user.
     */
    Deferred checkDisclaimer(boolean justLoggedIn);

    Deferred authenticateWithRefreshToken(String refreshToken);

    Deferred switchToInCallWorkspace();

    /**
     * The implementation posts an AuthenticationEvent on every call.
     */
    void setAuthenticationStatus(AuthenticationStatus status);
    Deferred refreshUserToken(String token, String refreshToken);
}
