/*
 * Turns HLGaldrClient workbox and workbox-message calls into jdeferred2 promises through
 * HLGaldrNetworkFacade.promise. Calls that answer with a workbox map go through current(), which
 * stores each successful answer in the workbox field. getWorkboxId, getWorkboxToken and
 * getWorkboxContact read that map, so they follow whichever such call resolved last, not the one
 * issued last. The paginated list, the message calls and the last-read call leave the field alone,
 * and workspace ids come from the authentication manager instead.
 */
package com.renvevex.lime.hlsdk.client.workbox;

import androidx.lifecycle.LiveData;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest;
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.client.HLGaldrNetworkFacade;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

/**
 * Workboxes and their messages through the SDK's account client. The workbox that a call last
 * answered with is the current one (id, token and contact).
 */
public class HLWorkboxClient implements WorkboxManager, WorkboxMessageApi {
    public final HLGaldrClient client;
    /**
     * Null until the first workbox call succeeds, and a rejected call leaves the previous map in
     * place. Volatile, so a map written by a resolving callback is seen by the getters on other
     * threads.
     */
    public volatile Map<String, Object> workbox;

    public HLWorkboxClient(HLGaldrClient client) {
        this.client = client;
    }

    /**
     * The account client's workbox answer, which becomes the current workbox.
     */
    private Promise<Map<String, Object>, Throwable, Void> current(Deferred deferred) {
        // done returns the same promise, so callers chain on the answer itself while the map is
        // stored as a side effect.
        return HLGaldrNetworkFacade.<Map<String, Object>>promise(deferred).done(box -> workbox = box);
    }

    /**
     * An already resolved promise lets createWorkbox return from inside pipe without a second
     * server call.
     */
    private static Promise<Map<String, Object>, Throwable, Void> resolved(Map<String, Object> box) {
        return new DeferredObject<Map<String, Object>, Throwable, Void>().resolve(box).promise();
    }

    @Override
    public Promise<Map<String, Object>, Throwable, Void> getWorkboxById(int contextId) {
        return current(client.getWorkboxById(contextId));
    }

    @Override
    public int getWorkspaceId() {
        // Read from the authentication manager, independent of the current workbox map.
        return client.getAuthenticationManager().getCurrentWorkspaceId();
    }

    @Override
    public LiveData<Integer> getCurrentWorkspaceId() {
        return client.getAuthenticationManager().getCurrentWorkspaceIdLiveData();
    }

    @Override
    public int getWorkboxId() {
        // Gives 0 when no workbox is current. The id entry is read as any Number, so 12 and 12.0
        // both give 12.
        return workbox == null ? 0 : ((Number) workbox.get("id")).intValue();
    }

    @Override
    public String getWorkboxToken() {
        return workbox == null ? null : (String) workbox.get("token");
    }

    @Override
    public BriefContact getWorkboxContact() {
        // Builds a new BriefContact on each call from the current id and title entries, and gives
        // null when no workbox is current.
        return workbox == null ? null
                : new BriefContact(getWorkboxId(), (String) workbox.get("title"), "", null);
    }

    @Override
    public Promise<Map<String, Object>, Throwable, Void> getWorkboxByToken(String contextToken) {
        return current(client.getWorkboxByToken(contextToken));
    }

    /**
     * The workbox of a call, by the call's id.
     */
    @Override
    public Promise<Map<String, Object>, Throwable, Void> getWorkboxSummary(String callId) {
        return current(client.getWorkboxByCallId(callId));
    }

    /**
     * A new workbox of the user with this title; the given fields become its custom fields.
     */
    @Override
    public Promise<Map<String, Object>, Throwable, Void> createWorkbox(String title, List<? extends Map<String, ? extends Object>> actionsList) {
        // There are two steps. First it creates the workbox with an empty Integer array and the
        // title, which makes the new workbox current. Then, only if fields were given, it updates
        // the custom fields by the new workbox's token, and that answer becomes current and is the
        // result. With an empty list the created workbox is the result, and a rejection in either
        // step rejects the returned promise. The raw cast only retypes the list.
        return current(client.createWorkbox(new Integer[0], title)).pipe(box -> actionsList.isEmpty() ? resolved(box)
                : current(client.updateWorkboxCustomFields((String) box.get("token"), (List<Map<String, Object>>) (List) actionsList)));
    }

    /**
     * Like the other state-changing calls below, a successful answer replaces the current workbox,
     * so the current one is what the server returned for the last of them to resolve.
     */
    @Override
    public Promise<Map<String, Object>, Throwable, Void> reopenWorkbox(String contextToken) {
        return current(client.reopenWorkbox(contextToken));
    }

    @Override
    public Promise<Map<String, Object>, Throwable, Void> closeWorkbox(String contextToken) {
        return current(client.closeWorkbox(contextToken));
    }

    @Override
    public Promise<Map<String, Object>, Throwable, Void> setWorkboxTitle(String contextToken, String title) {
        return current(client.setWorkboxTitle(contextToken, title));
    }

