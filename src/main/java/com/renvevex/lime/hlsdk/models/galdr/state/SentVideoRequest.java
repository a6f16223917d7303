/*
 * Handles the cancel of a video request the server already took: after the base state's handling
 * it asks the server to drop the request, returns the client to the no-session state and announces
 * the cancel on the event bus.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * State after the server took our video request, while the other side has not answered yet.
 */
public class SentVideoRequest extends WaitingForResponse {
    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        super.cancelVideoRequest(event);
        // Without entry info there is no session token or request id list to send, so the request
        // is cancelled only locally.
        if (event.getGaldrVideoEntryInfo() != null) {
            galdrClient.cancelVideoSessionRequest(event.getGaldrVideoEntryInfo().getSessionToken(),
                    event.getGaldrVideoEntryInfo().getGaldrRequestArray().getRequestIds());
        }
        galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
        EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(event));
    }
}
