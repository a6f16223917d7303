/*
 * Implements both the Galdr client interface and the GSS client interface with one stateless
 * singleton, reached through getInstance because the constructor is private. Every method that
 * returns a Deferred hands off to notConnected, which builds a new Deferred, rejects it with an
 * Exception whose message is "Not connected", and returns it; no argument is ever read. The five
 * void methods (setDelegate, setUserId, stop, setGssClientDelegate, closeAllStreams) have empty
 * bodies. No fields exist and no call changes anything, so calls may come in any order and from
 * any number of callers.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest;
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest;
import com.renvevex.libballyhooj.comm.TransmissionProgress;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.GssClientInterface;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a client while none is connected: each call fails at once and nothing is sent.
 */
public final class NullClient implements GaldrClientInterface, GssClientInterface {
    /**
     * Created eagerly when the class loads; since the class holds no state, this one instance can
     * serve every caller.
     */
    private static final NullClient INSTANCE = new NullClient();

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private NullClient() {
    }

    /**
     * Returns the same INSTANCE on every call, so callers can compare a client reference against
     * it with ==.
     */
    public static NullClient getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a fresh Deferred on each call rather than sharing one, so every caller gets its own
     * object. reject is called before the return, with a plain Exception whose message is "Not
     * connected", so the rejection is already issued when the caller receives it.
     */
    private static Deferred notConnected() {
        Deferred deferred = new Deferred();
        deferred.reject(new Exception("Not connected"));
        return deferred;
    }

    /**
     * The delegate is discarded and never stored, so no callback from this class ever reaches it.
     */
    @Override
    public void setDelegate(GaldrClientDelegate delegate) {
    }

    /**
     * The id is dropped; no later call sees it.
     */
    @Override
    public void setUserId(Serializable userId) {
    }

    /**
     * There is nothing to stop, so calling this any number of times, or before anything else, has
     * no effect.
     */
    @Override
    public void stop() {
    }

    /**
     * Neither the link type nor the target is inspected, so null values get the same rejection as
     * valid ones.
     */
    @Override
    public Deferred linkCreate(String sessionId, LinkType linkType, String target) {
        return notConnected();
    }

    @Override
    public Deferred linkSend(String sessionId, String linkToken, String to, String label, String email, String sms, String message) {
        return notConnected();
    }

    /**
     * The block is never run; only the rejected Deferred comes back, so none of the work inside it
     * takes place.
     */
    @Override
    public Deferred runBlock(BasicBlock block) {
        return notConnected();
    }

    /**
     * The exception passed in is not used: the result is rejected with the "Not connected"
     * exception instead of e.
     */
    @Override
    public Deferred raiseError(Exception e) {
        return notConnected();
    }

    @Override
    public Deferred linkGetInfo(String sessionId, String linkToken) {
        return notConnected();
    }

    @Override
    public Deferred userGetInfo(String token) {
        return notConnected();
    }

    /**
     * The credentials and device id are neither checked nor kept.
     */
    @Override
    public Deferred userAuthenticate(String username, String password, String deviceId) {
        return notConnected();
    }

    @Override
    public Deferred userResetPassword(String userId) {
        return notConnected();
    }

    /**
     * Neither token is stored, so nothing is refreshed.
     */
    @Override
    public Deferred userRefreshToken(String oldToken, String newToken) {
        return notConnected();
    }

    @Override
    public Deferred userExchangeToken(String oauthSecret, String password) {
        return notConnected();
    }

    @Override
    public Deferred userSetPassword(String userId, String oldPassword, String newPassword) {
        return notConnected();
    }

    @Override
    public Deferred userSetStatus(String userId, String newStatus) {
        return notConnected();
    }

    @Override
    public Deferred userSetLocation(String userId, String newLocation) {
        return notConnected();
    }

    @Override
    public Deferred userCancelUnavailable(String userId) {
        return notConnected();
    }

    /**
     * delay and message are ignored; a null Integer delay is never unboxed, so it cannot throw
     * here.
     */
    @Override
    public Deferred userSetUnavailable(String userId, Integer delay, String message) {
        return notConnected();
    }

