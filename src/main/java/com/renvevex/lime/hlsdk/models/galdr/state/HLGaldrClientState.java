package com.renvevex.lime.hlsdk.models.galdr.state;

import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestAcceptedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Base of the client state machine. Most handlers only log, and each state subclass overrides
 * those it accepts. leaveVideoSession, onSessionVideoRequestDeclined and
 * clientSessionVideoRequested act in every state unless overridden.
 */
@SuppressWarnings("WeakerAccess")
public abstract class HLGaldrClientState {

    /**
     * Each constant holds one shared instance created with the enum. setHlGaldrClient on that
     * instance changes galdrClient for every caller using the constant.
     */
    public enum States {
        NO_ACTIVE_SESSION(new NoActiveSession()),
        WAITING_FOR_SESSION_CREATED(new WaitingForSessionCreated()),
        HAS_ACTIVE_SESSION(new HasActiveSession()),
        WAITING_FOR_VIDEO_REQUESTED(new WaitingForVideoRequested()),
        SENT_VIDEO_REQUEST(new SentVideoRequest()),
        RECEIVED_VIDEO_REQUEST(new ReceivedVideoRequest()),
        WAITING_FOR_ACCEPT(new WaitingForAccept()),
        WAITING_FOR_DECLINE(new WaitingForDecline()),
        WAITING_FOR_SESSION_AUTH(new WaitingForSessionAuth()),
        READY_FOR_VIDEO(new ReadyForVideo());

        public final HLGaldrClientState state;

        private States(HLGaldrClientState state) {
            this.state = state;
        }

        public HLGaldrClientState getState() {
            return this.state;
        }

        /**
         * Relies on equals below, so any instance of the same state class matches.
         */
        public boolean isEqualTo(HLGaldrClientState state) {
            return this.state == state || (this.state != null && this.state.equals(state));
        }

        /**
         * Returns a new array on each call, in the same order as the declarations.
         */
        public static States[] getAllStates() {
            States[] states = {
                    NO_ACTIVE_SESSION,
                    WAITING_FOR_SESSION_CREATED,
                    HAS_ACTIVE_SESSION,
                    WAITING_FOR_VIDEO_REQUESTED,
                    SENT_VIDEO_REQUEST,
                    RECEIVED_VIDEO_REQUEST,
                    WAITING_FOR_ACCEPT,
                    WAITING_FOR_DECLINE,
                    WAITING_FOR_SESSION_AUTH,
                    READY_FOR_VIDEO
            };
            return states;
        }
    }

    public HLGaldrClient galdrClient;