    @Override
    public Promise<Map<String, Object>, Throwable, Void> addWorkboxParticipant(String contextToken, int participantId) {
        return current(client.addWorkboxParticipant(contextToken, participantId));
    }

    /**
     * Adds them one after another; resolves with the workbox after the last.
     */
    @Override
    public Promise<Map<String, Object>, Throwable, Void> addWorkboxParticipants(int[] participantIds, String contextToken) {
        // Fetches the workbox first, then chains one add per id, each waiting for the one before;
        // the loop variable is captured per iteration. For ids {4, 9} the order is fetch, add 4,
        // add 9, and the promise resolves with the answer to adding 9. With no ids the fetched
        // workbox is the result, and a failed step skips the rest and rejects.
        Promise<Map<String, Object>, Throwable, Void> added = getWorkboxByToken(contextToken);
        for (int id : participantIds)
            added = added.pipe(box -> addWorkboxParticipant(contextToken, id));
        return added;
    }

    @Override
    public Promise<Map<String, Object>, Throwable, Void> removeWorkboxParticipant(String contextToken, int participantId) {
        return current(client.removeWorkboxParticipant(contextToken, participantId));
    }

    @Override
    public Promise<Map<String, Object>, Throwable, Void> addProcedureToWorkbox(AddProcedureToWorkboxRequest req) {
        return current(client.addProcedureToWorkbox(req));
    }

    @Override
    public Promise<Map<String, Object>, Throwable, Void> updateProcedureState(UpdateProcedureStateRequest req) {
        return current(client.updateProcedureState(req));
    }

    /**
     * The page of the user's workboxes at this offset, with the filter given.
     */
    @Override
    public Promise<Map<String, Object>, Throwable, Void> sendWorkboxEvent(int offset, Object filter) {
        // Goes straight through promise rather than current, so a list page never replaces the
        // current workbox.
        return HLGaldrNetworkFacade.promise(client.getWorkboxListPaginated(offset, filter));
    }

    /**
     * The arguments go on in the account client's order: token, body, secondary text, sent time,
     * content type, attachment url, expecting an attachment.
     */
    @Override
    public Promise<Map<String, Object>, Throwable, Void> sendWorkboxMessage(String contextToken, String body, String secondaryText,
            Date sentAt, int contentType, String attachmentUrl, boolean expectingAttachment) {
        return HLGaldrNetworkFacade.promise(client.sendWorkboxMessage(contextToken, body, secondaryText, sentAt, contentType, attachmentUrl,
                expectingAttachment));
    }

    @Override
    public Promise<Map<String, Object>, Throwable, Void> getWorkboxMessageById(String contextToken, int msgNo) {
        return HLGaldrNetworkFacade.promise(client.getWorkboxMessageById(contextToken, msgNo));
    }

    @Override
    public Promise<Object[], Throwable, Void> getWorkboxMessageUpdateSince(String contextToken, Date date, int limit) {
        return HLGaldrNetworkFacade.promise(client.getWorkboxMessageUpdateSince(contextToken, date, limit));
    }

    @Override
    public Promise<Object[], Throwable, Void> getWorkboxMessageRecentHistory(String contextToken, int count) {
        return HLGaldrNetworkFacade.promise(client.getWorkboxMessageRecentHistory(contextToken, count));
    }

    @Override
    public Promise<Object[], Throwable, Void> getWorkboxMessageHistoryByDirection(String contextToken, int msgId, String dir, int count) {
        return HLGaldrNetworkFacade.promise(client.getWorkboxMessageHistoryByDirection(contextToken, msgId, dir, count));
    }

    @Override
    public Promise<Map<String, Object>, Throwable, Void> getWorkboxMessagesPaginated(String contextToken, int count, Object query) {
        return HLGaldrNetworkFacade.promise(client.getWorkboxMessagesPaginated(contextToken, count, query));
    }

    @Override
    public Promise<Map<String, Object>, Throwable, Void> deleteWorkboxMessage(String contextToken, int msgId) {
        return HLGaldrNetworkFacade.promise(client.deleteWorkboxMessage(contextToken, msgId));
    }

    @Override
    public Promise<Map<String, Object>, Throwable, Void> editWorkboxMessage(String contextToken, int msgId, String newMsgText) {
        return HLGaldrNetworkFacade.promise(client.editWorkboxMessage(contextToken, msgId, newMsgText));
    }

    /**
     * Resolves true once the server has the message as read.
     */
    @Override
    public Promise<Boolean, Throwable, Void> setWorkboxLastReadMessage(String contextToken, int lastReadId) {
        // The server's array answer is dropped: filter maps each resolved value to true and passes
        // a rejection through unchanged, so the result never resolves false.
        return HLGaldrNetworkFacade.<Object[]>promise(client.setWorkboxLastReadMessage(contextToken, lastReadId)).filter(unread -> true);
    }
}