    @Override
    public Deferred userSetName(String userId, String newName) {
        return notConnected();
    }

    @Override
    public Deferred userSetUsername(String userId, String newUsername) {
        return notConnected();
    }

    @Override
    public Deferred userSetTitle(String userId, String newTitle) {
        return notConnected();
    }

    @Override
    public Deferred userSetPhone(String userId, String newPhone) {
        return notConnected();
    }

    @Override
    public Deferred userSetEmail(String userId, String newEmail) {
        return notConnected();
    }

    @Override
    public Deferred userSetLanguage(String userId, String newLanguage) {
        return notConnected();
    }

    /**
     * The avatar bytes are untouched; null or empty arrays get the same result.
     */
    @Override
    public Deferred userSetAvatar(String userId, byte[] blobData) {
        return notConnected();
    }

    @Override
    public Deferred userGetLanguages(String userId) {
        return notConnected();
    }

    @Override
    public Deferred userGetPersonalRoomUrl(String userId) {
        return notConnected();
    }

    /**
     * offset and limit are not range-checked, so negative or zero values give the same rejection
     * as any others.
     */
    @Override
    public Deferred userGetContacts(String userId, String query, int offset, int limit) {
        return notConnected();
    }

    @Override
    public Deferred userSearchAllContacts(String userId, String query, int offset, int limit) {
        return notConnected();
    }

    @Override
    public Deferred userSearchFavorites(String userId, String query, int offset, int limit) {
        return notConnected();
    }

    @Override
    public Deferred userGetOnCallGroups(String userId, String query, int offset, int limit) {
        return notConnected();
    }

    @Override
    public Deferred userSearchOnCallGroupFavorites(String userId, String query, int offset, int limit) {
        return notConnected();
    }

    @Override
    public Deferred userGetPermissions(String userId) {
        return notConnected();
    }

    /**
     * The availability flag is not recorded anywhere.
     */
    @Override
    public Deferred userSetOnCall(String userId, boolean available) {
        return notConnected();
    }

    @Override
    public Deferred userGetContact(String userId, int contactId) {
        return notConnected();
    }

    @Override
    public Deferred enterpriseGetUsers(String userId) {
        return notConnected();
    }

    @Override
    public Deferred userGetEnterprises(String userId) {
        return notConnected();
    }

    @Override
    public Deferred userGetWorkspaces(String userId) {
        return notConnected();
    }

    /**
     * No workspace is switched, so the caller's current workspace stays as it was.
     */
    @Override
    public Deferred workspaceSwitch(String userId, int enterpriseId) {
        return notConnected();
    }

    @Override
    public Deferred connRegister(String yourDeviceName, String deviceId) {
        return notConnected();
    }

    @Override
    public Deferred connUnregister(String yourDeviceName, String deviceId) {
        return notConnected();
    }

    /**
     * Even a ping is rejected, so a liveness check made through this object reports failure.
     */
    @Override
    public Deferred connPing() {
        return notConnected();
    }

    @Override
    public Deferred deviceDeletePushId(String yourDeviceName, String pushId) {
        return notConnected();
    }

    @Override
    public Deferred deviceSetPushId(String yourDeviceName, String pushId, String previousPushId) {
        return notConnected();
    }

    @Override
    public Deferred deviceSetState(String currentState) {
        return notConnected();
    }

    @Override
    public Deferred applianceGeneratePin(String applianceName) {
        return notConnected();
    }

    @Override
    public Deferred applianceCheckRegistration(String applianceName) {
        return notConnected();
    }

    @Override
    public Deferred userResendConfirmation(String userId) {
        return notConnected();
    }

    /**
     * The device id is ignored; no anonymous session is created.
     */
    @Override
    public Deferred anonymousAuthenticate(String deviceId) {
        return notConnected();
    }

    @Override
    public Deferred searchUser(String userId, String query, int limit) {
        return notConnected();
    }

    /**
     * The address list is neither read nor changed.
     */
    @Override
    public Deferred recommendSyncAddressbook(String userId, ArrayList<String> addresses) {
        return notConnected();
    }

    @Override
    public Deferred getWorkboxListPaginated(String workboxToken, int offset, Object workbox) {
        return notConnected();
    }

