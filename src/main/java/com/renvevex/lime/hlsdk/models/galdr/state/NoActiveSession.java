/*
 * Client state for when no session is active; it starts outgoing calls (by one contact, by several
 * contacts, from a help-space link, from a workbox item or from a call rollover) and takes
 * incoming requests. Each start path first moves the client to a waiting state and then attaches
 * callbacks to a Deferred returned by galdrClient. Paths that create a session go through
 * awaitSessionCreated, which stores the active entry, moves to HAS_ACTIVE_SESSION and hands the
 * video request to that state. Paths that ask for help go through handleHelpResponse, which builds
 * the entry and starts the call straight from the response. Failures reset the state to
 * NO_ACTIVE_SESSION, and most are also reported on the EventBus.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import androidx.preference.PreferenceManager;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GetHelpResponse407;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.LinkInfo;
import com.renvevex.libballyhooj.client.models.LinkWorkflow;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.OnHelpSpaceSessionReceivedEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class NoActiveSession extends HLGaldrClientState {

    /**
     * On success the order matters. The active entry is stored and the state set to
     * HAS_ACTIVE_SESSION before sendVideoRequest runs, because that call goes to the new state
     * object and its callback reads the active entry. On failure the state returns to
     * NO_ACTIVE_SESSION and listeners get a null entry together with the error.
     */
    public final void awaitSessionCreated(
            Deferred deferred,
            final HLVideoEntryInfoBuilder builder,
            final boolean autoEnableAudioPlusMode,
            final boolean startInMiniView
    ) {
        deferred.addBlocks(new Callback<GaldrSession>() {
            @Override
            public Object cb(GaldrSession result) throws Exception {
                Timber.d("Created session");
                // setSession supplies the id and token of the created session, while the contact
                // fields and request array come from the builder the caller prepared.
                final HLVideoEntryInfo activeHlVideoEntryInfo = builder.setSession(result).createHLVideoEntryInfo();
                galdrClient.setActiveGaldrCallEntryInfo(activeHlVideoEntryInfo);
                galdrClient.setClientState(States.HAS_ACTIVE_SESSION.getState());
                // The outgoing call timer is keyed by the new session id.
                galdrClient.startCallTimerOutgoing(result.getId());
                // If the created session has a null token, HasActiveSession.sendVideoRequest
                // returns at once and the client stays in HAS_ACTIVE_SESSION.
                galdrClient.getClientState().sendVideoRequest(result.getToken(), autoEnableAudioPlusMode, startInMiniView);
                return true;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable result) throws Exception {
                galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                EventBus.getDefault().post(new OnSessionVideoRequestedBallyhooEvent(null, result));
                return false;
            }
        });
    }

    @Override
    public void startVideoSession(final StartVideoSessionEvent event) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() +  ": startVideoSession");
        // The state leaves NO_ACTIVE_SESSION before the asynchronous request, and only the
        // callbacks in awaitSessionCreated move it on from WAITING_FOR_SESSION_CREATED.
        galdrClient.setClientState(States.WAITING_FOR_SESSION_CREATED.getState());
        Deferred sessionCreatedDeferred;
        // A contact token wins; otherwise the contact id is parsed as an int, e.g. an id whose
        // toString is "42" becomes 42, and a non-numeric id throws NumberFormatException before
        // any request is made.
        if (event.getContactToken() != null) {
            sessionCreatedDeferred = galdrClient.createSession(event.getContactToken());
        } else {
            int contactId = Integer.parseInt(event.getContact().getId().toString());
            sessionCreatedDeferred = galdrClient.createSessionWithContact(contactId);
        }

        // The contact details always come from the event's contact, even when a token was used,
        // and the request array starts empty with OUTGOING direction until HasActiveSession stores
        // the ids the server returns.
        awaitSessionCreated(
                sessionCreatedDeferred,
                new HLVideoEntryInfoBuilder()
                        .setContactDisplayName(event.getContact().getName())
                        .setContactAvatarUrl(event.getContact().getAvatarUrl())
                        .setContactId(event.getContact().getId())
                        .setGaldrRequestArray(new GaldrRequestArray(new String[] {}, GaldrRequestArray.RequestDirection.OUTGOING)),
                event.isAutoEnableAudioPlusMode(),
                event.isStartCallInMiniView()
        );
    }

    /**
     * Fetches session auth for the entry's token and, on success, moves to READY_FOR_VIDEO and
     * starts the call with audio-plus mode off and the mini-view flag from the event. The call's
     * session id is read from the client's active entry when the callback runs, not from the
     * parameter. On failure the error is logged and the state returns to NO_ACTIVE_SESSION, with
     * no event posted.
     */
    public final void connectWithSessionAuth(final HLVideoEntryInfo activeHlVideoEntryInfo, final ConnectToHelpSpaceEvent event) {
        galdrClient
                .getGssSessionAuth(activeHlVideoEntryInfo.getSessionToken())
                .addBlocks(new Callback<GssSessionAuth>() {
                    @Override
                    public Object cb(GssSessionAuth result) throws Exception {
                        galdrClient.setClientState(States.READY_FOR_VIDEO.getState());

                        HLCall.Builder builder = new HLCall.Builder()
                                .sessionId(galdrClient.getActiveGaldrCallEntryInfo().getSessionId())
                                .sessionToken(result.getToken())
                                .userToken(galdrClient.getCurrentUser().getAuthToken())
                                .gssUrl(result.getGssServer());

                        HLClient hlClient = HLClient.INSTANCE;
                        hlClient.startCall(builder
                                        .helplightningAPIKey(hlClient.getHelpLightningApiKey())
                                        .localUserDisplayName(galdrClient.getName())
                                        .localUserAvatarUrl(galdrClient.getAvatar().isDefault() ? "" : galdrClient.getAvatarUrl())
                                        .autoEnableCamera(PreferenceManager.getDefaultSharedPreferences(galdrClient.getContext()).getBoolean("turn_on_video_on_join", true))
                                        .autoEnableMicrophone(true)
                                        .autoEnableAudioPlusMode(false)
                                        .startInMiniView(event.isStartInMiniView())
                                        .build(),
                                galdrClient.getContext());

                        return true;
                    }
                }, new Errback() {
                    @Override
                    public Object eb(Throwable error) throws Exception {
                        Timber.e("error getting session auth: %s", error.getMessage());
                        galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                        return false;
                    }
                });
    }

    @Override
    public void startVideoSession(User[] contacts, boolean autoEnableAudioPlusMode, boolean startInMiniView) {
        super.startVideoSession(contacts, autoEnableAudioPlusMode, startInMiniView);

        // The state is changed before the ids are parsed, so a parse failure below happens after
        // this switch.
        galdrClient.setClientState(States.WAITING_FOR_SESSION_CREATED.getState());

        // Each id is turned into text and parsed back as an Integer, e.g. an id of 7 gives 7,
        // while a non-numeric value or one outside int range throws NumberFormatException.
        ArrayList<Integer> contactIds = new ArrayList<>();
        for (User contact : contacts) {
            contactIds.add(Integer.parseInt(String.valueOf(contact.getId())));
        }
        Deferred galdrSessionDeferred = galdrClient.createSessionWithContacts(contactIds.toArray(new Integer[] {}));

        // setUsers fills the contact arrays in the same order as contacts and the id list sent
        // above.
        awaitSessionCreated(
                galdrSessionDeferred,
                new HLVideoEntryInfoBuilder()
                        .setUsers(contacts)
                        .setGaldrRequestArray(new GaldrRequestArray(new String[] {}, GaldrRequestArray.RequestDirection.OUTGOING)),
                autoEnableAudioPlusMode,
                startInMiniView
        );
    }

    /**
     * Used by the workbox and rollover paths, which set WAITING_FOR_VIDEO_REQUESTED before calling
     * it. The response carries both the session and its session auth, so the call starts here
     * without passing through HAS_ACTIVE_SESSION.
     */
    public final void handleHelpResponse(   Deferred deferred,
                                       final boolean autoEnableAudioPlusMode,
                                       final boolean startInMiniView
    ) {
        deferred
                .addBlocks((GetHelpResponse407 result) -> {
                    // If the state changed while the request was in flight the response is
                    // dropped, yet the callback still returns true.
                    if (galdrClient.getClientState() instanceof WaitingForVideoRequested) {
                        galdrClient.setClientState(States.SENT_VIDEO_REQUEST.getState());

                        GaldrSession galdrSession = result.getGaldrSession();
                        // The active entry gets only the session id, token and the single request
                        // id from the response, marked OUTGOING; its contact arrays stay null.
                        galdrClient.setActiveGaldrCallEntryInfo(
                                new HLVideoEntryInfoBuilder(galdrSession.getId(), galdrSession.getToken())
                                        .setGaldrRequestArray(new GaldrRequestArray(new String[]{result.getRequestId()}, GaldrRequestArray.RequestDirection.OUTGOING))
                                        .createHLVideoEntryInfo()
                        );

                        HLCall.Builder builder = new HLCall.Builder()
                                .sessionId(galdrClient.getActiveGaldrCallEntryInfo().getSessionId())
                                .sessionToken(result.getGssSessionAuth().getToken())
                                .userToken(galdrClient.getCurrentUser().getAuthToken())
                                .gssUrl(result.getGssSessionAuth().getGssServer());

                        HLClient hlClient = HLClient.INSTANCE;
                        hlClient.startCall(builder
                                .helplightningAPIKey(hlClient.getHelpLightningApiKey())
                                .localUserDisplayName(galdrClient.getName())
                                .localUserAvatarUrl(galdrClient.getAvatar().isDefault() ? "" : galdrClient.getAvatarUrl())
                                .autoEnableCamera(PreferenceManager.getDefaultSharedPreferences(galdrClient.getContext()).getBoolean("turn_on_video_on_join", true))
                                .autoEnableMicrophone(true)
                                .autoEnableAudioPlusMode(autoEnableAudioPlusMode)
                                .startInMiniView(startInMiniView)
                                .build(),
                                galdrClient.getContext())
                                .always((state, resolved, rejected) -> Timber.d("andr-2090 onAlways NoActiveSession"));

                        // The posted entry is built fresh with id and token only, so its request
                        // array is the builder default (empty, NO_REQUEST) rather than the request
                        // id stored on the active entry.
                        EventBus.getDefault().post(new OnSessionVideoRequestedBallyhooEvent(
                                new HLVideoEntryInfoBuilder(galdrSession.getId(), galdrSession.getToken())
                                        .createHLVideoEntryInfo()
                        ));
                    }

                    return true;
                }, (Throwable error) -> {
                    // On failure while still waiting, the state is reset and listeners get a null
                    // entry together with the error.
                    if (galdrClient.getClientState() instanceof WaitingForVideoRequested) {
                        galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                        EventBus.getDefault().post(new OnSessionVideoRequestedBallyhooEvent(null, error));
                    }
                    return false;
                });
    }

    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": cancelVideoRequest");
        // Here the cancelled event is posted before the server cancel, and the state is reset only
        // when the event carries an entry; with a null entry posting the event is all that
        // happens.
        EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(event));
        if (event.getGaldrVideoEntryInfo() != null) {
            galdrClient.cancelVideoSessionRequest(event.getGaldrVideoEntryInfo().getSessionToken(), event.getGaldrVideoEntryInfo().getGaldrRequestArray().getRequestIds());
            galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
        }
    }

    @Override
    public void connectToCallRollover(int originalDialedContactId, int originalCallId, boolean startCallInMiniView) {
        Timber.d("%s: connectToCallRollover", this.getClass().getSimpleName());
        galdrClient.setClientState(States.WAITING_FOR_VIDEO_REQUESTED.getState());
        // Audio-plus mode is always off for a rollover; the original contact and call ids go to
        // sessionGetHelp.
        handleHelpResponse(galdrClient.sessionGetHelp(originalDialedContactId, originalCallId), false, startCallInMiniView);
    }

    @Override
    public void connectToHelpSpace(final ConnectToHelpSpaceEvent event) {
        Timber.d("andr-2242 >>>>>>> " + this.getClass().getSimpleName() + ": connectToHelpSpace");
        // This path waits in WAITING_FOR_SESSION_CREATED, not WAITING_FOR_VIDEO_REQUESTED, until
        // the link lookup answers.
        galdrClient.setClientState(States.WAITING_FOR_SESSION_CREATED.getState());

        String link = event.getUrl();
        galdrClient
                .getLinkInfo(link)
                .addBlocks(new Callback<LinkInfo>() {
                    @Override
                    public Object cb(LinkInfo result) throws Exception {
                        GaldrSession galdrSession = result.session;
                        // Picks another user of the session for the contact fields, passing this
                        // client's id so it is not chosen.
                        User linkPartner = galdrSession.getNextOtherUser(galdrClient.getId());
                        if (linkPartner == null) {
                            linkPartner = result.linkCreator; // No other user in the session yet, fall back to the link's creator
                        }

                        HLVideoEntryInfoBuilder videoEntryBuilder = new HLVideoEntryInfoBuilder(galdrSession.getId(), galdrSession.getToken());
                        // With neither a session partner nor a link creator, the entry keeps null
                        // contact arrays and carries only the session id and token.
                        if (linkPartner != null) {
                            videoEntryBuilder.setUser(linkPartner);
                        }

                        final HLVideoEntryInfo activeHlVideoEntryInfo = videoEntryBuilder.createHLVideoEntryInfo();
                        // The entry is stored and HAS_ACTIVE_SESSION set before the auth fetch and
                        // the optional request, because both read the active entry or the current
                        // state.
                        galdrClient.setActiveGaldrCallEntryInfo(activeHlVideoEntryInfo);
                        galdrClient.setClientState(States.HAS_ACTIVE_SESSION.getState());
                        galdrClient.startCallTimerOutgoing(galdrSession.getId());
                        connectWithSessionAuth(activeHlVideoEntryInfo, event);
                        // Only links whose workflow is SEND_VIDEO_REQUEST also send a video
                        // request, with audio-plus off; other links only connect through the
                        // session auth.
                        if (result.workflow == LinkWorkflow.SEND_VIDEO_REQUEST) {
                            galdrClient.getClientState().sendVideoRequest(galdrSession.getToken(), false, event.isStartInMiniView());
                        }
                        return true;
                    }
                }, new Errback() {
                    @Override
                    public Object eb(Throwable result) throws Exception {
                        // The state is reset and the error posted before it is rethrown from the
                        // errback.
                        galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                        EventBus.getDefault().post(new OnHelpSpaceSessionReceivedEvent(result));
                        throw (Exception) result;
                    }
                });
    }

    @Override
    public void joinActiveSession(GaldrSession galdrSession) {
        super.joinActiveSession(galdrSession);
        // Nothing is left first here, unlike HasActiveSession, which leaves before joining.
        joinActiveGaldrSession(galdrSession);
    }

    @Override
    public void leaveVideoSession(LeaveVideoSessionEvent event) {
        super.leaveVideoSession(event);
        // Only an event that carries an entry leads to a cancel; a null event or entry does
        // nothing beyond the superclass call.
        if (event != null && event.getGaldrVideoEntryInfo() != null) {
            cancelVideoRequest(new CancelVideoRequestEvent(event.getGaldrVideoEntryInfo()));
        }
    }

    @Override
    public void onVideoRequestReceived(HLVideoEntryInfo videoEntryInfo) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": onVideoRequestReceived");

        String sessionId = "";
        // With a null entry the log and the incoming timer get a blank session id, and the null is
        // still posted, stored as the active entry and followed by the state change.
        if (videoEntryInfo != null) {
            sessionId = videoEntryInfo.getSessionId();
        }

        galdrClient.sendCallLogEvent(LogLevel.DEBUG, "onVideoRequestReceived & GaldrSessionId: " + sessionId);
        galdrClient.startCallTimerIncoming(sessionId);

        // The event is posted before the entry is stored and the state moves to
        // RECEIVED_VIDEO_REQUEST.
        EventBus.getDefault().post(new OnSessionVideoRequestedBallyhooEvent(videoEntryInfo));
        galdrClient.setActiveGaldrCallEntryInfo(videoEntryInfo);
        galdrClient.setClientState(States.RECEIVED_VIDEO_REQUEST.getState());
    }

    @Override
    public void startWorkboxSession(int contentId, boolean autoEnableAudioPlusMode, boolean startInMiniView) {
        Timber.d("%s: startWorkboxSession", this.getClass().getSimpleName());

        // Same flow as a rollover, but the session is started for a workbox content id and the
        // caller's audio-plus setting is kept.
        galdrClient.setClientState(States.WAITING_FOR_VIDEO_REQUESTED.getState());
        handleHelpResponse(galdrClient.workboxStartSession(contentId), autoEnableAudioPlusMode, startInMiniView);
    }
}
