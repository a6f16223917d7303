/*
 * Handles the waiting state after this client has sent a video request: cancelling withdraws the
 * request and resets to NO_ACTIVE_SESSION, and a decline from the other side is reported on the
 * default EventBus before the same reset.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class WaitingForVideoRequested
        extends WaitingForResponse
{
    public WaitingForVideoRequested()
    {

    }

    // Cancel the request
    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event)
    {
        super.cancelVideoRequest(event);

        if(event.getGaldrVideoEntryInfo() != null)
        {
            // Every request id in the array is cancelled; without entry info nothing is sent, yet
            // the state reset and event post below still happen.
            galdrClient
                    .cancelVideoSessionRequest(
                            event.getGaldrVideoEntryInfo().getSessionToken(),
                            event.getGaldrVideoEntryInfo().getGaldrRequestArray().getRequestIds());
        }

        // Reset the client state
        galdrClient.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
        // Posted after the reset, so subscribers already see the NO_ACTIVE_SESSION state.
        EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(event));
    }

    // The video request was declined. Send a message to the client so that they can
    // be aware of the declined request
    @Override
    public void onSessionVideoRequestDeclined(final SessionVideoRequestDeclinedEvent event)
    {
        Timber.d(">>>>>>> " + this.getClass().getSimpleName() + ": onSessionVideoRequestDeclined");

        // Only handled while there is no active galdr entry info
        if(galdrClient.getActiveGaldrCallEntryInfo() == null)
        {
            // Inside this branch the active entry info is null, so the posted event carries null
            // as its entry; a decline arriving while an entry is active is only logged.
            EventBus.getDefault().post(
                    new OnSessionVideoRequestDeclinedBallyhooEvent(
                            galdrClient.getActiveGaldrCallEntryInfo(),
                            event.getReason(),
                            event.getMessage()));

            galdrClient.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
        }
    }
}