    /**
     * sentAt, offlineId and isEdit are all ignored; nothing is queued for later sending.
     */
    @Override
    public Deferred sendWorkboxMessage(String token, String msgToken, String formData, String label, Date sentAt, int offlineId, String contentType, boolean isEdit) {
        return notConnected();
    }

    @Override
    public Deferred getWorkboxByToken(String token) {
        return notConnected();
    }

    @Override
    public Deferred callAddComment(String userId, String token, String note) {
        return notConnected();
    }

    @Override
    public Deferred callAddTags(String userId, String token, String[] tags) {
        return notConnected();
    }

    @Override
    public Deferred callSetTags(String userId, String token, String[] tags) {
        return notConnected();
    }

    @Override
    public Deferred callSetRating(String userId, String token, int rating) {
        return notConnected();
    }

    @Override
    public Deferred callGetTags(String token, String note) {
        return notConnected();
    }

    @Override
    public Deferred callGetSurvey(String userId, String workboxToken) {
        return notConnected();
    }

    /**
     * size is not compared with the length of fileData, and neither is read.
     */
    @Override
    public Deferred callAddAttachment(String userId, String token, String filename, String contentType, String description, int size, byte[] fileData) {
        return notConnected();
    }

    @Override
    public Deferred diagnosticUploadLogFile(String userId, String email, String filename, byte[] fileData) {
        return notConnected();
    }

    /**
     * The map is not read or modified.
     */
    @Override
    public Deferred diagnosticAnalytics(String token, HashMap<String, Object> data) {
        return notConnected();
    }

    @Override
    public Deferred enterpriseGetInfo(String userId, String enterpriseId) {
        return notConnected();
    }

    @Override
    public Deferred enterprisePasswordPolicy(String enterpriseId) {
        return notConnected();
    }

    @Override
    public Deferred userPasswordPolicy() {
        return notConnected();
    }

    @Override
    public Deferred sessionBatchSetMessageFlag(String userId, String sessionId, String flagName, Boolean flagValue) {
        return notConnected();
    }

    @Override
    public Deferred sessionSetMessageFlag(String sessionId, String messageId, Boolean flag) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetResource(String userId, String sessionId) {
        return notConnected();
    }

    /**
     * The stream is neither read nor closed here, so closing it stays with the caller.
     */
    @Override
    public Deferred sessionUploadResource(String userId, String filename, InputStream data) {
        return notConnected();
    }

    @Override
    public Deferred userGetBranding(int enterpriseId) {
        return notConnected();
    }

    @Override
    public Deferred getLinkDataCenter(String token, String cIToken) {
        return notConnected();
    }

    @Override
    public Deferred sessionReplyToMessage(String userId, String sessionId, String replyBody) {
        return notConnected();
    }

    @Override
    public Deferred sessionSendMessage(String sessionId, String messageBody) {
        return notConnected();
    }

    @Override
    public Deferred deleteWorkboxMessage(String token, int messageId) {
        return notConnected();
    }

    @Override
    public Deferred editWorkboxMessage(String token, int messageId, String text) {
        return notConnected();
    }

    /**
     * The custom-field list is not iterated; null and empty lists get the same rejection.
     */
    @Override
    public Deferred updateWorkboxCustomFields(String token, List<Map<String, Object>> customFields) {
        return notConnected();
    }

    @Override
    public Deferred getWorkboxById(String userId, int workboxId) {
        return notConnected();
    }

    @Override
    public Deferred setWorkboxTitle(String token, String title) {
        return notConnected();
    }

    @Override
    public Deferred closeWorkbox(String token) {
        return notConnected();
    }

    @Override
    public Deferred reopenWorkbox(String token) {
        return notConnected();
    }

    @Override
    public Deferred addWorkboxParticipant(String token, int participantId) {
        return notConnected();
    }

    @Override
    public Deferred removeWorkboxParticipant(String token, int participantId) {
        return notConnected();
    }

    /**
     * The participant array is not read, so null entries in it cause no unboxing error.
     */
    @Override
    public Deferred createWorkbox(String userId, Integer[] participants, String title) {
        return notConnected();
    }