    /**
     * Reuses the active entry only when it belongs to this session; otherwise a new entry is built
     * and made active. The joining id is set for the whole join, and cleared after startCall
     * finishes or when session auth fails.
     */
    public void joinActiveGaldrSession(GaldrSession galdrSession) {
        HLVideoEntryInfo activeGaldrVideoRequest =
                galdrClient.isGaldrSessionActiveSession(galdrSession.getId()) ? galdrClient.getActiveGaldrCallEntryInfo() : null;

        if (activeGaldrVideoRequest == null){
            HLVideoEntryInfoBuilder builder = new HLVideoEntryInfoBuilder();
            activeGaldrVideoRequest = builder.setSession(galdrSession).createHLVideoEntryInfo();
            galdrClient.setActiveGaldrCallEntryInfo(activeGaldrVideoRequest);
        }

        // The state is set before onJoinActiveSession runs, so that callback already sees
        // WAITING_FOR_SESSION_AUTH.
        galdrClient.setClientState(States.WAITING_FOR_SESSION_AUTH.getState());

        galdrClient.onJoinActiveSession(activeGaldrVideoRequest);
        galdrClient.setJoiningActiveSessionId(galdrSession.getId());

        galdrClient.getGssSessionAuth(activeGaldrVideoRequest.getSessionToken()).addBlocks(
                (GssSessionAuth sessionAuth) -> {
                    galdrClient.setClientState(States.READY_FOR_VIDEO.getState());

                    // The camera follows the "turn_on_video_on_join" preference, which defaults to
                    // true. The microphone is always on, audio plus and mini view are off, and a
                    // default avatar is sent as an empty url.
                    HLCall hlCall = new HLCall.Builder()
                            .sessionId(galdrClient.getActiveGaldrCallEntryInfo().getSessionId())
                            .sessionToken(sessionAuth.getToken())
                            .userToken(galdrClient.getCurrentUser().getAuthToken())
                            .gssUrl(sessionAuth.getGssServer())
                            .helplightningAPIKey(HLClient.INSTANCE.getHelpLightningApiKey())
                            .localUserDisplayName(galdrClient.getName())
                            .localUserAvatarUrl(galdrClient.getAvatar().isDefault() ? "" : galdrClient.getAvatarUrl())
                            .autoEnableCamera(PreferenceManager.getDefaultSharedPreferences(this.galdrClient.getContext())
                                    .getBoolean("turn_on_video_on_join", true))
                            .autoEnableMicrophone(true)
                            .autoEnableAudioPlusMode(false)
                            .startInMiniView(false)
                            .build();


                    // The joining id is cleared whether startCall resolves or rejects.
                    HLClient.INSTANCE.startCall(hlCall, galdrClient.getContext())
                            .always((state, resolved, rejected) -> {
                                Timber.d("joinActiveSession onAlways startCall");
                                this.galdrClient.setJoiningActiveSessionId(null);
                            });

                    Timber.d(">>>>>> joinActiveSession acceptSessionVideoRequest callback.");
                    return true;
                },
                deferredException -> {
                    // On auth failure, the state goes back to NO_ACTIVE_SESSION. The errback
                    // returns false instead of rethrowing.
                    Timber.d("joinActiveSession acceptSessionVideoRequest errback: %s", deferredException.getMessage());
                    galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                    this.galdrClient.setJoiningActiveSessionId(null);
                    return false;
                });
    }

