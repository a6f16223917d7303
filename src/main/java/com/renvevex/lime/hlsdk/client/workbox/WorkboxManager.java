/*
 * Declares the workbox operations an implementation provides on top of WorkboxProvider's lookup by
 * id. It exposes the current workspace id, workbox id and workbox token. It also has asynchronous
 * calls that fetch, summarize, create, reopen, close and retitle a workbox, change its
 * participants, add or update procedures, and send events. Each asynchronous call returns a
 * jdeferred Promise that resolves to a string-keyed map or rejects with a Throwable, with no
 * progress type.
 */
package com.renvevex.lime.hlsdk.client.workbox;

import androidx.lifecycle.LiveData;

import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest;
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest;

import java.util.List;
import java.util.Map;

import org.jdeferred2.Promise;

public interface WorkboxManager extends WorkboxProvider {

    int getWorkspaceId();

    int getWorkboxId();

    String getWorkboxToken();

    Promise<Map<String, Object>, Throwable, Void> getWorkboxByToken(String contextToken);

    Promise<Map<String, Object>, Throwable, Void> getWorkboxSummary(String contextToken);

    /**
     * Takes a title and a list of string-keyed maps instead of a context token.
     */
    Promise<Map<String, Object>, Throwable, Void> createWorkbox(String title, List<? extends Map<String, ? extends Object>> actionsList);

    Promise<Map<String, Object>, Throwable, Void> reopenWorkbox(String contextToken);

    Promise<Map<String, Object>, Throwable, Void> closeWorkbox(String contextToken);

    Promise<Map<String, Object>, Throwable, Void> setWorkboxTitle(String contextToken, String title);

    Promise<Map<String, Object>, Throwable, Void> addWorkboxParticipant(String contextToken, int participantId);

    /**
     * The participant array comes before the token, the reverse of the single-participant methods'
     * argument order.
     */
    Promise<Map<String, Object>, Throwable, Void> addWorkboxParticipants(
            int[] participantIds,
            String contextToken);

    Promise<Map<String, Object>, Throwable, Void> removeWorkboxParticipant(String contextToken, int participantId);

    Promise<Map<String, Object>, Throwable, Void> addProcedureToWorkbox(AddProcedureToWorkboxRequest req);

    Promise<Map<String, Object>, Throwable, Void> updateProcedureState(UpdateProcedureStateRequest req);

    /**
     * Takes no context token, only an event id and an untyped payload.
     */
    Promise<Map<String, Object>, Throwable, Void> sendWorkboxEvent(int eventId, Object eventData);

    /**
     * @return LiveData for workspace ID observation
     */
    LiveData<Integer> getCurrentWorkspaceId();
}