    @Override
    public Deferred getWorkboxMessagesPaginated(String token, int offset, Object workbox) {
        return notConnected();
    }

    @Override
    public Deferred getWorkboxMessageById(String messageToken, int messageId) {
        return notConnected();
    }

    @Override
    public Deferred setWorkboxLastReadMessage(String token, int messageId) {
        return notConnected();
    }

    @Override
    public Deferred getWorkboxMessageHistoryByDirection(String token, int messageId, String direction, int limit) {
        return notConnected();
    }

    @Override
    public Deferred getWorkboxByCallId(String userId, String callId) {
        return notConnected();
    }

    @Override
    public Deferred contactDelete(String sessionId, Serializable contactId) {
        return notConnected();
    }

    @Override
    public Deferred contactFavorite(String sessionId, Serializable contactId, boolean marked) {
        return notConnected();
    }

    @Override
    public Deferred contactRequestUpdate(String sessionId, Serializable contactRequestId, ContactRequestAction action) {
        return notConnected();
    }

    @Override
    public Deferred groupFavorite(String sessionId, Serializable groupId, boolean favorite) {
        return notConnected();
    }

    @Override
    public Deferred workboxStartCall(String token, int mode) {
        return notConnected();
    }

    @Override
    public Deferred enterpriseGetCallTags(String userId) {
        return notConnected();
    }

