/*
 * Declares what a client can ask of the session server: authentication, joining and leaving,
 * chats, session state, documents and resources, participants and reception, screenshots, screen
 * sharing, recording settings and direct streams. Apart from setGssClientDelegate, closeAllStreams
 * and stop, every method returns a Deferred, so callers chain Callback and Errback steps instead
 * of blocking. setGssClientDelegate installs the object that receives the server's pushes.
 */
package com.renvevex.libballyhooj.gss;

import com.renvevex.libballyhooj.comm.TransmissionProgress;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The calls a client makes on the session server; each Deferred resolves with the reply.
 */
public interface GssClientInterface {
    /**
     * Gives a Deferred for an exception, so local errors can enter the same chains as server
     * calls.
     */
    Deferred raiseError(Exception error);

    /**
     * Wraps local work from a BasicBlock in a Deferred; the block is a raw type, so the type of
     * its result is not checked.
     */
    Deferred runBlock(BasicBlock block);

    void setGssClientDelegate(GssClientDelegate gssClientDelegate);

    Deferred authenticate(String hostname, String secret, String followerHostname);

    Deferred backToLastLiveSource(String vpbGroupId);

    /**
     * castCommand and sendCommand take the same parameters: a session, a command name and
     * positional arguments.
     */
    Deferred castCommand(String sessionId, String commandName, Object[] args);

    Deferred checkPendingCall(String userId);

    void closeAllStreams();

    Deferred deleteResource(String sessionId, String resourceId);

    Deferred documentEnter(String sessionId, Integer pageIndex);

    Deferred documentExit(String sessionId, String documentId);

    Deferred documentPageReady(String sessionId, String docId, Integer pageIndex);

    Deferred documentSetMarkupMode(String sessionId, String toClientId, Integer pageIndex);

    Deferred documentSetNavigationMode(String sessionId, String toClientId);

    Deferred documentUpdatePageWithId(String sessionId, String documentId, String pageId, Integer index);

    /**
     * Takes the page content as an InputStream, whereas documentUpdatePageWithId refers to a page
     * by its id.
     */
    Deferred documentUploadPage(String sessionId, String documentId, Integer index, InputStream pageInputStream);

    Deferred generateResourceId(String id, String participantId, String resourceName, Integer type);

    Deferred getChats(String sessionId);

    Deferred getRecordingSettings(String userId);

    /**
     * Takes a TransmissionProgress so that transfer progress can be reported while the resource is
     * fetched.
     */
    Deferred getResource(String sessionId, String resourceId, TransmissionProgress progressCallback);

    Deferred getResources(String sessionId);

    Deferred getSessionHostId(String sessionId);

    Deferred getSessionOrganizerId(String sessionId);

    Deferred getState(String sessionId);

    Deferred info(String gssAccessKey);

    /**
     * Takes the most arguments of any method: features as boxed integers, canal parameters as a
     * name-to-value map, and answers and hostnames as plain strings.
     */
    Deferred join(String gssName, String userName, Integer[] gssFeatures, String answers, Map<String, Object> canalParams, String hostnames, String token, String uniqueViewerId, String deviceType);

    Deferred joinDirectStream(String sessionId, String streamId);

    Deferred leave(String gssAccessKey);

    Deferred leaveDirectStream(String gssAccessKey, String streamId);

    Deferred participantEndCall(String targetClientId);

    Deferred participantMute(String sessionId, String participantId);

    Deferred participantRemove(String sessionId, String participantId);

    /**
     * co_host is a boxed Boolean, so null can be passed as well as true or false.
     */
    Deferred participantSetCoHost(String sessionId, String participantId, Boolean co_host);

    Deferred participantSetHost(String sessionId, String participantId);

    Deferred receptionAccept(String sessionId, String participantId);

    Deferred receptionJoin(String sessionId, String participantId, String userName);

    Deferred receptionList(String sessionId);

    Deferred receptionReject(String sessionId, String participantId);

    Deferred requestDirectStream(String sessionId, String receiverParticipantId);

    Deferred screenSharingStart(String sessionId);

    Deferred screenSharingStop(String sessionId);

    Deferred screenshotCancel(String sessionId, String toClientId);

    Deferred screenshotCapture(String sessionId, String resourceId, String fromClientIdTokenReceived, String resource_name);

    Deferred screenshotRequest(String toClientId);

    Deferred sendChat(String gssAccessKey, String gssName, String name);

    Deferred sendCommand(String sessionId, String commandName, Object[] args);

    Deferred sendVideoStreamId(String sessionId, String streamId);

    Deferred setRecordingSettings(String userId, Boolean recording);

    /**
     * stop and closeAllStreams return nothing, so no chain can follow them.
     */
    void stop();


    /**
     * priority is a boxed Integer, sent together with a message type, positional arguments and the
     * payload stream.
     */
    Deferred sendDirectStream(String streamId, String msgType, Object[] args, InputStream stream, Integer priority);

    Deferred telestrationClearAll(String gssAccessKey);

    Deferred telestrationUndo(String gssAccessKey);

    /**
     * Sends several GssStateCommand changes in one call, whereas updateState sends one.
     */
    Deferred updateBatchState(String sessionId, List<GssStateCommand> stateItems);

    Deferred updateState(String sessionId, GssStateCommand stateItem);

    /**
     * Unlike uploadResourceWithId, this takes no resource type and no progress callback; the first
     * parameter, getSmallOrThumbnailUrl, is a string.
     */
    Deferred uploadResource(String getSmallOrThumbnailUrl, String userId, String resourceId, InputStream resource);

    /**
     * Takes a TransmissionProgress, as getResource does, so upload progress can be reported.
     */
    Deferred uploadResourceWithId(String resourceId, String sessionId, InputStream resource, Integer resourceType, TransmissionProgress progressCallback);
}
