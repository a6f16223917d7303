/*
 * Abstract GssClientDelegate that holds a session's credentials and state and forwards requests to
 * a GssClientInterface. authenticate stores the token, session type and participant type. After
 * setSessionAuth, connectToGss builds a connection configuration from the GSS server URL. It then
 * replaces the NullClient placeholder with a GssClient whose delegate is this object. Info, join,
 * pending-call and leave requests send the stored token, so they rely on authenticate having
 * completed first. shutdownGssClient stops the client and puts the placeholder back. The delegate
 * callbacks return fixed defaults and are meant for subclasses to override.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.renvevex.libballyhooj.client.NullClient;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.GssClientInterface;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.ChatMessage;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.SessionType;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateFactory;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.HLClientBase;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public abstract class GssSessionManager implements GssClientDelegate {
    public static final String PROTOCOL_GSS = "gss";
    public static final String PROTOCOL_GSS_SSL = "gss+ssl";
    public static final int DEFAULT_PORT = 443;
    public static final String PLATFORM_ANDROID = "android";
    /**
     * Sent as the supported feature list in every join request.
     */
    public static final Integer[] supportedFeatureIds = new Integer[] {10, 11, 12, 13, 14, 15};

    public SessionType sessionType;

    public String callId;
    public String token;

    public GssSessionJoinResponse joinResponse;
    public GssSessionReadyInfo readyInfo;
    public GssSessionAuth sessionAuth;

    /**
     * isActive treats any value other than the NullClient placeholder as a live connection.
     * shutdownGssClient restores the placeholder.
     */
    public GssClientInterface gssClient = NullClient.getInstance();

    public static final String AR_CHANNEL_VIDEO  = "video";

    public static final String AR_CHANNEL_OPENTOK = "opentok";
    public GssSessionState sessionState;
    public String sessionKey;
    public int protocolVersion;
    public static final String PARTICIPANT_TYPE_OWNER = "owner";
    public static final String PARTICIPANT_TYPE_GUEST = "guest";

     @Retention(RetentionPolicy.SOURCE)
     @StringDef({
              PARTICIPANT_TYPE_OWNER,
              PARTICIPANT_TYPE_GUEST,
    })
     public @interface ParticipantTypeDef{
    }

    /**
     * Stays guest until authenticate finds an owner permission.
     */
    public @GssSessionManager.ParticipantTypeDef String participantType = PARTICIPANT_TYPE_GUEST;

    public Deferred authenticate(@Nullable String url, @NonNull String accessCode, @Nullable String hlResource) {
        final Deferred deferred = gssClient.authenticate(url, accessCode, hlResource);
        // Runs when authentication resolves. It stores the token and session type that later calls
        // depend on, then sets the participant type.
        deferred.addCallback(new Callback<Access>() {
            @Override
            public Object cb(Access access) throws Exception {
                GssSessionManager.this.token = access.getToken();
                sessionType = access.getSessionType();
                // an owner permission makes the user the host, otherwise the
                // participant is a guest
                setParticipantType(access.getPermissions().contains(GssSessionManager.PARTICIPANT_TYPE_OWNER) ? PARTICIPANT_TYPE_OWNER : PARTICIPANT_TYPE_GUEST);
                return true;
            }
        });
        return deferred;
    }

     public Deferred fetchInfo()
    {
        return gssClient.info(token);
    }

     public Deferred castCommand(String command, String state, Object[] args) {
        final Deferred deferred = gssClient.castCommand(command, state, args);
        // The success block returns null and the error block returns the exception unchanged.
        deferred.addBlocks(data -> null, ex -> ex);
        return deferred;
    }

     public Deferred joinSession(String sessionId, String displayName, String role) {
        HashMap<String, Object> capabilities = new HashMap<String, Object>();
        // Only the video AR channel is offered, and the join reports itself as not AR capable.
        capabilities.put("ar_channel", new Object[]{AR_CHANNEL_VIDEO});
        capabilities.put("ar_capable", false);

        HLClientBase clientBase = HLClient.INSTANCE;
        // Title and location come from the current user of the HLClient singleton and are sent
        // with the join together with the Android platform tag.
        final String title = clientBase.getCurrentUser().getTitle();
        final String location = clientBase.getCurrentUser().getLocation();
        return gssClient.join(token, sessionId, supportedFeatureIds, displayName, capabilities, role, title, location, PLATFORM_ANDROID);
    }

     public Deferred checkPendingCall() {
        return gssClient.checkPendingCall(token);
    }

     public Deferred sendCommand(String command, String state, Object[] args) {
        final Deferred deferred = gssClient.sendCommand(command, state, args);
        deferred.addBlocks(data -> null, ex -> ex);
        return deferred;
    }

    public final void setParticipantType(@ParticipantTypeDef String participantType)
    {
        this.participantType = participantType;
    }

     public Deferred leaveSession() {
        return gssClient.leave(token);
    }

     /**
      * Returns silently when no session auth has been set. A new client is created only when no
      * live client exists, so repeated calls keep the existing connection.
      */
     public void connectToGss() {
        Timber.d(">>>>>>> connecting to GSS on: %s", this);
        if (sessionAuth == null) {
            Timber.w("failed to connect to GSS: session auth is null");
            return;
        }

        ConnectionConfiguration gssConfig = createConnectionConfiguration();

        if (!isActive()) {
            gssClient = new GssClient(gssConfig);
            Timber.d(">>>>>>> new GssClient: %s", gssClient);
             gssClient.setGssClientDelegate(GssSessionManager.this);
        }
    }

     public ConnectionConfiguration createConnectionConfiguration() {
        if (sessionAuth == null) {
            Timber.w("failed to create connection configuration: session auth is null");
            return null;
        }

         ConnectionConfiguration gssConfig = null;
        final String gssUrl = sessionAuth.getGssServer();
        try {
            URI uri = new URI(gssUrl);
            boolean useSsl = PROTOCOL_GSS_SSL.equals(uri.getScheme());
            int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
            gssConfig = new ConnectionConfiguration(uri.getHost(), port, useSsl,
                    "401", "116", HLClient.INSTANCE.getHelpLightningApiKey());
        } catch (Exception e) {
            // Any parse failure is caught and logged here, including a null server URL, which
            // makes the URI constructor throw NullPointerException. The method then returns null.
            Timber.e(e, "failed to parse GSS URL: %s", gssUrl);
        }
        return gssConfig;
    }

    public @ParticipantTypeDef String getParticipantType() {
        return participantType;
    }


     public void shutdownGssClient() {
        Timber.d(">>>>>>> shutdownGssClient");
        // stop is called only on a real client. Replacing it with the placeholder afterwards makes
        // isActive return false.
        if (!(gssClient instanceof NullClient)) {
            Timber.d(">>>>>>> shutdownGssClient:: stop was called on: %s", gssClient);
            gssClient.stop();
        }
        gssClient = NullClient.getInstance();
        // Clearing joinResponse makes getCallId fall back to the stored callId.
        readyInfo = null;
        joinResponse = null;

            // Also asks the galdr client of the HLClient singleton to invalidate its recent active
            // sessions.
            HLClient.INSTANCE.getHlGaldrClient().invalidateRecentActiveSessions();


        Timber.d(">>>>>>> shutdownGssClient finished");
    }

     public String getCallId() {
        // The join response takes precedence even if its own call id is null. Example: with no
        // join response and callId set to "", the result is null.
        if (null != joinResponse) {
            return joinResponse.getCallId();
        }
        // otherwise fall back to the stored call id
        if (!TextUtils.isEmpty(callId)) {
            return callId;
        }
        // otherwise return null
        return null;
    }

     public GssSessionState getGssSessionState()
    {
        // Never returns null. When no state has been received, it gives the factory's dummy state.
        return sessionState == null ? GssSessionStateFactory.getInstance().getDummyState() : sessionState;
    }

     public int getSchema()
    {
         // Schema defaults to 1 until a session state is present.
         return sessionState != null ? sessionState.getVersion() : 1;
    }


    /**
     * Default delegate answers: this one and gssHostChanged return true, gssClientSessionCommand
     * returns null, and every other callback returns false.
     */
    @Override
    public boolean gssChatMessageReceived(String fromKey, String message, String fromName, ChatMessage messageObj) {
        return true;
    }

    @Override
    public Object gssClientSessionCommand(String sessionKey, String fromKey, String fromName, String command, HashMap<String, Object> arguments) {
        Timber.d("gssClientSessionCommand");
        return null;
    }

    public boolean isActive() {
        return !(gssClient instanceof NullClient);
    }



    // region setter
    public void setSessionAuth(final GssSessionAuth sessionAuth) {
        this.sessionAuth = sessionAuth;
    }
    // endregion


    @Override
    public boolean gssSessionReady(String sessionKey, String fromKey, String fromName, GssSessionReadyInfo readyInfoCandidate, String type, Integer ver) {
        return false;
    }

    @Override
    public boolean gssSessionVideoEnded(String sessionKey, String fromKey, String fromName) {
        return false;
    }

    @Override
    public boolean gssSessionAlertMessage(String sessionKey, String fromKey, String fromName, int level) {
        return false;
    }

    @Override
    public boolean gssClientSessionChat(String sessionKey, String fromKey, String fromName, String body) {
        Timber.d("gssClientSessionChat");
        return false;
    }

    @Override
    public boolean gssClientStateChanged(String sessionKey, String fromKey, String fromName, GssStateCommand command, int schema) {
        return false;
    }

    @Override
    public boolean gssClientStateBatchChanged(String sessionKey, String fromKey, String fromName, ArrayList<GssStateCommand> commands,
                                              String uid, int schema) {
        return false;
    }

    @Override
    public boolean gssStateRefreshed(String sessionKey, String fromKey, GssSessionState state, Integer schema) {
        return false;
    }

    @Override
    public boolean gssHostChanged(String sessionKey, String fromKey, String hostKey) {
        return true;
    }

    @Override
    public boolean gssStreamRequested(String sessionKey, String fromKey, String streamType, String option) {
        return false;
    }

    @Override
    public boolean gssStreamClosed(String sessionKey, String fromKey, String streamType, String option) {
        return false;
    }

    @Override
    public boolean gssStreamMessage(String sessionKey, String fromKey, Integer mt, Object[] meta, InputStream is) {
        return false;
    }

    @Override
    public boolean gssParticipantRejected(String sessionKey, String fromKey, String fromName, RejectedReason code, String detail, String deviceId) {
        return false;
    }

    @Override
    public boolean gssParticipantMuted(String sessionKey, String fromKey, String fromName, String by) {
        return false;
    }

    @Override
    public boolean gssReceptionRequested(String fromKey, String fromName, ReceptionUser receptionUser) {
        // receptionUser is dereferenced just for logging, so this default expects it to be
        // non-null.
        Timber.d("gssClientReceptionRequested for user %s", receptionUser.getDisplayName());
        return false;
    }

    @Override
    public boolean gssReceptionCancelled(String sessionKey, String senderKey, String receiverKey) {
        return false;
    }

    /**
     * No-op.
     */
    @Override
    public boolean onGssClientConnecting() {
        return false;
    }

    /**
     * No-op.
     */
    @Override
    public boolean onGssClientConnected() {
        return false;
    }

    @Override
    public boolean onGssClientProtocolError(String error) {
        return false;
    }
}
