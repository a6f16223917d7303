/*
 * Client state for a received video request. On accept, it records the entry, moves to
 * WAITING_FOR_ACCEPT, fetches the session by id and joins it, falling back to NO_ACTIVE_SESSION if
 * the fetch fails. On decline, it moves to WAITING_FOR_DECLINE, sends the decline for the first
 * request id, and ends in NO_ACTIVE_SESSION whatever the outcome.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent;

/**
 * State after a video request reached us: it is accepted, by joining its session, or declined.
 */
public class ReceivedVideoRequest extends HLGaldrClientState {
    @Override
    public void acceptVideoRequest(AcceptVideoRequestEvent event) {
        super.acceptVideoRequest(event);
        HLVideoEntryInfo entryInfo = event.getGaldrVideoEntryInfo();
        // The entry is stored before the fetch starts, so it is already in place when the success
        // block runs.
        galdrClient.setActiveGaldrCallEntryInfo(entryInfo);
        galdrClient.setClientState(States.WAITING_FOR_ACCEPT.getState());
        galdrClient.getSessionById(entryInfo.getSessionId()).addBlocks(
                session -> {
                    joinActiveGaldrSession((GaldrSession) session);
                    return true;
                },
                error -> {
                    // On failure only the state is reset; the active entry info set above stays.
                    galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                    return false;
                });
    }

    @Override
    public void declineVideoRequest(DeclineVideoRequestEvent event) {
        super.declineVideoRequest(event);
        HLVideoEntryInfo entryInfo = event.getGaldrVideoEntryInfo();
        galdrClient.setClientState(States.WAITING_FOR_DECLINE.getState());
        // Only the first request id is declined. A null or empty id array throws here, after the
        // state has already moved to WAITING_FOR_DECLINE.
        galdrClient.declineSessionVideoRequest(entryInfo.getSessionToken(),
                entryInfo.getGaldrRequestArray().getRequestIds()[0], event.getReason(), "").addBlocks(
                result -> {
                    // Success and failure both return to NO_ACTIVE_SESSION, so a failed decline
                    // does not leave the state waiting.
                    galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                    return true;
                },
                error -> {
                    galdrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                    return false;
                });
    }
}
