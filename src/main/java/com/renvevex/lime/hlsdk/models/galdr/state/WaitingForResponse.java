/*
 * Serves as the shared base for galdr client states that are waiting on a reply. Leaving and
 * starting only record a CallIntent on the shared galdrClient. An incoming video request is
 * ignored when its caller key equals the client's own id. Otherwise it is accepted by switching
 * the client to the RECEIVED_VIDEO_REQUEST state and forwarding to it, or declined as busy, with
 * the next state chosen once the asynchronous decline settles.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

import java.io.Serializable;

import timber.log.Timber;

public abstract class WaitingForResponse
        extends HLGaldrClientState
{
    public WaitingForResponse()
    {

    }

    @Override
    public void leaveVideoSession(LeaveVideoSessionEvent event)
    {
        // The base handling runs first, even for a null event; the call intent is recorded only
        // when there is an event to take the reason from.
        super.leaveVideoSession(event);
        if(event != null)
            galdrClient.setCallIntent(new CallIntent(event.getReason()));
    }

    // A video request from another contact is declined as busy, unless it comes
    // from the contact of the active session, in which case it is accepted.
    @Override
    public void onVideoRequestReceived(final HLVideoEntryInfo entryInfo)
    {
        // A null entryInfo turns all three values into empty strings, so the code below runs
        // without dereferencing it.
        final Serializable callerKey = entryInfo != null ? entryInfo.getContactId() : "";
        final String incomingCallSessionToken = entryInfo != null ? entryInfo.getSessionToken() : "";
        // Only the first request id is used for the decline; an empty id array throws
        // ArrayIndexOutOfBoundsException here.
        final String incomingSessionRequestToken = entryInfo != null ? entryInfo.getGaldrRequestArray().getRequestIds()[0] : "";

        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": onVideoRequestReceived on: " + galdrClient.getId() + " from: " + callerKey);
        // The caller key is compared with the String form of the client's id, so a key of another
        // type never matches; a matching key falls through with no decline and no state change.
        if (!callerKey.equals(String.valueOf(galdrClient.getId())))
        {
            // Decline request, we are busy with someone else
            if (galdrClient.getActiveGaldrCallEntryInfo() != null) {
                // We already have an active session. We need to reject the new request
                // but let's check if it's the same person making multiple requests
                Timber.d(">>>>>>> we already have an active session.");
                final HLVideoEntryInfo activeSessionEntryInfo = galdrClient.getActiveGaldrCallEntryInfo();
                if (callerKey.equals(String.valueOf(activeSessionEntryInfo.getContactId()))) {
                    Timber.d(">>>>>>> and it is with the same person who is calling us. Let's accept.");
                    // The state is swapped before the call, so acceptVideoRequest runs on the
                    // RECEIVED_VIDEO_REQUEST state object that getClientState now returns, and it
                    // accepts the active session's entry rather than the incoming one; the return
                    // skips the decline.
                    galdrClient.setClientState(HLGaldrClientState.States.RECEIVED_VIDEO_REQUEST.getState());
                    galdrClient.getClientState().acceptVideoRequest(new AcceptVideoRequestEvent(activeSessionEntryInfo));
                    return;
                }
            }
            // The decline is asynchronous: this state stays current until the callback or errback
            // below picks the next state.
            galdrClient.declineSessionVideoRequest(
                    incomingCallSessionToken,
                    incomingSessionRequestToken,
                    NoAnswerReason.CALL_BUSY,
                    "").addBlocks(
                    new Callback<Object>(){
                        @Override
                        public Object cb(Object o) throws Exception
                        {
                            Timber.d(">>>>>>> declineSessionVideoRequest callback.");
                            // The active entry is read again here because it may have changed
                            // while the decline was pending; a match still leads to acceptance,
                            // anything else ends in NO_ACTIVE_SESSION.
                            if (galdrClient.getActiveGaldrCallEntryInfo() != null) {
                                final HLVideoEntryInfo activeSessionEntryInfo = galdrClient.getActiveGaldrCallEntryInfo();
                                if (callerKey.equals(String.valueOf(activeSessionEntryInfo.getContactId()))) {
                                    galdrClient.setClientState(HLGaldrClientState.States.RECEIVED_VIDEO_REQUEST.getState());
                                    galdrClient.getClientState().acceptVideoRequest(new AcceptVideoRequestEvent(activeSessionEntryInfo));
                                } else {
                                    galdrClient.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
                                }
                            } else {
                                galdrClient.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
                            }
                            return Boolean.TRUE;
                        }
                    },
                    new Errback(){
                        @Override
                        public Object eb(Throwable throwable) throws Exception
                        {
                            Timber.d(">>>>>>> declineSessionVideoRequest errback: %s", throwable
                                    .getMessage());
                            galdrClient.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
                            return Boolean.FALSE;
                        }
                    }
            );
        }
    }

    @Override
    public void startVideoSession(StartVideoSessionEvent event) {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": startVideoSession");
        // Only the intent is recorded, with LOCAL_HUNGUP as its end reason; the base
        // startVideoSession is not called.
        galdrClient.setCallIntent(new CallIntent(event.getContact(), CallEndReason.LOCAL_HUNGUP));
    }
}
