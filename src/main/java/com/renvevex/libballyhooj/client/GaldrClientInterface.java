/*
 * Declares the client's request surface: setters for a delegate and a user id, stop(), and request
 * methods that each return a Deferred rather than a direct result. Requests are named by area
 * prefix, such as user, conn, device, session, workbox, call, contact, enterprise, disclaimer and
 * link. Each names its subject by a user id string, a session id, a token or a numeric id.
 * runBlock and raiseError return the same Deferred type, built from a BasicBlock or an exception
 * instead of request arguments.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest;
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// ================================================================================================================== //
public interface GaldrClientInterface {
// ================================================================================================================== //

    public abstract void setDelegate(GaldrClientDelegate delegate);
    /**
     * Takes a Serializable, the type the delegate callbacks receive, while every request method
     * below passes user ids as String.
     */
    public abstract void setUserId(Serializable userId);
    public abstract void stop();

    /**
     * Both link methods take a session id first; linkSend and linkGetInfo then name the link by
     * its token, and linkSend takes email and sms as separate strings.
     */
    public abstract Deferred linkCreate(String sessionId, LinkType linkType, String target);
    public abstract Deferred linkSend(String sessionId, String linkToken, String to, String label, String email, String sms, String message);

    /**
     * Take no request arguments: a BasicBlock or an Exception goes in, and the result comes back
     * as the Deferred type the requests use.
     */
    public abstract Deferred runBlock(BasicBlock block);
    public abstract Deferred raiseError(Exception e);

    public abstract Deferred linkGetInfo(String sessionId, String linkToken);

    /**
     * userGetInfo names the user by a token, not a user id; userRefreshToken takes both the old
     * and the new token.
     */
    public abstract Deferred userGetInfo(String token);
    public abstract Deferred userAuthenticate(String username, String password, String deviceId);
    public abstract Deferred userResetPassword(String userId);
    public abstract Deferred userRefreshToken(String oldToken, String newToken);
    public abstract Deferred userExchangeToken(String oauthSecret, String password);
    public abstract Deferred userSetPassword(String userId, String oldPassword, String newPassword);
    public abstract Deferred userSetStatus(String userId, String newStatus);
    public abstract Deferred userSetLocation(String userId, String newLocation);
    public abstract Deferred userCancelUnavailable(String userId);
    /**
     * delay is a boxed Integer, so null compiles, unlike the int paging parameters.
     */
    public abstract Deferred userSetUnavailable(String userId, Integer delay, String message);
    public abstract Deferred userSetName(String userId, String newName);
    public abstract Deferred userSetUsername(String userId, String newUsername);
    public abstract Deferred userSetTitle(String userId, String newTitle);
    public abstract Deferred userSetPhone(String userId, String newPhone);
    public abstract Deferred userSetEmail(String userId, String newEmail);
    public abstract Deferred userSetLanguage(String userId, String newLanguage);
    public abstract Deferred userSetAvatar(String userId, byte[] blobData);
    public abstract Deferred userGetLanguages(String userId);
    public abstract Deferred userGetPersonalRoomUrl(String userId);
    /**
     * These five listing methods page with an int offset and limit, so neither can be null.
     */
    public abstract Deferred userGetContacts(String userId, String query, int offset, int limit);
    public abstract Deferred userSearchAllContacts(String userId, String query, int offset, int limit);
    public abstract Deferred userSearchFavorites(String userId, String query, int offset, int limit);
    public abstract Deferred userGetOnCallGroups(String userId, String query, int offset, int limit);
    public abstract Deferred userSearchOnCallGroupFavorites(String userId, String query, int offset, int limit);
    public abstract Deferred userGetPermissions(String userId);
    public abstract Deferred userSetOnCall(String userId, boolean available);
    public abstract Deferred userGetContact(String userId, int contactId);
    public abstract Deferred enterpriseGetUsers(String userId);
    public abstract Deferred userGetEnterprises(String userId);
    public abstract Deferred userGetWorkspaces(String userId);
    public abstract Deferred workspaceSwitch(String userId, int enterpriseId);
    /**
     * Connection and device methods are keyed by a device name plus a device or push id rather
     * than a user id; deviceSetPushId also takes the previous push id, and connPing takes nothing.
     */
    public abstract Deferred connRegister(String yourDeviceName, String deviceId);
    public abstract Deferred connUnregister(String yourDeviceName, String deviceId);
    public abstract Deferred connPing();
    public abstract Deferred deviceDeletePushId(String yourDeviceName, String pushId);
    public abstract Deferred deviceSetPushId(String yourDeviceName, String pushId, String previousPushId);
    public abstract Deferred deviceSetState(String currentState);
    public abstract Deferred applianceGeneratePin(String applianceName);
    public abstract Deferred applianceCheckRegistration(String applianceName);
    public abstract Deferred userResendConfirmation(String userId);

    /**
     * Takes only a device id, with no username or password, unlike userAuthenticate.
     */
    public abstract Deferred anonymousAuthenticate(String deviceId);

    public abstract Deferred searchUser(String userId, String query, int limit);
    /**
     * addresses is typed ArrayList<String>, so callers must pass that concrete list class.
     */
    public abstract Deferred recommendSyncAddressbook(String userId, ArrayList<String> addresses);

    /**
     * The workbox argument is typed Object, so any value compiles here and in
     * getWorkboxMessagesPaginated.
     */
    public abstract Deferred getWorkboxListPaginated(String workboxToken, int offset, Object workbox);
    /**
     * sentAt is a Date, offlineId an int and isEdit a primitive boolean, so all three must be
     * supplied.
     */
    public abstract Deferred sendWorkboxMessage(String token, String msgToken, String formData, String label, Date sentAt, int offlineId, String contentType, boolean isEdit);
    public abstract Deferred getWorkboxByToken(String token);
    public abstract Deferred callAddComment(String userId, String token, String note);
    public abstract Deferred callAddTags(String userId, String token, String[] tags);
    public abstract Deferred callSetTags(String userId, String token, String[] tags);
    public abstract Deferred callSetRating(String userId, String token, int rating);
    public abstract Deferred callGetTags(String token, String note);
    public abstract Deferred callGetSurvey(String userId, String workboxToken);
    /**
     * size is an int passed separately from fileData, so the signature does not tie it to the
     * array's length.
     */
    public abstract Deferred callAddAttachment(String userId, String token, String filename, String contentType, String description, int size, byte[] fileData);
    public abstract Deferred diagnosticUploadLogFile(String userId, String email, String filename, byte[] fileData);
    public abstract Deferred diagnosticAnalytics(String token, HashMap<String, Object> data);
    public abstract Deferred enterpriseGetInfo(String userId, String enterpriseId);
    public abstract Deferred enterprisePasswordPolicy(String enterpriseId);
    public abstract Deferred userPasswordPolicy();
    /**
     * flagValue is a boxed Boolean and the flag is named by a string, while sessionSetMessageFlag
     * takes a Boolean for one message id.
     */
    public abstract Deferred sessionBatchSetMessageFlag(String userId, String sessionId, String flagName, Boolean flagValue);
    public abstract Deferred sessionSetMessageFlag(String sessionId, String messageId, Boolean flag);
    public abstract Deferred sessionGetResource(String userId, String sessionId);
    /**
     * The only upload taking an InputStream; avatars, attachments and log files are passed as byte
     * arrays.
     */
    public abstract Deferred sessionUploadResource(String userId, String filename, InputStream data);
    /**
     * Takes an int enterprise id, while enterpriseGetInfo and enterprisePasswordPolicy take it as
     * a String.
     */
    public abstract Deferred userGetBranding(int enterpriseId);
    public abstract Deferred getLinkDataCenter(String token, String cIToken);
    public abstract Deferred sessionReplyToMessage(String userId, String sessionId, String replyBody);
    public abstract Deferred sessionSendMessage(String sessionId, String messageBody);
    /**
     * Workbox messages are addressed by a token plus an int message id.
     */
    public abstract Deferred deleteWorkboxMessage(String token, int messageId);
    public abstract Deferred editWorkboxMessage(String token, int messageId, String text);
    public abstract Deferred updateWorkboxCustomFields(String token, List<Map<String, Object>> customFields);
    public abstract Deferred getWorkboxById(String userId, int workboxId);
    public abstract Deferred setWorkboxTitle(String token, String title);
    public abstract Deferred closeWorkbox(String token);
    public abstract Deferred reopenWorkbox(String token);
    public abstract Deferred addWorkboxParticipant(String token, int participantId);
    public abstract Deferred removeWorkboxParticipant(String token, int participantId);
    /**
     * participants is an Integer[], so single entries may be null at the type level.
     */
    public abstract Deferred createWorkbox(String userId, Integer[] participants, String title);
    public abstract Deferred getWorkboxMessagesPaginated(String token, int offset, Object workbox);
    public abstract Deferred getWorkboxMessageById(String messageToken, int messageId);
    public abstract Deferred setWorkboxLastReadMessage(String token, int messageId);
    /**
     * direction is a free-form String and limit an int; the session variant further down takes no
     * limit.
     */
    public abstract Deferred getWorkboxMessageHistoryByDirection(String token, int messageId, String direction, int limit);
    public abstract Deferred getWorkboxByCallId(String userId, String callId);

    /**
     * These contact and group methods take a Serializable id, so string and numeric ids both
     * compile.
     */
    public abstract Deferred contactDelete(String sessionId, Serializable contactId);
    public abstract Deferred contactFavorite(String sessionId, Serializable contactId, boolean marked);
    /**
     * The action is a ContactRequestAction value, not a string.
     */
    public abstract Deferred contactRequestUpdate(String sessionId, Serializable contactRequestId, ContactRequestAction action);

    public abstract Deferred groupFavorite(String sessionId, Serializable groupId, boolean favorite);

    public abstract Deferred workboxStartCall(String token, int mode);

    public abstract Deferred enterpriseGetCallTags(String userId);
    public abstract Deferred sessionCreateWithContacts(String sessionId, Integer[] contactIds);

    public abstract Deferred sessionGetMessage(String sessionId, String messageId);
    public abstract Deferred sessionGetMessageRecentHistory(String sessionId);
    public abstract Deferred sessionGetMessageHistoryByDirection(String sessionId, String messageId, String direction);

    public abstract Deferred enterpriseGetContacts(String sessionId, String userId, int offset, int limit);
    /**
     * Both take one request object instead of separate fields.
     */
    public abstract Deferred addProcedureToWorkbox(AddProcedureToWorkboxRequest request);
    public abstract Deferred updateProcedureState(UpdateProcedureStateRequest request);

    public abstract Deferred disclaimerAccept(String userId, boolean accepted);
    public abstract Deferred disclaimerGet(String userId);
    /**
     * lastUpdate is a Date and workboxId an int, with the caller named by userToken.
     */
    public abstract Deferred getWorkboxMessageUpdateSince(String userToken, Date lastUpdate, int workboxId);
    public abstract Deferred getWorkboxMessageRecentHistory(String userToken, int workboxId);
    public abstract Deferred contactSendInvite(String userId, int contactId);

    public abstract Deferred sessionCancelVideoRequest(String userId, String sessionId);

    public abstract Deferred sessionAcceptVideoRequest(String userId, String sessionId);
    public abstract Deferred sessionSendVideoRequest(String sessionId);
    public abstract Deferred sessionGetWithUsers(String sessionId, String[] userIds);

    public abstract Deferred sessionDeclineVideoRequest(String userId, String sessionId, int code, String declineAction);

    public abstract Deferred sessionDeleteChat(String sessionId, String tileId);

    /**
     * offset and count are boxed Integer here, unlike the int pairs of sessionGetHelp and the
     * listing methods.
     */
    public abstract Deferred sessionSearchMessages(String sessionId, String query, Integer offset, Integer count);

    public abstract Deferred enterpriseSearchUsers(String userId, String query, String name, int offset, int limit);

    public abstract Deferred sessionAddUser(String workboxId, String userId);
    public abstract Deferred contactTag(String userId, Serializable contactId, String tag);
    public abstract Deferred contactUntag(String userId, Serializable contactId, String tag);

    public abstract Deferred disclaimerGetForMeetingRoom(String userId, String meetingRoomId);
    public abstract Deferred disclaimerAcceptForMeetingRoom(String userId, String meetingRoomId, boolean disclaimerAccept);

    /**
     * groupIds is one String, and onDemand and DNR are ints rather than booleans.
     */
    public abstract Deferred sessionSendGroupInvite(String userId, String groupIds, int onDemand, int DNR);

    public abstract Deferred sessionVideoInviteWithContact(String userId, String inviteName, String inviteEmail, int contactId);

    public abstract Deferred sessionSendThirdPartyInvite(String userId, String inviteName, String inviteEmail, String inviteSMS, String inviteLink, String message);

    public abstract Deferred contactRequestCreate(String userId, String email, String message);
    public abstract Deferred contactRequestGetOutgoing(String userId);
    public abstract Deferred contactRequestGetIncoming(String userId);

    /**
     * userIds is a String[], while sessionCreateWithContacts takes Integer[] contact ids.
     */
    public abstract Deferred sessionCreate(String userId, String[] userIds);
    public abstract Deferred callGetComments(String userId, String workboxToken);

    public abstract Deferred sessionLeave(String sessionId);
    public abstract Deferred sessionCreateWithContact(String userId, int contactId);
    public abstract Deferred sessionGetById(String userId, String sessionId);
    public abstract Deferred sessionGetGssSessionAuth(String userId);
    public abstract Deferred sessionGetPersonalRoomFor(String userId, String contactId);

    public abstract Deferred sessionGetHelp(String sessionId, int offset, int count);

    public abstract Deferred sessionGeneratePin(String sessionId);
    public abstract Deferred sessionClearPin(String sessionId);

    public abstract Deferred sessionGetRecent(String userId);

    public abstract Deferred sessionGetRecentCalls(String userId);
    /**
     * limit here and count in sessionGetUnreadMessageCount are boxed Integer, so null compiles.
     */
    public abstract Deferred sessionGetRecentChats(String userId, Integer limit);

    public abstract Deferred sessionGetUnreadMessageCount(String userId, Integer count);

}
