/*
 * Client state used once an active session is held. Every handler first runs the
 * HLGaldrClientState version and then works on the shared galdrClient: it cancels requests on the
 * server, swaps in another state object taken from States, and posts events on the default
 * EventBus. Sending a video request moves the client to WAITING_FOR_VIDEO_REQUESTED, and the
 * asynchronous result then either records the request ids, moves to SENT_VIDEO_REQUEST and starts
 * the call through HLClient, or returns to NO_ACTIVE_SESSION for unexpected errors. Leaving a
 * session with an event goes through cancelVideoRequest to get back to NO_ACTIVE_SESSION.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;

import org.greenrobot.eventbus.EventBus;
import org.jdeferred2.AlwaysCallback;
import org.jdeferred2.Promise;

import timber.log.Timber;

public class HasActiveSession extends HLGaldrClientState {

    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        super.cancelVideoRequest(event);
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": cancelVideoRequest");
        // The server cancel is sent only when the event carries an entry, but the state change and
        // the cancelled event below happen in either case, so a null entry still returns the
        // client to NO_ACTIVE_SESSION.
        if (event.getGaldrVideoEntryInfo() != null) {
            galdrClient.cancelVideoSessionRequest(event.getGaldrVideoEntryInfo().getSessionToken(), event.getGaldrVideoEntryInfo().getGaldrRequestArray().getRequestIds());
        }
        galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
        // The cancelled event is posted only after the state change, so any handler that reads the
        // state sees NO_ACTIVE_SESSION.
        EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(event));
    }

    @Override
    public void joinActiveSession(GaldrSession galdrSession) {
        super.joinActiveSession(galdrSession);
        // With a null event leaveVideoSession does nothing beyond the superclass call, so no
        // cancel is sent before the new session is joined.
        leaveVideoSession(null);
        joinActiveGaldrSession(galdrSession);
    }

    @Override
    public void leaveVideoSession(LeaveVideoSessionEvent event) {
        super.leaveVideoSession(event);
        if (event != null) {
            // When the event has no entry, the client's active entry is cancelled instead; if that
            // is also null, cancelVideoRequest skips the server call but still resets the state.
            HLVideoEntryInfo videoEntryInfo = event.getGaldrVideoEntryInfo();
            if (videoEntryInfo == null) {
                videoEntryInfo = galdrClient.getActiveGaldrCallEntryInfo();
            }
            cancelVideoRequest(new CancelVideoRequestEvent(videoEntryInfo));
        }
    }

    /**
     * To be in this state, we would already have sent a video request TO
     * someone. So, when we are notified that that same user wants to talk TO US,
     * then here we automatically accept video requests that match our
     * information.
     */
    @Override
    public void onVideoRequestReceived(final HLVideoEntryInfo videoEntryInfo) {
        super.onVideoRequestReceived(videoEntryInfo);
        HLVideoEntryInfo activeGaldrCallEntryInfo = galdrClient.getActiveGaldrCallEntryInfo();
        // The incoming request is only handled when both entries exist; otherwise it is neither
        // accepted nor declined.
        if (videoEntryInfo != null && activeGaldrCallEntryInfo != null) {
            // On a matching session id the state is switched first, and acceptVideoRequest is then
            // called on the object getClientState now returns, so the accept uses the
            // RECEIVED_VIDEO_REQUEST logic rather than this class's.
            if (TextUtils.equals(videoEntryInfo.getSessionId(), activeGaldrCallEntryInfo.getSessionId())) {
                galdrClient.setClientState(States.RECEIVED_VIDEO_REQUEST.getState());
                galdrClient.getClientState().acceptVideoRequest(new AcceptVideoRequestEvent(videoEntryInfo));
            } else {
                // A request for any other session is declined as busy, naming the first request id
                // of the incoming entry.
                galdrClient.declineSessionVideoRequest(videoEntryInfo.getSessionToken(), videoEntryInfo.getGaldrRequestArray().getRequestIds()[0], NoAnswerReason.CALL_BUSY, "");
            }
        }
    }

    @Override
    public void sendVideoRequest(String sessionToken, boolean autoEnableAudioPlusMode, boolean startInMiniView) {
        Timber.d("%s: sendVideoRequest", this.getClass().getSimpleName());
        // Without a token no request is sent and the state stays as it is.
        if (sessionToken == null) {
            return;
        }
        // The state is set before the request so the callback can tell whether anything else moved
        // the client on in the meantime.
        galdrClient.setClientState(States.WAITING_FOR_VIDEO_REQUESTED.getState());

        galdrClient.sendSessionVideoRequest(sessionToken)
                .addBlocks(new Callback<RequestInfo>() {
                    @Override
                    public Object cb(RequestInfo result) throws Exception {
                        Timber.d("sendSessionVideoRequest callback.");
                        // The call is only started if the client is still waiting, e.g. a cancel
                        // that already set NO_ACTIVE_SESSION makes the callback skip straight to
                        // posting the event.
                        if (galdrClient.getClientState() instanceof WaitingForVideoRequested) {
                            Timber.d(">>>>>>> we are waiting for a response.");
                            final HLVideoEntryInfo activeGaldrCallEntryInfo = galdrClient.getActiveGaldrCallEntryInfo();
                            if (activeGaldrCallEntryInfo == null) {
                                throw new NullPointerException("activeHlVideoEntryInfo is null");
                            }
                            // The ids returned by the server are stored as OUTGOING on the active
                            // entry, which is where cancelVideoRequest later reads them from.
                            activeGaldrCallEntryInfo.setGaldrRequestArray(
                                    new GaldrRequestArray(result.getRequestIds(), GaldrRequestArray.RequestDirection.OUTGOING));
                            galdrClient.setClientState(States.SENT_VIDEO_REQUEST.getState());

                            // The call connects with the token and server from the response's
                            // session auth, not the session token passed to sendVideoRequest.
                            HLCall.Builder builder = new HLCall.Builder()
                                    .sessionId(activeGaldrCallEntryInfo.getSessionId())
                                    .sessionToken(result.getGssSessionAuth().getToken())
                                    .userToken(galdrClient.getCurrentUser().getAuthToken())
                                    .gssUrl(result.getGssSessionAuth().getGssServer());

                            HLClient hlClient = HLClient.INSTANCE;
                            // The camera starts on unless the turn_on_video_on_join preference is
                            // false, the microphone always starts on, and an avatar flagged as
                            // default is sent as an empty URL.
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
                                    .always(new AlwaysCallback() {
                                @Override
                                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                                    Timber.d("andr-2090 onAlways HasActiveSession STAE: %s", state);
                                }
                            });
                        }
                        // Posted whether or not the call was started, with the active entry as it
                        // is at this point.
                        EventBus.getDefault().post(new OnSessionVideoRequestedBallyhooEvent(galdrClient.getActiveGaldrCallEntryInfo()));

                        return Boolean.TRUE;
                    }
                }, new Errback() {
                    @Override
                    public Object eb(Throwable e) throws Exception {
                        galdrClient.getActiveGaldrCallEntryInfo();
                        // Unreachable, unavailable and busy errors leave the state as it is; any
                        // other error is logged and returns the client to NO_ACTIVE_SESSION.
                        if (!BallyhooExceptionDB.isUserNotReachableException(e) && !BallyhooExceptionDB.isUserNotAvailableException(e) && !BallyhooExceptionDB.isCallBusyException(e)) {
                            Timber.e(e, "sendSessionVideoRequest errback");
                            galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                        }

                        // Listeners are told about every failure with the active entry, through
                        // the same event the success path posts.
                        EventBus.getDefault().post(new OnSessionVideoRequestedBallyhooEvent(galdrClient.getActiveGaldrCallEntryInfo()));
                        return Boolean.TRUE;
                    }
                });
    }
}