    public void startVideoSession(StartVideoSessionEvent event) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": startVideoSession");
    }

    public void sendVideoRequest(String contactToken, boolean autoEnableAudioPlusMode, boolean startCallInMiniView) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": sendVideoRequest");
    }

    public void startVideoSession(User[] contacts, boolean chatOnly, boolean audioPlusMode) {
        Timber.d(">>>>>>>" + this.getClass().getSimpleName() + ": startVideoSession with contacts");
    }

    public void acceptVideoRequest(AcceptVideoRequestEvent event) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": acceptVideoRequest");
    }

    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        Timber.d("andr-2086 >>>>>>> " + this.getClass().getSimpleName() + ": cancelVideoRequest");
    }

    public void connectToCallRollover(int galdrSessionId, int transferRoomId, boolean autoEnableAudioPlusMode) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": connectToCallRollover");
    }

    public void connectToHelpSpace(ConnectToHelpSpaceEvent event) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": connectToHelpSpace");
    }

    public void declineVideoRequest(DeclineVideoRequestEvent event) {
        String name = this.getClass().getSimpleName();
        Timber.d("^^^^ >>>>>>> " + name + ": declineVideoRequest");
    }

    /**
     * Equality is by exact runtime class, so a subclass instance never equals its parent state.
     * hashCode uses the same class.
     */
    @Override
    public boolean equals(Object obj) {
        return obj == this || obj != null && obj.getClass() == this.getClass();
    }

    public void joinActiveSession(GaldrSession galdrSession) {
        Timber.d(">>>>>> " + this.getClass().getSimpleName() + ": joinActiveSession");
    }

    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }

    /**
     * Unless a state overrides it, leaving always resets the machine to NO_ACTIVE_SESSION.
     */
    public void leaveVideoSession(LeaveVideoSessionEvent event) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": leaveVideoSession");
        this.galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
    }

    public void onCallReady() {
        Timber.d(">>>>>> " + this.getClass().getSimpleName() + ": onCallReady");
    }

    public void onParticipantRejected(ParticipantRejectedEvent event) {
        Timber.d(">>>>>> " + this.getClass().getSimpleName() + ": onParticipantRejected");
    }

    public void onSessionVideoRequestAccepted(SessionVideoRequestAcceptedEvent event) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": onSessionVideoRequestAccepted");
    }

    public void onSessionVideoRequestCanceled(SessionVideoRequestCanceledEvent event) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": onSessionVideoRequestCanceled");
    }

    public void startWorkboxSession(int workboxId, boolean audioPlusMode, boolean callMinimized) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": startWorkboxSession");
    }

    /**
     * Acts only when the declined session id matches the active entry. Only CALL_DECLINED marks
     * the request id as declined, so busy or timeout replies leave it pending. The call ends once
     * all ids are declined or when no experts are available.
     */
    public void onSessionVideoRequestDeclined(SessionVideoRequestDeclinedEvent event) {
        Timber.d("%s: onSessionVideoRequestDeclined", this.getClass().getSimpleName());
        if (this.galdrClient.getActiveGaldrCallEntryInfo() != null
                && TextUtils.equals(event.getGaldrSessionId(), this.galdrClient.getActiveGaldrCallEntryInfo().getSessionId())) {

            Timber.d("Decline call reason: %s", event.getReason().toString());
            if (event.getReason() == NoAnswerReason.CALL_DECLINED) {
                this.galdrClient.getActiveGaldrCallEntryInfo().onRequestDeclined(event.getRequestId());
            }

            if (this.galdrClient.getActiveGaldrCallEntryInfo().isAllRequestIdsDeclined()
                    || event.getReason() == NoAnswerReason.NO_EXPERTS_AVAILABLE) {

                // NO_EXPERTS_AVAILABLE keeps its own end reason. Every other case ends the call as
                // RECEIVER_DECLINED.
                if (event.getReason() == NoAnswerReason.NO_EXPERTS_AVAILABLE)
                    HLClient.INSTANCE.stopCurrentCall(CallEndReason.NO_EXPERTS_AVAILABLE);
                else
                    HLClient.INSTANCE.stopCurrentCall(CallEndReason.RECEIVER_DECLINED);

                EventBus.getDefault().post(new OnSessionVideoRequestDeclinedBallyhooEvent(this.galdrClient.getActiveGaldrCallEntryInfo(), event.getReason(), event.getMessage()));
                // The state is reset only after the call is stopped and the event is posted.
                this.galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
            } else {
                Timber.d("Receiver didn't answer our call: %s", event.getReason().toString());
            }
        }
    }

    public void onVideoRequestReceived(HLVideoEntryInfo entryInfo) {
        Timber.d("andr-2090 >>>>>>> " + this.getClass().getSimpleName() + ": onVideoRequestReceived");
    }

    /**
     * With a null entry, all three values fall back to empty strings. Only the first request id is
     * ever declined.
     */
    public void clientSessionVideoRequested(HLVideoEntryInfo entryInfo) {
        Serializable volunteerId = entryInfo != null ? entryInfo.getContactId() : "";
        String galdrSessionId = entryInfo != null ? entryInfo.getSessionToken() : "";
        String galdrRequestId = entryInfo != null ? entryInfo.getGaldrRequestArray().getRequestIds()[0] : "";
        // The id is compared as a String, so a contact id held as a number never matches and falls
        // through to the next check.
        if (volunteerId.equals(String.valueOf(this.galdrClient.getId()))) {
            //Receive video request from self
            Timber.d("clientSessionVideoRequested: receive video request from self");
        } else if (!volunteerId.equals(this.galdrClient.getActiveGaldrCallEntryInfo().getContactId())) {
            // A request from anyone other than the active call's contact is declined as busy.
            this.galdrClient.declineSessionVideoRequest(galdrSessionId, galdrRequestId, NoAnswerReason.CALL_BUSY, "");
        }
    }

    public void setHlGaldrClient(HLGaldrClient hlGaldrClient) {
        this.galdrClient = hlGaldrClient;
    }
}