    @Override
    public Deferred sessionCreateWithContacts(String sessionId, Integer[] contactIds) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetMessage(String sessionId, String messageId) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetMessageRecentHistory(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetMessageHistoryByDirection(String sessionId, String messageId, String direction) {
        return notConnected();
    }

    @Override
    public Deferred enterpriseGetContacts(String sessionId, String userId, int offset, int limit) {
        return notConnected();
    }

    @Override
    public Deferred addProcedureToWorkbox(AddProcedureToWorkboxRequest request) {
        return notConnected();
    }

    @Override
    public Deferred updateProcedureState(UpdateProcedureStateRequest request) {
        return notConnected();
    }

    @Override
    public Deferred disclaimerAccept(String userId, boolean accepted) {
        return notConnected();
    }

    @Override
    public Deferred disclaimerGet(String userId) {
        return notConnected();
    }

    @Override
    public Deferred getWorkboxMessageUpdateSince(String userToken, Date lastUpdate, int workboxId) {
        return notConnected();
    }

    @Override
    public Deferred getWorkboxMessageRecentHistory(String userToken, int workboxId) {
        return notConnected();
    }

    @Override
    public Deferred contactSendInvite(String userId, int contactId) {
        return notConnected();
    }

    @Override
    public Deferred sessionCancelVideoRequest(String userId, String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred sessionAcceptVideoRequest(String userId, String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred sessionSendVideoRequest(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetWithUsers(String sessionId, String[] userIds) {
        return notConnected();
    }

    @Override
    public Deferred sessionDeclineVideoRequest(String userId, String sessionId, int code, String declineAction) {
        return notConnected();
    }

    @Override
    public Deferred sessionDeleteChat(String sessionId, String tileId) {
        return notConnected();
    }

    /**
     * The boxed offset and count are never unboxed, so nulls are accepted.
     */
    @Override
    public Deferred sessionSearchMessages(String sessionId, String query, Integer offset, Integer count) {
        return notConnected();
    }

    @Override
    public Deferred enterpriseSearchUsers(String userId, String query, String name, int offset, int limit) {
        return notConnected();
    }

    @Override
    public Deferred sessionAddUser(String workboxId, String userId) {
        return notConnected();
    }

    @Override
    public Deferred contactTag(String userId, Serializable contactId, String tag) {
        return notConnected();
    }

    @Override
    public Deferred contactUntag(String userId, Serializable contactId, String tag) {
        return notConnected();
    }

    @Override
    public Deferred disclaimerGetForMeetingRoom(String userId, String meetingRoomId) {
        return notConnected();
    }

    @Override
    public Deferred disclaimerAcceptForMeetingRoom(String userId, String meetingRoomId, boolean disclaimerAccept) {
        return notConnected();
    }

    /**
     * onDemand and DNR are ignored, whatever their values.
     */
    @Override
    public Deferred sessionSendGroupInvite(String userId, String groupIds, int onDemand, int DNR) {
        return notConnected();
    }

    @Override
    public Deferred sessionVideoInviteWithContact(String userId, String inviteName, String inviteEmail, int contactId) {
        return notConnected();
    }

    @Override
    public Deferred sessionSendThirdPartyInvite(String userId, String inviteName, String inviteEmail, String inviteSMS, String inviteLink, String message) {
        return notConnected();
    }

    @Override
    public Deferred contactRequestCreate(String userId, String email, String message) {
        return notConnected();
    }

    @Override
    public Deferred contactRequestGetOutgoing(String userId) {
        return notConnected();
    }

    @Override
    public Deferred contactRequestGetIncoming(String userId) {
        return notConnected();
    }

    @Override
    public Deferred sessionCreate(String userId, String[] userIds) {
        return notConnected();
    }

    @Override
    public Deferred callGetComments(String userId, String workboxToken) {
        return notConnected();
    }

    @Override
    public Deferred sessionLeave(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred sessionCreateWithContact(String userId, int contactId) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetById(String userId, String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetGssSessionAuth(String userId) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetPersonalRoomFor(String userId, String contactId) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetHelp(String sessionId, int offset, int count) {
        return notConnected();
    }

    @Override
    public Deferred sessionGeneratePin(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred sessionClearPin(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetRecent(String userId) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetRecentCalls(String userId) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetRecentChats(String userId, Integer limit) {
        return notConnected();
    }

    @Override
    public Deferred sessionGetUnreadMessageCount(String userId, Integer count) {
        return notConnected();
    }

    /**
     * The GSS delegate is discarded just as setDelegate discards the other delegate, so neither
     * kind of callback fires.
     */
    @Override
    public void setGssClientDelegate(GssClientDelegate gssClientDelegate) {
    }

    /**
     * No host is contacted and the secret is not kept.
     */
    @Override
    public Deferred authenticate(String hostname, String secret, String followerHostname) {
        return notConnected();
    }

    @Override
    public Deferred backToLastLiveSource(String vpbGroupId) {
        return notConnected();
    }

    /**
     * The args array is not read; null or empty arrays behave alike.
     */
    @Override
    public Deferred castCommand(String sessionId, String commandName, Object[] args) {
        return notConnected();
    }

    @Override
    public Deferred checkPendingCall(String userId) {
        return notConnected();
    }

    /**
     * No stream is ever opened here, so there is nothing to close.
     */
    @Override
    public void closeAllStreams() {
    }

    @Override
    public Deferred deleteResource(String sessionId, String resourceId) {
        return notConnected();
    }

    @Override
    public Deferred documentEnter(String sessionId, Integer pageIndex) {
        return notConnected();
    }

    @Override
    public Deferred documentExit(String sessionId, String documentId) {
        return notConnected();
    }

    @Override
    public Deferred documentPageReady(String sessionId, String docId, Integer pageIndex) {
        return notConnected();
    }

    @Override
    public Deferred documentSetMarkupMode(String sessionId, String toClientId, Integer pageIndex) {
        return notConnected();
    }

    @Override
    public Deferred documentSetNavigationMode(String sessionId, String toClientId) {
        return notConnected();
    }

    @Override
    public Deferred documentUpdatePageWithId(String sessionId, String documentId, String pageId, Integer index) {
        return notConnected();
    }

    /**
     * The page stream is left unread and open for the caller to close.
     */
    @Override
    public Deferred documentUploadPage(String sessionId, String documentId, Integer index, InputStream pageInputStream) {
        return notConnected();
    }

    @Override
    public Deferred generateResourceId(String id, String participantId, String resourceName, Integer type) {
        return notConnected();
    }

    @Override
    public Deferred getChats(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred getRecordingSettings(String userId) {
        return notConnected();
    }

    /**
     * progressCallback is never invoked, so no progress is reported before or after the rejection.
     */
    @Override
    public Deferred getResource(String sessionId, String resourceId, TransmissionProgress progressCallback) {
        return notConnected();
    }

    @Override
    public Deferred getResources(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred getSessionHostId(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred getSessionOrganizerId(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred getState(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred info(String gssAccessKey) {
        return notConnected();
    }

    /**
     * None of the join arguments is read, including the canalParams map and the feature array.
     */
    @Override
    public Deferred join(String gssName, String userName, Integer[] gssFeatures, String answers, Map<String, Object> canalParams, String hostnames, String token, String uniqueViewerId, String deviceType) {
        return notConnected();
    }

    @Override
    public Deferred joinDirectStream(String sessionId, String streamId) {
        return notConnected();
    }

    @Override
    public Deferred leave(String gssAccessKey) {
        return notConnected();
    }

    @Override
    public Deferred leaveDirectStream(String gssAccessKey, String streamId) {
        return notConnected();
    }

    @Override
    public Deferred participantEndCall(String targetClientId) {
        return notConnected();
    }

    @Override
    public Deferred participantMute(String sessionId, String participantId) {
        return notConnected();
    }

    @Override
    public Deferred participantRemove(String sessionId, String participantId) {
        return notConnected();
    }

    @Override
    public Deferred participantSetCoHost(String sessionId, String participantId, Boolean co_host) {
        return notConnected();
    }

    @Override
    public Deferred participantSetHost(String sessionId, String participantId) {
        return notConnected();
    }

    @Override
    public Deferred receptionAccept(String sessionId, String participantId) {
        return notConnected();
    }

    @Override
    public Deferred receptionJoin(String sessionId, String participantId, String userName) {
        return notConnected();
    }

    @Override
    public Deferred receptionList(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred receptionReject(String sessionId, String participantId) {
        return notConnected();
    }

    @Override
    public Deferred requestDirectStream(String sessionId, String receiverParticipantId) {
        return notConnected();
    }

    @Override
    public Deferred screenSharingStart(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred screenSharingStop(String sessionId) {
        return notConnected();
    }

    @Override
    public Deferred screenshotCancel(String sessionId, String toClientId) {
        return notConnected();
    }

    @Override
    public Deferred screenshotCapture(String sessionId, String resourceId, String fromClientIdTokenReceived, String resource_name) {
        return notConnected();
    }

    @Override
    public Deferred screenshotRequest(String toClientId) {
        return notConnected();
    }

    @Override
    public Deferred sendChat(String gssAccessKey, String gssName, String name) {
        return notConnected();
    }

    /**
     * Same as castCommand: the command is not sent, and neither the name nor the args are checked.
     */
    @Override
    public Deferred sendCommand(String sessionId, String commandName, Object[] args) {
        return notConnected();
    }

    @Override
    public Deferred sendVideoStreamId(String sessionId, String streamId) {
        return notConnected();
    }

    @Override
    public Deferred setRecordingSettings(String userId, Boolean recording) {
        return notConnected();
    }

    /**
     * priority is not applied and the stream is neither read nor closed.
     */
    @Override
    public Deferred sendDirectStream(String streamId, String msgType, Object[] args, InputStream stream, Integer priority) {
        return notConnected();
    }

    @Override
    public Deferred telestrationClearAll(String gssAccessKey) {
        return notConnected();
    }

    @Override
    public Deferred telestrationUndo(String gssAccessKey) {
        return notConnected();
    }

    /**
     * The state list is not iterated; an empty or null list is rejected the same way.
     */
    @Override
    public Deferred updateBatchState(String sessionId, List<GssStateCommand> stateItems) {
        return notConnected();
    }

    /**
     * The single state command is not applied.
     */
    @Override
    public Deferred updateState(String sessionId, GssStateCommand stateItem) {
        return notConnected();
    }

    @Override
    public Deferred uploadResource(String getSmallOrThumbnailUrl, String userId, String resourceId, InputStream resource) {
        return notConnected();
    }

    /**
     * The resource stream stays unread, and progressCallback is never called.
     */
    @Override
    public Deferred uploadResourceWithId(String resourceId, String sessionId, InputStream resource, Integer resourceType, TransmissionProgress progressCallback) {
        return notConnected();
    }
}
