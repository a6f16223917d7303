/*
 * Acts as the client side of a command protocol. Each outgoing call packs its arguments into a
 * positional array under a fixed command name and sends it through the inherited doRemoteMethod.
 * It then attaches a callback to the returned Deferred that turns the server's Payload into a
 * model object, array, list or Boolean, paired with an errback that usually comes from
 * getDefaultErrback. Workbox calls share two helpers that differ only in whether the reply value
 * is a map or an array. Incoming server commands go to private remote handlers that deserialize
 * map arguments and forward them to the GaldrClientDelegate, most of them only when the event's
 * user id matches the one given to setUserId. The delegate and that user id are the only state
 * this class adds, and both are set from outside after construction.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.LinkDataCenter;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.SessionChat;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest;
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest;
import com.renvevex.libballyhooj.comm.Client;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.Deserializer;
import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.models.CommandRequest;
import com.renvevex.libballyhooj.comm.models.Payload;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.FnCommand;
import com.renvevex.libballyhooj.deferred.RemoteCommand;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

public class GaldrClient extends Client
        implements RclMiddleMan.RequestCallback, GaldrClientInterface {
    /**
     * Shared success callback for commands whose reply carries nothing the caller needs. It
     * ignores the payload and yields true, so a caller of userSetName, for example, gets Boolean
     * true whatever value the server sent back. The lambda holds no state, so one instance serves
     * every request that uses it.
     */
    private static final Callback<Payload<?>> DEFAULT_RESPONSE = payload -> true;

    /**
     * Receiver of every forwarded event and connection notification. It stays null until
     * setDelegate runs. The connection callbacks and the handlers without a user check call it
     * directly, so it has to be set before the connection starts delivering anything.
     */
    private GaldrClientDelegate mGaldrClientDelegate = null;
    /**
     * Id of the signed-in user that incoming events are matched against in isCurrentAliasUser.
     * Until setUserId runs it is null, which makes the guarded handlers return false instead of
     * forwarding. The video-declined handler is the one exception and forwards while it is null.
     */
    private Serializable currentUserId;


    /**
     * Only hands the configuration to Client. The delegate and the user id are not set here, so
     * the instance is not ready to receive events until setDelegate and setUserId have been
     * called.
     */
    public GaldrClient(ConnectionConfiguration configuration) {
        super(configuration);
    }


    // Passes the raw payload on; callers read its value themselves
    private Deferred contactRequestGet(String token, String direction) {
        // The two callers pass "incoming" or "outgoing" as direction. No errback is attached here,
        // so error handling is left to the blocks each caller adds afterwards, each with its own
        // message.
        String command = "contact_request_get";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = direction;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addCallback(payload -> payload);

        return deferred;
    }

    /**
     * Common path for workbox commands whose reply is a map. It sends the request, yields the
     * payload's map unchanged without parsing it into a model, and uses defaultError as the
     * message for the default errback. Callers only build the command name and the positional
     * parameters.
     */
    private Deferred doCommonWorkboxRequest(CommandRequest commandRequest, String defaultError) {
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(new Callback<Payload<Map<String,Object>>>() {
            @Override
            public Object cb(Payload<Map<String, Object>> payload) {
                return payload.getValue();
            }
        }, getDefaultErrback(defaultError));

        return deferred;
    }

    /**
     * Same as doCommonWorkboxRequest, but for workbox commands whose reply is an array. The
     * callback yields the Object[] without converting its elements, so callers of the history,
     * update-since and last-read methods receive raw server values. A reply that is not an array
     * fails the generic cast inside the callback.
     */
    private Deferred doWorkboxListRequest(CommandRequest commandRequest, String defaultError) {
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(new Callback<Payload<Object[]>>() {
            @Override
            public Object cb(Payload<Object[]> payload) {
                Object[] workboxes = payload.getValue();

                return workboxes;
            }
        }, getDefaultErrback(defaultError));

        return deferred;
    }

    /**
     * Compares the string forms of an event's id and currentUserId, so an Integer 42 and a String
     * "42" count as the same user. A null id or a null currentUserId throws inside the try, is
     * logged as a warning and gives false, so guarded events are dropped until setUserId has
     * supplied an id.
     */
    private boolean isCurrentAliasUser(Serializable id){
        try {
            return id.toString().equals(currentUserId.toString());
        } catch(ClassCastException | NumberFormatException | NullPointerException e){
            Timber.w(e, "Error checking AliasUser");
            return false;
        }
    }

    /**
     * Replaces the id that the guarded handlers compare against. Passing null makes most of them
     * return false again; the video-declined handler forwards every event while no id is set.
     */
    @Override
    public void setUserId(Serializable userId) {
        this.currentUserId = userId;
    }

    //==================================================//
    // Incoming server commands                         //
    //==================================================//

    private boolean remoteConnPong(CommandRequest commandRequest) {
        // Answers a server ping. It only logs and reports true, and it never touches the delegate,
        // so it works even before setDelegate has been called.
        Timber.d("remoteConnPong");
        return true;
    }

    /**
     * The contact is deserialized before the user check, so the map is parsed even for events
     * meant for another user, and a parse error surfaces here. The && short-circuits: the delegate
     * is called only when the id matches, otherwise the result is false.
     */
    private boolean remoteContactAdded(CommandRequest commandRequest,
                                       Serializable userId,
                                       HashMap<String, Object> contactMap) {
        BriefContact contact = Deserializer.deserializeBriefContact(contactMap);
        Timber.d("remoteContactAdded");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactAdded(userId, contact);
    }

    /**
     * Follows the same steps as the contact-added handler. The debug log also prints the whole
     * command request, which makes this event easier to trace than the others.
     */
    private boolean remoteContactChanged(CommandRequest commandRequest,
                                         Serializable userId,
                                         HashMap<String, Object> contactMap) {
        BriefContact contact = Deserializer.deserializeBriefContact(contactMap);
        Timber.d("remoteContactChanged: " + commandRequest);
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactChanged(userId, contact);
    }

    /**
     * Carries only the user id, which is both checked and forwarded. There is nothing to
     * deserialize.
     */
    private boolean remoteContactRefresh(CommandRequest commandRequest, Serializable userId) {
        Timber.d("remoteContactRefresh");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRefresh(userId);
    }

    /**
     * The contact id is forwarded exactly as received, with no deserialization and no type
     * conversion.
     */
    private boolean remoteContactRemoved(CommandRequest commandRequest,
                                         Serializable userId,
                                         Serializable contactId) {
        Timber.d("remoteContactRemoved");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRemoved(userId, contactId);
    }


    /**
     * Uses the same deserializer as the replies to contactRequestGetIncoming and
     * contactRequestGetOutgoing, so pushed and fetched contact requests reach the app as the same
     * ContactRequest type.
     */
    private boolean remoteContactRequestAdded(CommandRequest commandRequest,
                                              Serializable userId,
                                              HashMap<String, Object> contactRequestMap) {
        ContactRequest contactRequest = Deserializer.deserializeContactRequest(contactRequestMap);
        Timber.d("remoteContactRequestAdded");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRequestAdded(userId, contactRequest);
    }

    private boolean remoteContactRequestRefresh(CommandRequest commandRequest, Serializable userId) {
        Timber.d("remoteContactRequestRefresh");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRequestRefresh(userId);
    }

    /**
     * The request id arrives typed as Integer here, while contactRequestUpdate sends request ids
     * as Serializable. A maintainer matching the two should compare by value.
     */
    private boolean remoteContactRequestRemoved(CommandRequest commandRequest,
                                                Serializable userId,
                                                Integer contactRequestId) {
        Timber.d("remoteContactRequestRemoved");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRequestRemoved(userId, contactRequestId);
    }


    /**
     * The diagnostic handlers skip the user check and forward for any connected session. What they
     * return, a Boolean here and a map or bytes in the next two, is the delegate's answer passed
     * through unchanged.
     */
    private boolean remoteDiagnosticGetLogs(CommandRequest commandRequest, String email) {
        Timber.d("remoteDiagnosticGetLogs");
        return mGaldrClientDelegate.clientDiagnosticGetLogs(email);
    }

    /**
     * Returns the delegate's summary map as the reply value. A null from the delegate is returned
     * as null.
     */
    private HashMap<String, Object> remoteDiagnosticGetSummary(CommandRequest commandRequest) {
        Timber.d("remoteDiagnosticGetSummary");
        return mGaldrClientDelegate.clientDiagnosticGetSummary();
    }

    /**
     * Returns whatever byte array the delegate produces, including null, with no size check.
     */
    private byte[] remoteDiagnosticScreenshot(CommandRequest commandRequest) {
        Timber.d("remoteDiagnosticScreenshot");
        return mGaldrClientDelegate.clientDiagnosticScreenshot();
    }


    /**
     * The enterprise map is parsed before the user check, as in the contact handlers. Only the
     * parsed Enterprise and the user id reach the delegate.
     */
    private boolean remoteEnterpriseChanged(CommandRequest commandRequest,
                                            Serializable userId,
                                            HashMap<String, Object> enterpriseMap) {
        Enterprise enterprise = Deserializer.deserializeEnterprise(enterpriseMap);
        Timber.d("remoteEnterpriseChanged");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientEnterpriseChanged(userId, enterprise);
    }

    /**
     * The group id is forwarded as received; only the user id is checked against currentUserId.
     */
    private boolean remoteEnterpriseContactRefresh(CommandRequest commandRequest,
                                                   Serializable userId,
                                                   Integer groupId) {
        Timber.d("remoteEnterpriseContactRefresh");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientEnterpriseContactRefresh(userId, groupId);
    }

    /**
     * Carries only the user id, which is both checked and forwarded.
     */
    private boolean remoteEnterpriseRefresh(CommandRequest commandRequest, Serializable userId) {
        Timber.d("remoteEnterpriseRefresh");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientEnterpriseRefresh(userId);
    }


    /**
     * Not tied to a user, so it is forwarded without the id check whenever the server sends it.
     */
    private boolean remoteGlobalRefresh(CommandRequest commandRequest) {
        Timber.d("remoteGlobalRefresh");
        return mGaldrClientDelegate.clientGlobalRefresh();
    }

    /**
     * The group is deserialized before checking the user. Only the parsed group and the user id
     * are passed to the delegate.
     */
    private boolean remoteGroupChanged(CommandRequest commandRequest,
                                       Serializable userId,
                                       HashMap<String, Object> groupMap,
                                       String valueAsString) {
        Timber.d("remoteGroupChanged");
        Group group = Deserializer.deserializeGroup(groupMap);
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientGroupChanged(userId, group);
    }


    private boolean remoteSessionBatchMessageFlagUpdated(CommandRequest cmd, Serializable userId, String userToken, Integer flag) {
        Timber.d("remoteSessionMessageFlagUpdated");
        // The "" + userId turns the id into a String before the check, so a null userId becomes
        // the text "null" instead of throwing. The delegate still receives the original userId,
        // not that string.
        return isCurrentAliasUser("" + userId) && mGaldrClientDelegate.clientSessionBatchMessageFlagUpdated(userId, userToken, flag);
    }


    private boolean remoteSessionChatDeleted(CommandRequest commandRequest, Serializable userId, String token,
                                             Serializable sessionId) {
        // Has no user check and no log line, so every chat-deleted event goes straight to the
        // delegate with the user id, token and session id as received.
        return mGaldrClientDelegate.clientSessionChatDeleted(userId,  token, sessionId);
    }


    private boolean remoteSessionCreated(CommandRequest commandRequest,
                                         Serializable userId,
                                         HashMap<String, Object> sessionMap) {
        // The session map is parsed into a GaldrSession before the user check, so a malformed map
        // fails even when the event is not for this user.
        Timber.d("Session created");
        GaldrSession galdrSession = Deserializer.deserializeSession(sessionMap);
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionCreated(userId, galdrSession);
    }

    /**
     * Converts the id to a String first, as the batch variant does. The delegate receives token
     * first and userId second, the reverse of the incoming order, followed by the message id and
     * the flag.
     */
    private boolean remoteSessionMessageFlagUpdated(CommandRequest cmd, Serializable userId, String token, String messageId, Boolean flag) {
        Timber.d("remoteSessionMessageFlagUpdated");
        return isCurrentAliasUser("" + userId) && mGaldrClientDelegate.clientSessionMessageFlagUpdated(token, userId, messageId, flag);
    }


    private boolean remoteSessionMessageReceived(CommandRequest commandRequest,
                                                 Serializable sessionId,
                                                 HashMap<String, Object> sessionMessageMap) {
        Timber.d("Session Message Received");
        // Deserialization sits inside the && chain, so the message map is parsed only after the
        // first argument matches currentUserId. On a mismatch the map is never parsed.
        return isCurrentAliasUser(sessionId)
                && mGaldrClientDelegate.clientSessionMessageReceived(sessionId,
                Deserializer.deserializeSessionMessage(sessionMessageMap));
    }

    /**
     * The session id stays a String and is forwarded as received, with no deserialization.
     */
    private boolean remoteSessionRemoved(CommandRequest commandRequest,
                                         Serializable userId,
                                         String sessionId) {
        Timber.d("Session removed");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionRemoved(userId, sessionId);
    }

    /**
     * Parses the session map before the user check, in the same way as the session-created
     * handler.
     */
    private boolean remoteSessionUpdated(CommandRequest commandRequest,
                                         Serializable userId,
                                         HashMap<String, Object> sessionMap) {
        Timber.d("Session updated");
        GaldrSession session = Deserializer.deserializeSession(sessionMap);
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionUpdated(userId, session);
    }


    /**
     * Only the user id, room id and user token reach the delegate, in that order.
     */
    private boolean remoteSessionVideoRequestAccepted(CommandRequest commandRequest,
                                                      Serializable userId,
                                                      String roomId,
                                                      String userToken,
                                                      String someString) {
        Timber.d("Session video request accepted");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionVideoRequestAccepted(userId, roomId, userToken);
    }

    /**
     * Every argument after the command request is passed on in the order received.
     */
    private boolean remoteSessionVideoRequestCanceled(CommandRequest commandRequest,
                                                      Serializable userId,
                                                      String token,
                                                      String reqId,
                                                      String someString) {
        Timber.d("The video session was canceled.");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionVideoRequestCanceled(userId, token, reqId, someString);
    }

    /**
     * Unlike the other guarded handlers, this one forwards when currentUserId is still null; once
     * an id is set the event must match it. For example, before setUserId any declined event
     * reaches the delegate, but afterwards an event for user 7 passes only if the current id
     * prints as "7".
     */
    private boolean remoteSessionVideoRequestDeclined(CommandRequest commandRequest,
                                                      Serializable userId,
                                                      String roomId,
                                                      String someString,
                                                      String userToken,
                                                      Integer videoRequestId,
                                                      String videoRoomName) {
        Timber.d("Session video request declined");
        return ((currentUserId == null || isCurrentAliasUser(userId)) && mGaldrClientDelegate.clientSessionVideoRequestDeclined(userId,
                roomId, someString, userToken, videoRequestId, videoRoomName));
    }

    /**
     * Forwarded without a user check. The info map is turned into a BriefContact, the same model
     * used for contact events, before the delegate sees it.
     */
    private boolean remoteSessionVideoRequested(CommandRequest commandRequest,
                                                Serializable userId,
                                                String token,
                                                String someString,
                                                String extraString,
                                                HashMap<String, Object> infoMap) {
        Timber.d("Session video requested");
        return mGaldrClientDelegate.clientSessionVideoRequested(userId, token, someString,
                                                                extraString,
                                                                Deserializer.deserializeBriefContact(infoMap));
    }

    /**
     * The account map is the only argument, so there is no id to check and every account change is
     * forwarded after parsing.
     */
    private boolean remoteUserChanged(CommandRequest commandRequest,
                                      HashMap<String, Object> userChangedMap) {
        Timber.d("remoteUserChanged");
        Account account = Deserializer.deserializeAccount(userChangedMap);
        return mGaldrClientDelegate.clientAccountChanged(account);
    }

    /**
     * Carries only the user id, which is both checked and forwarded.
     */
    private boolean remoteUserRefresh(CommandRequest commandRequest, Serializable userId) {
        Timber.d("remoteUserRefresh");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientUserRefresh(userId);
    }

    /**
     * Only accountId is checked against the current user. The workbox id, message id, text,
     * details map and receiver id go to the delegate without parsing.
     */
    private boolean remoteWorkboxMessageUpdated(CommandRequest commandRequest,
                                                Serializable accountId,
                                                Serializable workboxId,
                                                Serializable messageId,
                                                String messageText,
                                                HashMap<String, Object> messageDetailsMap,
                                                Serializable receiverId) {
        Timber.d("remoteWorkboxMessageUpdated");
        return isCurrentAliasUser(accountId) && mGaldrClientDelegate.remoteWorkboxMessageUpdated(accountId, workboxId, messageId, messageText, messageDetailsMap, receiverId);
    }

    /**
     * Checks accountId, then hands the workbox id and text to the delegate unchanged.
     */
    private boolean remoteWorkboxUpdated(CommandRequest commandRequest, Serializable accountId, Serializable workboxId, String messageText) {
        Timber.d("remoteWorkboxUpdated");
        return isCurrentAliasUser(accountId) && mGaldrClientDelegate.remoteWorkboxUpdated(accountId, workboxId, messageText);
    }

    //================================================================================================
    // Commands to the server
    //================================================================================================

    @Override
    public Deferred addProcedureToWorkbox(AddProcedureToWorkboxRequest details) {
        // The nine getters fill fixed positions that the server reads by index, so reordering them
        // changes what the server receives. The reply map comes back unparsed through the workbox
        // helper.
        String command = "workbox_add_procedure";
        Object[] params = new Object[9];
        params[0] = details.getWorkboxToken();
        params[1] = details.getTaskUuid();
        params[2] = details.getProcedureId();
        params[3] = details.getProcedureVersion();
        params[4] = details.getState();
        params[5] = details.getValuesUrl();
        params[6] = details.getActionTime();
        params[7] = details.getOffline();
        params[8] = details.getOwnerId();

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error adding procedure to a workbox");
    }

    @Override
    public Deferred addWorkboxParticipant(String workboxToken, int participantId) {
        // The participant id is boxed to Integer in the parameter array. The reply map is returned
        // unparsed.
        String command = "workbox_add_participant";
        Object[] params = new Object[2];
        params[0] = workboxToken;
        params[1] = participantId;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error adding workbox participant");
    }

    @Override
    public Deferred anonymousAuthenticate(String token) {
        // Yields the raw payload value. Instead of getDefaultErrback, a local errback logs the
        // error and rethrows it cast to Exception, so the failure stays a thrown exception for
        // later blocks in the chain.
        String command = "anonymous_authenticate";
        Object[] params = new Object[1];
        params[0] = token;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);

        deferred.addBlocks((Payload payload) -> payload.getValue(),
                error -> {
                        Timber.e(error, "Error authenticating anonymously");
                        throw (Exception)error;
                    }
                );

        return deferred;
    }

    @Override
    public Deferred applianceCheckRegistration(String applianceToken){
        // Returns the reply map as is; unlike applianceGeneratePin, nothing is deserialized.
        String command = "appliance_check_registration";
        Object[] params = new Object[1];
        params[0] = applianceToken;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(new Callback<Payload<Map<String, Object>>>() {
                @Override
                public Object cb(Payload<Map<String, Object>> payload) throws Exception {

                    return payload.getValue();
                }
            }, getDefaultErrback("Error checking registration"));
        return deferred;

    }

    @Override
    public Deferred applianceGeneratePin(String applianceToken){
        // The reply map goes through Deserializer.deserializePinResponse before callers see it.
        String command = "appliance_generate_pin";
        Object[] params = new Object[1];
        params[0] = applianceToken;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(new Callback<Payload<Map<String, Object>>>() {
            @Override
            public Object cb(Payload<Map<String, Object>> payload) throws Exception {

                return Deserializer.deserializePinResponse(payload.getValue());
            }
        }, getDefaultErrback("Error generating pin"));

        return deferred;
    }

    @Override
    public Deferred callAddAttachment(String token, String callId, String fileName, String mimeType,
                                      String description, int type, byte[] attachment) {
        // The attachment bytes travel as a stream beside the six parameters, not inside the
        // parameter array. A null array fails in the ByteArrayInputStream constructor before any
        // request is built. On success the result is true through DEFAULT_RESPONSE.
        String command = "call_add_attachment";
        Object[] params = new Object[6];
        params[0] = token;
        params[1] = callId;
        params[2] = fileName;
        params[3] = mimeType;
        params[4] = description;
        params[5] = type;
        InputStream[] streams = { new ByteArrayInputStream(attachment) };

        CommandRequest commandRequest = new CommandRequest(command, params, streams);
        Deferred deferred = doRemoteMethod(commandRequest, 300);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error adding attachment to call"));

        return deferred;
    }

    @Override
    public Deferred callAddComment(String authToken, String token, String commentText) {
        // authToken goes first and the call token second. Success gives true whatever the server
        // returns.
        String command = "call_add_comment";
        Object[] params = new Object[3];
        params[0] = authToken;
        params[1] = token;
        params[2] = commentText;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error adding call comment"));

        return deferred;
    }

    @Override
    public Deferred callAddTags(String authToken, String token, String[] tags) {
        // The tags array is sent as one parameter rather than spread over several positions.
        String command = "call_add_tags";
        Object[] params = new Object[3];
        params[0] = authToken;
        params[1] = token;
        params[2] = tags;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error adding call tags"));

        return deferred;
    }

    @Override
    public Deferred callGetComments(String authToken, String token) {
        String command = "call_get_comments";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = token;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(new Callback<Payload<Object[]>>() {
            @Override
            public Object cb(Payload<Object[]> payload) {
                Object[] objects = payload.getValue();

                // Builds one CallComment per element in server order. An empty reply gives an
                // empty array, and an element that is not a map fails the cast inside the
                // callback.
                CallComment[] result = new CallComment[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    result[i] = Deserializer.deserializeCallComment((Map<String, Object>)objects[i]);
                }

                return result;
            }
        }, getDefaultErrback("Error getting call comments"));

        return deferred;
    }

    @Override
    public Deferred callGetSurvey(String authToken, String token) {
        String command = "call_get_survey";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = token;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(new Callback<Payload<Map<String, Object>>>() {
            @Override
            public Object cb(Payload<Map<String, Object>> payload) {
                Map<String, Object> value = payload.getValue();

                //noinspection UnnecessaryLocalVariable
                Object url = value.get("url");

                // Yields only the "url" entry of the reply map. When the key is absent the result
                // is null, not an error.
                return url;
            }
        }, getDefaultErrback("Error getting call survey"));

        return deferred;
    }

    @Override
    public Deferred callGetTags(String authToken, String token) {
        String command = "call_get_tags";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = token;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(new Callback<Payload<Object[]>>() {
            @Override
            public Object cb(Payload<Object[]> payload) {
                Object[] objects = payload.getValue();

                // Each element is cast to String, so a non-string tag throws ClassCastException
                // inside the callback, while null entries pass through as null.
                String[] result = new String[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    result[i] = (String)objects[i];
                }

                return result;
            }
        }, getDefaultErrback("Error getting call tags"));

        return deferred;
    }

    @Override
    public Deferred callSetRating(String authToken, String callToken, int rating) {
        // The int rating is boxed into the third position; no range check is made here.
        String command = "call_set_rating";
        Object[] params = new Object[3];
        params[0] = authToken;
        params[1] = callToken;
        params[2] = rating;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting rating"));

        return deferred;
    }

    @Override
    public Deferred callSetTags(String authToken, String token, String[] rating) {
        // The rating argument is the String[] sent whole as the third parameter.
        String command = "call_set_tags";
        Object[] params = new Object[3];
        params[0] = authToken;
        params[1] = token;
        params[2] = rating;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting call tags"));

        return deferred;
    }

    @Override
    public Deferred closeWorkbox(String token) {
        // Sends only the workbox token, and the reply map comes back unparsed.
        String command = "workbox_close";
        Object[] params = new Object[1];
        params[0] = token;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error closing workbox");
    }

    @Override
    public Deferred connPing() {
        // Only a success callback is added, with no errback, and any reply is mapped to true. The
        // two-argument doRemoteMethod receives 10 here, where several slower calls pass 300.
        String command = "conn_ping";
        Object[] params = new Object[0];

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest, 10);
        deferred.addCallback(DEFAULT_RESPONSE);

        return deferred;
    }

    @Override
    public Deferred connRegister(String session, String connId) {
        // connUnregister sends the same two values in the same positions under a different command
        // name.
        String command = "conn_register";
        Object[] params = new Object[2];
        params[0] = session;
        params[1] = connId;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error registering connection"));
        return deferred;

    }

    @Override
    public Deferred connUnregister(String session, String connId) {
        String command = "conn_unregister";
        Object[] params = new Object[2];
        params[0] = session;
        params[1] = connId;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error unregistering connection"));

        return deferred;
    }

    @Override
    public Deferred contactDelete(String sessionToken, Serializable contactId) {
        // The contact id is sent as whatever Serializable the caller passes. Success yields true.
        String command = "contact_delete";
        Object[] params = new Object[2];
        params[0] = sessionToken;
        params[1] = contactId;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error deleting contact"));

        return deferred;
    }

    @Override
    public Deferred contactFavorite(String token, Serializable contactId, boolean favorite) {
        // One method drives two server commands. favorite=true sends contact_favorite and false
        // sends contact_unfavorite, with identical parameters, so callers switch the state with
        // the flag alone.
        String command = favorite ? "contact_favorite" : "contact_unfavorite";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = contactId;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error toggling contact favorite"));

        return deferred;
    }


    @Override
    public Deferred contactRequestCreate(String token, String email, String greeting) {
        // The success callback logs the target email at verbose level and yields true; the reply
        // payload itself is not read.
        String command = "contact_request_create";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = email;
        params[2] = greeting;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest, 300);

        deferred.addBlocks(payload -> {
                    Timber.v("Contact request sent to %s", email);
                    return true;
                }, getDefaultErrback("Error creating contact request"));

        return deferred;
    }

    @Override
    public Deferred contactRequestGetIncoming(String token) {
        // Builds on the Deferred returned by contactRequestGet. The raw payload is cast to
        // Object[] and each element is parsed as a ContactRequest, so an empty reply gives an
        // empty array.
        Deferred deferred = contactRequestGet(token, "incoming");

        //noinspection unchecked
        deferred.addBlocks(payload -> {
                Object[] objects = ((Payload<Object[]>)payload).getValue();

                ContactRequest[] result = new ContactRequest[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    result[i] = Deserializer.deserializeContactRequest((Map<String, Object>)objects[i]);
                }

                return result;
            }, getDefaultErrback("Error getting incoming contact requests"));

        return deferred;
    }

    @Override
    public Deferred contactRequestGetOutgoing(String token) {
        // Does the same conversion as the incoming variant; only the direction string passed to
        // contactRequestGet differs.
        Deferred deferred = contactRequestGet(token, "outgoing");

        //noinspection unchecked
        deferred.addBlocks(payload -> {
                Object[] objects = ((Payload<Object[]>)payload).getValue();

                ContactRequest[] result = new ContactRequest[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    result[i] = Deserializer.deserializeContactRequest((Map<String, Object>)objects[i]);
                }

                return result;
            }, getDefaultErrback("Error getting outgoin contact requests"));

        return deferred;
    }

    @Override
    public Deferred contactRequestUpdate(String sessionToken,
                                         Serializable requestId,
                                         ContactRequestAction action) {
        // Translates the enum into the word the server expects: ACCEPT becomes "accept", REJECT
        // "reject" and CANCEL "cancel", while any other constant is sent as an empty string. A
        // null action throws NullPointerException at the switch, before a request is sent.
        String command = "contact_request_update";
        String actionCommand;
        switch (action){
            case ACCEPT:
                actionCommand = "accept";
                break;
            case REJECT:
                actionCommand = "reject";
                break;
            case CANCEL:
                actionCommand = "cancel";
                break;
            default:
                actionCommand = "";
                break;
        }

        Object[] params = new Object[3];
        params[0] = sessionToken;
        params[1] = requestId;
        params[2] = actionCommand;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);

        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error updating contact request"));
        return deferred;
    }

    @Override
    public Deferred contactSendInvite(String token, int contactID) {
        // The reply is a session map. The callback parses it into a GaldrSession, logs the session
        // id and yields the session.
        String command = "contact_send_invite";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = contactID;
        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(payload -> {
                GaldrSession session = Deserializer.deserializeSession(((Payload<Map<String, Object>>)payload).getValue());

                Timber.d("got session %s", session.getId());
                return session;
                },
                getDefaultErrback("error sending invite to contact"));

        return deferred;
    }

    @Override
    public Deferred contactTag(String token, Serializable id, String tag) {
        // contactUntag sends the same three values in the same positions to contact_untag.
        String command = "contact_tag";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = id;
        params[2] = tag;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error tagging contact"));;

        return deferred;
    }

    @Override
    public Deferred contactUntag(String token, Serializable id, String tag) {
        String command = "contact_untag";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = id;
        params[2] = tag;


        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error removing tag"));


        return deferred;
    }

    @Override
    public Deferred createWorkbox(String token, Integer [] usersIds, String title) {
        // The user ids are sent as one Integer[] parameter ahead of the title, and the reply map
        // is returned unparsed.
        String command = "workbox_new";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = usersIds;
        params[2] = title;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error creating new workbox");
    }

    @Override
    public Deferred deleteWorkboxMessage(String token, int messageId) {
        // The message id is sent as an Integer, and the reply map is returned unparsed through the
        // workbox helper.
        String command = "workbox_delete_message";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = messageId;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error deletion workbox message");

    }

    @Override
    public Deferred deviceDeletePushId(String token, String pushId){
        // Sends the push id as plain text here, while deviceSetPushId sends it as bytes.
        String command = "device_delete_push_id";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = pushId;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error deleting push id"));

        return deferred;
    }

    @Override
    public Deferred deviceSetPushId(String token, String pushId, String deviceID){
        try {
            // The push id is sent as its UTF-8 bytes rather than as text. UTF-8 is a charset every
            // Java platform must support, so the catch branch is not expected to run; if it did,
            // it would log and return the Deferred from raiseError instead of throwing. A null
            // pushId is not caught and throws NullPointerException.
            byte[] pushBytes = pushId.getBytes("UTF-8");
            String command = "device_set_push_id";
            Object[] params = new Object[4];
            params[0] = token;
            params[1] = pushBytes;
            params[2] = "GCM";
            params[3] = deviceID;

            CommandRequest commandRequest = new CommandRequest(command, params);
            Deferred deferred = doRemoteMethod(commandRequest);
            deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting push id"));

            return deferred;
        } catch (UnsupportedEncodingException e) {
            Timber.e(e, "exception while setting push id");
            return raiseError(e);
        }
    }

    @Override
    public Deferred deviceSetState(String state){
        // Sends no auth token, only the state string, and yields true on success.
        String command = "device_set_state";
        Object[] params = new Object[1];
        params[0] = state;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting device state"));

        return deferred;
    }

    @Override
    public Deferred diagnosticAnalytics(String token, HashMap<String, Object> metrics){
        // The metrics map is sent whole as the second parameter. Success yields true.
        String command = "diagnostic_analytics";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = metrics;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error sending analytics"));

        return deferred;
    }

    @Override
    public Deferred diagnosticUploadLogFile(String token, String filename, String message, byte[] attachment) {
        // Like callAddAttachment, the bytes go as a stream beside the parameters, but this call
        // uses the one-argument doRemoteMethod. A null attachment throws before the request is
        // built.
        String command = "diagnostic_upload_log_file";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = filename;
        params[2] = message;
        InputStream[] streams = { new ByteArrayInputStream(attachment) };

        CommandRequest commandRequest = new CommandRequest(command, params, streams);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error uploading log file"));

        return deferred;
    }

    @Override
    public Deferred disclaimerAccept(String token, boolean doesAccept) {
        // The flag is sent as given, so passing false still yields true on success: the result
        // reports that the call went through, not what was chosen.
        String command = "disclaimer_accept";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = doesAccept;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(payload -> true, getDefaultErrback("error accepting disclaimer."));

        return deferred;
    }

    @Override
    public Deferred disclaimerAcceptForMeetingRoom(String token, String disclaimerId, boolean doesAccept) {
        // Same as disclaimerAccept, with the disclaimer id placed between the token and the flag.
        String command = "disclaimer_accept_for_meeting_room";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = disclaimerId;
        params[2] = doesAccept;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(payload -> true, getDefaultErrback("error accepting disclaimer for meeting room."));

        return deferred;
    }

    @Override
    public Deferred disclaimerGet(String token) {
        // Both disclaimer getters parse the reply map with the same deserializer; the meeting-room
        // variant also sends a disclaimer id.
        String command = "disclaimer_get";
        Object[] params = new Object[1];
        params[0] = token;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(payload -> Deserializer.deserializeDisclaimer(((Payload<Map<String, Object>>)payload).getValue()), getDefaultErrback("error getting disclaimer"));

        return deferred;
    }

    @Override
    public Deferred disclaimerGetForMeetingRoom(String token, String disclaimerId) {
        String command = "disclaimer_get_for_meeting_room";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = disclaimerId;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(payload -> Deserializer.deserializeDisclaimer(((Payload<Map<String, Object>>)payload).getValue()), getDefaultErrback("error disclaimer "));

        return deferred;
    }

    @Override
    public Deferred editWorkboxMessage(String token, int messageId, String messageText) {
        // Sends the message id and the new text after the token, and returns the reply map
        // unparsed.
        String command = "workbox_edit_message";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = messageId;
        params[2] = messageText;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error editing workbox message");
    }

    @Override
    public Deferred enterpriseGetCallTags(String token) {
        // Converts the array of tags in the same way as callGetTags, casting each element to
        // String.
        String command = "enterprise_get_call_tags";
        Object[] params = new Object[1];
        params[0] = token;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(new Callback<Payload<Object[]>>() {
            @Override
            public Object cb(Payload<Object[]> payload) {
                Object[] objects = payload.getValue();

                String[] result = new String[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    result[i] = (String)objects[i];
                }

                return result;
            }
        }, getDefaultErrback("Error getting enterprise call tags"));

        return deferred;
    }

    @Override
    public Deferred enterpriseGetContacts(String authToken,
                                          String enterpriseToken,
                                          int numberOfUsers,
                                          int pageNumber) {
        // Sent as user_search_team, with numberOfUsers before pageNumber. enterpriseSearchUsers
        // places the same two values the other way round, so each method's order must be kept when
        // editing. The map reply is parsed as a paginated result with false as the second
        // argument, as the contact searches do.
        String command = "user_search_team";
        Object[] params = new Object[4];
        params[0] = authToken;
        params[1] = enterpriseToken;
        params[2] = numberOfUsers;
        params[3] = pageNumber;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest, 300);
        //noinspection unchecked
        deferred.addBlocks(payload -> {

                Timber.v("got all enterprise contacts");

                Payload<Map<String, Object>> payloadMap = (Payload<Map<String, Object>>) payload;
                return Deserializer.deserializePaginatedCallableResult(payloadMap.getValue(), false);

                }, getDefaultErrback("Error getting enterprise contacts"));

        return deferred;
    }

    @Override
    public Deferred enterpriseGetInfo(String authToken, String enterpriseToken) {
        // Only enterpriseToken is placed in the parameter array, and authToken is not sent.
        // userGetEnterprises chains into this method to fetch the details of the first enterprise
        // it finds.
        String command = "enterprise_get_info";
        Object[] params = new Object[1];
        params[0] = enterpriseToken;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(payload -> Deserializer.deserializeEnterprise(((Payload<Map<String, Object>>)payload).getValue()), getDefaultErrback("Error getting enterprise info"));

        return deferred;
    }

    @Override
    public Deferred enterpriseGetUsers(String authToken) {
        // Yields the raw Object[] of users without parsing its elements.
        String command = "enterprise_get_users";
        Object[] params = new Object[1];
        params[0] = authToken;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);

        //noinspection unchecked
        deferred.addBlocks(payload -> {
                Timber.v("got all enterprise users");

                return ((Payload<Object[]>)payload).getValue();
            }, getDefaultErrback("Error getting enterprise users"));

        return deferred;
    }

    @Override
    public Deferred enterprisePasswordPolicy(String authToken) {
        // Sends the auth token and parses the reply map with the password-policy deserializer;
        // userPasswordPolicy uses the same parser with no parameters.
        String command = "enterprise_password_policy";
        Object[] params = new Object[1];
        params[0] = authToken;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(payload -> Deserializer.deserializePasswordPolicy(((Payload<Map<String, Object>>)payload).getValue()), getDefaultErrback("Error getting enterprise password policy"));

        return deferred;
    }

    @Override
    public Deferred enterpriseSearchUsers(String authToken, String enterpriseToken, String searchQuery, int pageNumber, int numberOfUsers) {
        // pageNumber comes before numberOfUsers here, the reverse of enterpriseGetContacts. The
        // reply is parsed as a paginated result with false.
        String command = "enterprise_search_users";
        Object[] params = new Object[5];
        params[0] = authToken;
        params[1] = enterpriseToken;
        params[2] = searchQuery;
        params[3] = pageNumber;
        params[4] = numberOfUsers;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest, 300);
        //noinspection unchecked
        deferred.addBlocks(payload -> {

                Timber.v("got enterprise users");

                Payload<Map<String, Object>> payloadMap = (Payload<Map<String, Object>>) payload;
                return Deserializer.deserializePaginatedCallableResult(payloadMap.getValue(), false);

                }, getDefaultErrback("Error getting enterprise users"));

        return deferred;
    }

    @Override
    public Deferred getLinkDataCenter(String authToken, String token) {
        // The reply is read as a string-to-string map. The errback recovers one case: when the
        // error is recognized as an unknown data center, a fixed LinkDataCenter is returned in
        // place of the failure; any other error is returned unchanged.
        String command = "link_get_data_center";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = token;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(payload -> Deserializer.deserializeLinkDataCenter(((Payload<LinkedHashMap<String, String>>)payload).getValue()), error -> {
            if (BallyhooExceptionDB.isUnknownDataCenterException (error))
                return new LinkDataCenter("proda");
            else
                return error;
        });

        return deferred;
    }

    @Override
    public Deferred getWorkboxByCallId(String authToken, String callToken) {
        // Looks a workbox up by call token, and the reply map comes back unparsed.
        String command = "workbox_get_by_call_id";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = callToken;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error getting workbox by call id");
    }

    @Override
    public Deferred getWorkboxById(String token, int id) {
        // The numeric id is boxed into the second position.
        String command = "workbox_get_by_id";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = id;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error getting workbox by id");
    }

    @Override
    public Deferred getWorkboxByToken(String token) {
        String command = "workbox_get_by_token";
        Object[] params = new Object[1];
        params[0] = token;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error getting workbox by token");
    }

    @Override
    public Deferred getWorkboxListPaginated(String token, int page, Object filter) {
        // filter is passed through as whatever object the caller gives, and the reply map is
        // returned unparsed.
        String command = "workbox_paginate";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = page;
        params[2] = filter;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error getting workbox list");
    }

    @Override
    public Deferred getWorkboxMessageById(String token, int id) {
        // Sends the numeric message id after the token; the reply map comes back unparsed.
        String command = "workbox_get_message_by_id";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = id;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error getting workbox message by id");
    }

    @Override
    public Deferred getWorkboxMessageHistoryByDirection(String token, int id, String dir, int count) {
        // Uses the array helper, so callers get the raw array of messages. The id, direction
        // string and count are sent in that order.
        String command = "workbox_get_message_history_by_direction";
        Object[] params = new Object[4];
        params[0] = token;
        params[1] = id;
        params[2] = dir;
        params[3] = count;

        return doWorkboxListRequest(new CommandRequest(command, params), "Error getting workbox messages history by direction");
    }

    @Override
    public Deferred getWorkboxMessageRecentHistory(String token, int page) {
        String command = "workbox_get_message_recent_history";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = page;

        return doWorkboxListRequest(new CommandRequest(command, params), "Error getting workbox recent messages");
    }

    @Override
    public Deferred getWorkboxMessageUpdateSince(String token, Date since, int short_group_call_id) {
        // The Date is placed in the parameters as a Date object, and its encoding is left to the
        // transport. The reply goes through the array helper.
        String command = "workbox_message_updates_since";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = since;
        params[2] = short_group_call_id;

        return doWorkboxListRequest(new CommandRequest(command, params), "Error getting workbox messages updates since");
    }

    @Override
    public Deferred getWorkboxMessagesPaginated(String token, int page, Object filter) {
        // Goes through the map helper, unlike the workbox history calls that use the array helper,
        // so the reply is expected to be a map.
        String command = "workbox_paginate_messages";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = page;
        params[2] = filter;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error getting workbox messages list");
    }

    @Override
    public Deferred groupFavorite(String authToken, Serializable groupToken, boolean isFavorite){
        // Works like contactFavorite: the flag picks group_favorite or group_unfavorite, and the
        // parameters are the same either way.
        String command = isFavorite ? "group_favorite" : "group_unfavorite" ;
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = groupToken;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error toggling group favorite"));

        return deferred;
    }

    @Override
    public Deferred linkCreate(String authToken, LinkType linkType, String workspace){
        // The LinkType is sent as its getLinkString() value, so a null linkType throws before any
        // request is built. The reply map is parsed into a link model.
        String command = "link_create";
        Object[] params = new Object[3];
        params[0] = authToken;
        params[1] = linkType.getLinkString();
        params[2] = workspace;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(payload -> Deserializer.deserializeHLLink(((Payload<Map<String, Object>>)payload).getValue()), getDefaultErrback("Error creating link"));

        return deferred;
    }

    @Override
    public Deferred linkGetInfo(String authToken, String linkId){
        // Sends the link id after the token; the reply map is parsed into link info.
        String command = "link_get_info";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = linkId;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(payload -> Deserializer.deserializeLinkInfo(((Payload<Map<String, Object>>)payload).getValue()), getDefaultErrback("Error getting link info"));

        return deferred;
    }

    @Override
    public Deferred linkSend(String authToken, String linkId, String recipientEmail, String recipientPhone,
                             String recipientName, String customMessage, String subjectLine){
        // The seven strings fill fixed positions, and any of them may be null as far as this
        // method is concerned.
        String command = "link_send";
        Object[] params = new Object[7];
        params[0] = authToken;
        params[1] = linkId;
        params[2] = recipientEmail;
        params[3] = recipientPhone;
        params[4] = recipientName;
        params[5] = customMessage;
        params[6] = subjectLine;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(
                payload -> Deserializer.deserializeLinkSendResult(((Payload<Object[]>)payload).getValue(),
                        recipientEmail, recipientPhone
                ),
                getDefaultErrback("Error sending link"));

        return deferred;
    }

    @Override
    public void onConnectedToServer() {
        // The connection-state callbacks forward to the delegate one to one without checks, so a
        // null delegate here throws NullPointerException.
        mGaldrClientDelegate.onGaldrClientConnected();
    }

    @Override
    public void onConnectingToServer() {
        mGaldrClientDelegate.onGaldrClientConnecting();
    }

    @Override
    public void onProtocolError(String error) {
        mGaldrClientDelegate.onGaldrClientProtocolError(error);
    }

    @Override
    public Deferred recommendSyncAddressbook(String authToken, ArrayList<String> addressbook){
        // Entries are keyed by md5(lowercase(entry)) to match the returned hashes
        Map<String, String> filterMap = new HashMap<>();
        // Two entries that differ only in case share a key, so the later one overwrites the
        // earlier and is the one returned.
        for (String addressBookItem : addressbook){
            filterMap.put(Utils.convertToMD5(addressBookItem.toLowerCase()), addressBookItem );
        }

        String command = "recommend_sync_addressbook";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = addressbook;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(payload -> {
                Object[] contacts = ((Payload<Object[]>)payload).getValue();
                final ArrayList<String> contactsAL = new ArrayList<>();
                for (Object contact : contacts){
                    // The presence check uses String.valueOf(contact), but the lookup uses the
                    // element itself. For String elements both give the same key.
                    if (filterMap.get(String.valueOf(contact)) != null){
                        contactsAL.add(filterMap.get(contact));
                    }
                }
                return contactsAL;
                }, getDefaultErrback("Error getting recommended contacts"));

        return deferred;
    }



    @Override
    public Deferred removeWorkboxParticipant(String token, int id) {
        // Sends the participant id after the token; the reply map comes back unparsed.
        String command = "workbox_remove_participant";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = id;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error removing workbox participant");
    }

    @Override
    public Deferred reopenWorkbox(String token) {
        // Sends only the workbox token, like closeWorkbox.
        String command = "workbox_reopen";
        Object[] params = new Object[1];
        params[0] = token;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error reopening workbox");
    }

    @Override
    public Deferred searchUser(String token, String query, int limit){
        String command = "search_user";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = query;
        params[2] = limit;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(payload -> {

                // Each profile map becomes a user through deserializeUser and is collected in an
                // ArrayList in server order. The errback logs and rethrows, as in
                // anonymousAuthenticate.
                Object[] userProfiles = ((Payload<Object[]>)payload).getValue();
                List<Object> profiles = new ArrayList<>();
                for (Object userProfile : userProfiles){
                    profiles.add(Deserializer.deserializeUser((Map<String, Object>) userProfile));
                }
                return profiles;
                }, error -> {
                Timber.e(error, "Error searching for users");
                throw (Exception)error;
                }
        );

        return deferred;
    }

    @Override
    public Deferred sendWorkboxMessage(String token, String type, String text, String secondaryText, Date sent,
                                       int status, String readonly_state, boolean provisional) {
        // The positions do not follow the argument order: provisional goes at index 4, ahead of
        // sent, status and readonly_state. The layout is fixed by the server's expected order, not
        // by the method signature.
        String command = "workbox_send_message";
        Object[] params = new Object[8];
        params[0] = token;
        params[1] = type;
        params[2] = text;
        params[3] = secondaryText;
        params[4] = provisional;
        params[5] = sent;
        params[6] = status;
        params[7] = readonly_state;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error sending workbox message");
    }

    @Override
    public Deferred sessionAcceptVideoRequest(String token, String requestToken) {
        // Accepting yields session auth data parsed by deserializeGssSessionAuth, the same parser
        // that sessionGetGssSessionAuth uses.
        String command = "session_accept_video_request";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = requestToken;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        //noinspection unchecked
        deferred.addBlocks(payload -> {
                Timber.d("accepted video request.");
                return Deserializer.deserializeGssSessionAuth(((Payload<Map<String, Object>>)payload).getValue());
                }, getDefaultErrback("Error accepting video request"));

        return deferred;
    }

    @Override
    public Deferred sessionAddUser(String token, String userToken) {
        // The reply is the session after the change, parsed into a GaldrSession.
        String command = "session_add_user";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = userToken;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        //noinspection unchecked
        deferred.addBlocks(payload -> {
                GaldrSession session =
                        Deserializer.deserializeSession(((Payload<Map<String, Object>>)payload).getValue());

                Timber.d("Added user to session.");
                return session;
                }, getDefaultErrback("Error adding user to session"));

        return deferred;
    }

    @Override
    public Deferred sessionBatchSetMessageFlag(String token,
                                               String messageToken,
                                               String messageTokenEnd,
                                               Boolean flag) {
        // Sends both message tokens and the flag, and yields the server's Boolean reply unchanged.
        String command = "session_batch_set_message_flag";
        Object[] params = new Object[4];
        params[0] = token;
        params[1] = messageToken;
        params[2] = messageTokenEnd;
        params[3] = flag;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Boolean cb(Payload<Boolean> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error batch setting message flag"));

        return deferred;
    }

    @Override
    public Deferred sessionCancelVideoRequest(String token, String requestToken) {
        String command = "session_cancel_video_request";
        Object[] params = new Object[2];
        // Both tokens go through Objects.requireNonNull, so a null argument throws
        // NullPointerException at once, before a request is built. On success the callback yields
        // false, not true, whatever the server replies.
        params[0] = Objects.requireNonNull(token);
        params[1] = Objects.requireNonNull(requestToken);

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(payload -> false, getDefaultErrback("Error canceling video request"));

        return deferred;
    }

    @Override
    public Deferred sessionClearPin(String token){
        // The reply is the updated session, parsed into a GaldrSession; sessionGeneratePin has the
        // same shape.
        String command = "session_clear_pin";
        Object[] params = new Object[1];
        params[0] = token;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        //noinspection unchecked
        deferred.addBlocks(payload -> {
                GaldrSession session =
                        Deserializer.deserializeSession(((Payload<Map<String, Object>>)payload).getValue());

                Timber.d("Cleared pin from session.");

                return session;
                }, getDefaultErrback("Error clearing pin from session"));

        return deferred;
    }

    @Override
    public Deferred sessionCreate(String sessionToken, String[] userTokens) {
        // The three session-creation calls differ only in command name and in how participants are
        // given: user tokens, one contact id, or an array of contact ids. Each yields the parsed
        // GaldrSession.
        String command = "session_create";
        Object[] params = new Object[2];
        params[0] = sessionToken;
        params[1] = userTokens;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        //noinspection unchecked
        deferred.addBlocks(payload -> {
                GaldrSession session = Deserializer.deserializeSession(((Payload<Map<String, Object>>)payload).getValue());

                Timber.d("got session %s", session.getId());
                return session;
                }, getDefaultErrback("Error creating session"));

        return deferred;
    }

    @Override
    public Deferred sessionCreateWithContact(String sessionToken, int contactId) {
        // The single contact id is boxed into the second position.
        String command = "session_create_with_contact";
        Object[] params = new Object[2];
        params[0] = sessionToken;
        params[1] = contactId;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        //noinspection unchecked
        deferred.addBlocks(payload -> {
                GaldrSession session = Deserializer.deserializeSession(((Payload<Map<String, Object>>)payload).getValue());

                Timber.d("got session %s", session.getId());
                return session;
                }, getDefaultErrback("Error creating session"));

        return deferred;
    }

    @Override
    public Deferred sessionCreateWithContacts(String sessionToken, Integer[] contactIds) {
        // The contact ids go as one Integer[] parameter.
        String command = "session_create_with_contacts";
        Object[] params = new Object[2];
        params[0] = sessionToken;
        params[1] = contactIds;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        //noinspection unchecked
        deferred.addBlocks(payload -> {

                GaldrSession session = Deserializer.deserializeSession(((Payload<Map<String, Object>>)payload).getValue());

                Timber.d("got session %s", session.getId());
                return session;
            }, getDefaultErrback("Error creating session"));

        return deferred;
    }

    @Override
    public Deferred sessionDeclineVideoRequest(String token, String msg, int videoRequestId, String videoRoomName) {
        // Sends the message, request id and room name after the token, and yields the raw reply
        // value.
        String command = "session_decline_video_request";
        Object[] params = new Object[4];
        params[0] = token;
        params[1] = msg;
        params[2] = videoRequestId;
        params[3] = videoRoomName;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks((Payload payload) -> {
                Timber.d("successfully declined video request.");
                return payload.getValue();
            }, getDefaultErrback("Error declining video request"));

        return deferred;
    }

    @Override
    public Deferred sessionDeleteChat(String authToken, String sessionId) {
        Timber.d("ANDR-2586 sessionDeleteChat\n%s", sessionId);
        // Yields the server's Boolean reply unchanged.
        String command = "session_delete_chat";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = sessionId;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Boolean cb(Payload<Boolean> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error deleting chat"));

        return deferred;
    }


    @Override
    public Deferred sessionGeneratePin(String token){
        // The reply is the session after a pin has been generated, parsed into a GaldrSession.
        String command = "session_generate_pin";
        Object[] params = new Object[1];
        params[0] = token;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        //noinspection unchecked
        deferred.addBlocks(payload -> {
                GaldrSession session =
                        Deserializer.deserializeSession(((Payload<Map<String, Object>>)payload).getValue());

                Timber.d("Generated session with Pin");

                return session;
                }, getDefaultErrback("Error generating pin for session"));

        return deferred;
    }

    @Override
    public Deferred sessionGetById(String authToken, String sessionToken){
        // The error message includes sessionToken, so the message passed to the default errback
        // names the session that failed.
        String command = "session_get_by_id";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = sessionToken;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        //noinspection unchecked
        deferred.addBlocks(payload -> {

                GaldrSession session =
                        Deserializer.deserializeSession(((Payload<Map<String, Object>>)payload).getValue());
                Timber.d("got session by id %s", sessionToken);
                return session;

                }, getDefaultErrback("Error getting session by id " + sessionToken));

        return deferred;
    }

    @Override
    public Deferred sessionGetGssSessionAuth(String token) {
        String command = "session_get_session_auth";
        Object[] params = new Object[1];
        params[0] = token;

        // A null payload yields false instead of a parsed object, so callers must handle a Boolean
        // as well as the auth type.
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        //noinspection unchecked
        deferred.addBlocks(payload -> payload != null ? Deserializer.deserializeGssSessionAuth(((Payload<Map<String, Object>>)payload).getValue()) : false, getDefaultErrback("Error getting session auth"));

        return deferred;
    }

    @Override
    public Deferred sessionGetHelp(String token, int min, int max){
        // min and max are sent as separate integers after the token. The reply is parsed by the
        // same deserializer that workboxStartCall uses.
        String command = "session_get_help";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = min;
        params[2] = max;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        //noinspection unchecked
        deferred.addBlocks(payload -> {

                Timber.d("requested help");
                return Deserializer.deserializeGetHelpResponse407(((Payload<Map<String, Object>>)payload).getValue());

                }, getDefaultErrback("Error requesting help"));

        return deferred;
    }

    @Override
    public Deferred sessionGetMessage(String token, String sessionId){
        // Fetches one message by the given id and parses the reply map into a SessionMessage.
        String command = "session_get_message";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = sessionId;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        //noinspection unchecked
        deferred.addBlocks(payload -> {

                Timber.d("requested SessionMessage");

                return Deserializer.deserializeSessionMessage(((Payload<Map<String,Object>>)payload).getValue());

                }, getDefaultErrback("Error requesting SessionMessage"));

        return deferred;
    }

    @Override
    public Deferred sessionGetMessageHistoryByDirection(String token, String sessionId, String direction){
        // Unlike the workbox history calls, each element here is parsed into a SessionMessage. An
        // empty array gives an empty result, and a non-map element fails the cast.
        String command = "session_get_message_history_by_direction";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = sessionId;
        params[2] = direction;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        //noinspection unchecked
        deferred.addBlocks(new Callback<Payload<Object[]>> () {
            @Override
            public SessionMessage[] cb(Payload<Object[]> payload) throws Exception {
                Object[] messages = payload.getValue();
                SessionMessage[] result = new SessionMessage[messages.length];
                for (int i = 0; i < messages.length; i++) {
                    result[i] = Deserializer.deserializeSessionMessage((Map<String, Object>)messages[i]);
                }
                return result;
            }
        }, getDefaultErrback("Error getting session messages"));

        return deferred;
    }

    @Override
    public Deferred sessionGetMessageRecentHistory(String token){
        // Converts the reply in the same way as the history-by-direction call, but sends only the
        // token.
        String command = "session_get_message_recent_history";
        Object[] params = new Object[1];
        params[0] = token;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        //noinspection unchecked
        deferred.addBlocks(new Callback<Payload<Object[]>>() {
            @Override
            public SessionMessage[] cb(Payload<Object[]> payload) throws Exception {
                Object[] messages = payload.getValue();
                SessionMessage[] result = new SessionMessage[messages.length];
                for (int i = 0; i < messages.length; i++) {
                    result[i] = Deserializer.deserializeSessionMessage((Map<String, Object>)messages[i]);
                }
                return result;
            }
        }, getDefaultErrback("Error getting session message recent history"));

        return deferred;
    }

    @Override
    public Deferred sessionGetPersonalRoomFor(String authToken, String clickToken) {
        // A null payload gives false; otherwise the map becomes a GaldrSession. clickToken is
        // appended to the error message.
        String command = "session_get_personal_room_for";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = clickToken;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        //noinspection unchecked
        deferred.addBlocks(payload -> payload != null ? Deserializer.deserializeSession(((Payload<Map<String, Object>>)payload).getValue()) : false, getDefaultErrback("Error getting personal room for url " + clickToken));

        return deferred;
    }

    @Override
    public Deferred sessionGetRecent(String token){
        // Each element of the reply array becomes a GaldrSession, in server order.
        String command = "session_get_recent";
        Object[] params = new Object[1];
        params[0] = token;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        //noinspection unchecked
        deferred.addBlocks(payload -> {
                Object[] objects = ((Payload<Object[]>)payload).getValue();

                GaldrSession[] result = new GaldrSession[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    result[i] = Deserializer.deserializeSession((Map<String, Object>)objects[i]);
                }

                return result;
            }, getDefaultErrback("Error getting recent sessions"));

        return deferred;
    }

    @Override
    public Deferred sessionGetRecentCalls(String token) {
        // Each element becomes a RecentCall, so an empty reply gives an empty array.
        String command = "session_get_recent_calls";
        Object[] params = new Object[1];
        params[0] = token;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        //noinspection unchecked
        deferred.addBlocks(payload -> {
                Object[] objects = ((Payload<Object[]>)payload).getValue();

                RecentCall[] result = new RecentCall[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    result[i] = Deserializer.deserializeRecentCall((Map<String, Object>)objects[i]);
                }

                return result;
            }, getDefaultErrback("Error getting recent calls"));

        return deferred;
    }

    @Override
    public Deferred sessionGetRecentChats(String token, Integer limit) {
        String command = "session_get_recent_chats";
        // The parameters are built inline as {token, limit}. limit may be null and is sent as
        // such.
        Deferred deferred = doRemoteMethod(new CommandRequest(command, new Object[]{token, limit}));
        //noinspection unchecked
        deferred.addBlocks(payload -> {
                Object[] objects = ((Payload<Object[]>)payload).getValue();
                SessionChat[] result = new SessionChat[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    result[i] = Deserializer.deserializeSessionChat((Map<String, Object>)objects[i]);
                }
                return result;
            }, getDefaultErrback("Error getting recent calls"));

        return deferred;
    }

    @Override
    public Deferred sessionGetResource(String authToken, String resourceToken){
        // The reply map is parsed into resource info.
        String command = "session_get_resource";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = resourceToken;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params), 300);

        //noinspection unchecked
        deferred.addBlocks(payload -> {

                Timber.v("got resource info");
                return Deserializer.deserializeResourceInfo(((Payload<Map<String, Object>>)payload).getValue());

                }, getDefaultErrback("Error getting resource info"));


        return deferred;
    }

    @Override
    public Deferred sessionGetUnreadMessageCount(String token, Integer flag){
        // flag is an Integer here, while the message-flag setters take a Boolean. The Integer
        // reply is returned unchanged.
        String command = "session_get_unread_message_count";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = flag;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        //noinspection unchecked
        deferred.addBlocks(new Callback<Payload<Integer>>() {
            @Override
            public Integer cb(Payload<Integer> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error getting unread message count"));

        return deferred;
    }

    @Override
    public Deferred sessionGetWithUsers(String authToken, String[] userTokens){
        // Sends the user tokens as one array, and each element of the reply becomes a
        // GaldrSession.
        String command = "session_get_with_users";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = userTokens;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        //noinspection unchecked
        deferred.addBlocks(payload -> {

                Object[] objects = ((Payload<Object[]>)payload).getValue();

                GaldrSession[] result = new GaldrSession[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    result[i] = Deserializer.deserializeSession((Map<String, Object>)objects[i]);
                }

                return result;

                }, getDefaultErrback("Error getting sessions with users"));

        return deferred;
    }

    @Override
    public Deferred sessionLeave(String sessionToken){
        // Sends only the session token and yields the raw reply value.
        String command = "session_leave";
        Object[] params = new Object[1];
        params[0] = sessionToken;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        //noinspection unchecked
        deferred.addBlocks((Payload payload) -> {

                Timber.d("successfully left session");
                return payload.getValue();

            }, getDefaultErrback("Error leaving session"));

        return deferred;
    }


    @Override
    public Deferred sessionReplyToMessage(String token, String messageToken, String text) {
        // Yields the String reply unchanged.
        String command = "session_reply_to_message";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = messageToken;
        params[2] = text;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(new Callback<Payload<String>>() {
            @Override
            public String cb(Payload<String> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error replying to message"));

        return deferred;
    }

    @Override
    public Deferred sessionSearchMessages(String token, String pattern, Integer start, Integer count) {
        String command = "session_search_messages";
        // start and count are passed inline. The map reply becomes a paginated session-message
        // result rather than the pagination type used for contacts.
        Deferred deferred = doRemoteMethod(new CommandRequest(command, new Object[]{token, pattern, start, count}));
        deferred.addBlocks(new Callback<Payload<Map<String, Object>>>() {
            @Override
            public Object cb(Payload<Map<String, Object>> payload) throws Exception {
                return Deserializer.deserializePaginatedSessionMessageResult(payload.getValue());
            }
        }, getDefaultErrback("Error searching messages"));

        return deferred;
    }

    @Override
    public Deferred sessionSendGroupInvite(String authToken, String sessionToken, int userGroupId, int timeoutSeconds){
        // timeoutSeconds goes as the fourth parameter. The raw reply value is returned.
        String command = "session_send_group_invite";
        Object[] params = new Object[4];
        params[0] = authToken;
        params[1] = sessionToken;
        params[2] = userGroupId;
        params[3] = timeoutSeconds;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        //noinspection unchecked
        deferred.addBlocks((Payload payload) -> {

                    Timber.d("invited a group to a session");
                    return payload.getValue();

                }, getDefaultErrback("Error inviting a group to a session"));

        return deferred;
    }

    @Override
    public Deferred sessionSendMessage(String token, String text){
        // The reply is the stored message, parsed into a SessionMessage.
        String command = "session_send_message";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = text;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        deferred.addBlocks(payload -> Deserializer.deserializeSessionMessage(((Payload<Map<String, Object>>)payload).getValue()),
                getDefaultErrback("Error sending session message"));

        return deferred;
    }

    @Override
    public Deferred sessionSendThirdPartyInvite(String authToken, String sessionToken, String message,
                                                String guestNumber, String guestEmail, String guestSalutation){
        String command = "session_send_third_party_invite";
        Object[] params = new Object[6];
        params[0] = authToken;
        params[1] = sessionToken;
        params[2] = message;
        params[3] = guestNumber;
        params[4] = guestEmail;
        params[5] = guestSalutation;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        deferred.addBlocks(payload -> {
                // The reply array is read by position: index 0 as a boolean through its text form,
                // and indexes 2 and 3 as Integers. Boolean.valueOf is true only for "true" in any
                // letter case, so a reply of 1 becomes false. A reply shorter than four elements
                // throws inside the callback; the guest number and email are copied from the
                // arguments into the result.
                Object[] result = ((Payload<Object[]>)payload).getValue();
                return new OneTimeUseLinkInviteResult(Boolean.valueOf(result[0].toString()),
                        (Integer) result[2],
                        (Integer) result[3],
                        guestNumber,
                        guestEmail);

            }, getDefaultErrback("Error sending one time use link"));

        return deferred;
    }

    @Override
    public Deferred sessionSendVideoRequest(String token) {
        String command = "session_send_video_request";
        // Only the token carries a value; the other four positions hold empty strings. The reply
        // map is parsed as request info.
        Object[] params = new Object[5];
        params[0] = token;
        params[1] = "";
        params[2] = "";
        params[3] = "";
        params[4] = "";

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(payload -> {

                Timber.d("requested video");
                return Deserializer.deserializeRequestInfo(((Payload<Map<String, Object>>)payload).getValue());

            }, getDefaultErrback("Error sending video request"));

        return deferred;
    }

    @Override
    public Deferred sessionSetMessageFlag(String token, String messageId, Boolean flag){
        // Yields the server's Boolean reply unchanged.
        String command = "session_set_message_flag";
        Object[] params = new Object[3];
        params[0] = token;
        params[1] = messageId;
        params[2] = flag;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        deferred.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Boolean cb(Payload<Boolean> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error setting message flag"));

        return deferred;
    }

    @Override
    public Deferred sessionUploadResource(String authToken, String fileName, InputStream uploadStream){

        String command = "session_upload_resource";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = fileName;
        // The caller's stream is placed into the request directly; this method neither reads nor
        // closes it.
        InputStream[] streams = {uploadStream};

        CommandRequest commandRequest = new CommandRequest(command, params, streams);
        Deferred deferred = doRemoteMethod(commandRequest);
        deferred.addBlocks(new Callback<Payload<String>>() {
            @Override
            public String cb(Payload<String> payload) throws Exception {
                    // Any exception from getValue is caught, logged and turned into null, so a bad
                    // reply reaches callers as a null result rather than through the errback.
                    try {
                        return payload.getValue();
                    } catch (Exception e) {
                        Timber.e(e);
                        return null;
                    }
                }
        }, getDefaultErrback("Error uploading session resource"));

        return deferred;
    }

    @Override
    public Deferred sessionVideoInviteWithContact(String token, String tagetSessionId, String subject, int inviteTimeout) {
        String command = "session_video_invite_with_contact";
        Object[] params = new Object[4];
        params[0] = token;
        params[1] = tagetSessionId;
        params[2] = subject;
        params[3] = inviteTimeout;

        // The Boolean reply is logged and then returned.
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(payload -> {
                Timber.d("session_video_invite_with_contact response: " + ((Payload<Boolean>)payload).getValue());
                return ((Payload<Boolean>)payload).getValue();
            }, getDefaultErrback("Error sending session video invite"));

        return deferred;
    }

    //===========================================
    // Util Calls
    //===========================================

    @Override
    public void setDelegate(GaldrClientDelegate delegate) {
        // Replaces any earlier delegate. Events handled afterwards go to the new one.
        this.mGaldrClientDelegate = delegate;
    }

    /**
     * Overwrites the inherited mFnCommand field; setRemoteCommand does the same for
     * mRemoteCommand.
     */
    public void setFnCommand(FnCommand fnCommand) {
        this.mFnCommand = fnCommand;
    }

    public void setRemoteCommand(RemoteCommand remoteCommand) {
        this.mRemoteCommand = remoteCommand;
    }

    @Override
    public Deferred setWorkboxLastReadMessage(String token, int msgId) {
        // Goes through the array helper, so the reply is expected to be an Object[] rather than a
        // map.
        String command = "workbox_set_last_read_message";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = msgId;

        return doWorkboxListRequest(new CommandRequest(command, params), "Error setting workbox last read message");

    }

    @Override
    public Deferred setWorkboxTitle(String token, String newTitle) {
        // Sends the new title after the token; the reply map comes back unparsed.
        String command = "workbox_set_title";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = newTitle;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error setting workbox title");
    }

    @Override
    public Deferred updateProcedureState(UpdateProcedureStateRequest details) {
        // Reads five values from the request object into fixed positions, unlike the nine-value
        // layout of addProcedureToWorkbox.
        String command = "workbox_update_procedure";
        Object[] params = new Object[5];
        params[0] = details.getWorkboxToken();
        params[1] = details.getTaskUuid();
        params[2] = details.getId();
        params[3] = details.getState();
        params[4] = details.getActionTime();

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error updating procedure state");
    }

    @Override
    public Deferred updateWorkboxCustomFields(String token, List<Map<String, Object>> fields) {
        // The list of field maps is sent whole as a single parameter.
        String command = "workbox_update_custom_fields";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = fields;

        return doCommonWorkboxRequest(new CommandRequest(command, params), "Error updating workbox custom fields");
    }

    @Override
    public Deferred userAuthenticate(String emailAddress, String localeCode, String password) {
        // The order is email, locale, password. The raw payload value is returned without parsing.
        String command = "user_authenticate";
        Object[] params = new Object[3];
        params[0] = emailAddress;
        params[1] = localeCode;
        params[2] = password;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks((Payload payload) ->
                payload.getValue(), getDefaultErrback("Error authenticating")
        );

        return deferred;
    }

    @Override
    public Deferred userCancelUnavailable(String authToken){
        // Yields the raw reply value.
        String command = "user_cancel_unavailable";
        Object[] params = new Object[1];
        params[0] = authToken;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks((Payload payload) -> payload.getValue(), getDefaultErrback("Error cancelling unavailable"));

        return deferred;
    }

    @Override
    public Deferred userExchangeToken(String authToken, String secondaryAuthToken){
        // Sends both tokens, the current one first, and yields the raw reply value.
        String command = "user_exchange_token";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = secondaryAuthToken;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params), 300);

        deferred.addBlocks((Payload payload) -> payload.getValue(), getDefaultErrback("Error exchange token"));

        return deferred;
    }

    @Override
    public Deferred userGetBranding(int brandingId){
        // Sends no auth token, only the branding id. The reply map is parsed into branding.
        String command = "user_get_branding";
        Object[] params = new Object[1];
        params[0] = brandingId;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest, 300);
        deferred.addBlocks(payload -> {

                Timber.v("got branding");
                return Deserializer.deserializeBranding(((Payload<Map<String, Object>>)payload).getValue());

                }, getDefaultErrback("Error getting branding"));

        return deferred;
    }

    @Override
    public Deferred userGetContact(String authToken, int id){
        // The contact map is parsed into a BriefContact, the same model used for pushed contact
        // events.
        String command = "user_get_contact";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = id;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params), 300);

        //noinspection unchecked
        deferred.addBlocks(payload -> {

                Timber.v("got contact");
                return Deserializer.deserializeBriefContact(((Payload<Map<String, Object>>)payload).getValue());

                }, getDefaultErrback("Error getting contact"));


        return deferred;
    }

    @Override
    public Deferred userGetContacts(String sessionToken, String query, int pageNumber, int count){
        // Sent as user_search_contacts. query is passed through even when null, unlike
        // userSearchAllContacts, which replaces null with an empty string.
        String command = "user_search_contacts";
        Object[] params = new Object[4];
        params[0] = sessionToken;
        params[1] = query;
        params[2] = pageNumber;
        params[3] = count;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params), 300);
        //noinspection unchecked
        deferred.addBlocks(payload -> {

                Timber.v("got all contacts");

                Payload<Map<String, Object>> payloadMap = (Payload<Map<String, Object>>) payload;
                return Deserializer.deserializePaginatedCallableResult(payloadMap.getValue(), false);

                }, getDefaultErrback("Error getting contacts"));


        return deferred;
    }

    @Override
    public Deferred userGetEnterprises(String token){

        String command = "user_get_enterprises";
        Object[] params = new Object[1];
        params[0] = token;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params), 300);

        deferred.addBlocks(payload -> {

                Object[] enterpriseDetails = ((Payload<Object[]>)payload).getValue();

                // With at least one enterprise, only the first entry's "token" is used. The
                // callback starts enterpriseGetInfo and returns that Deferred, so the final result
                // is that enterprise's parsed details rather than the list. With none, the result
                // is false.
                if (enterpriseDetails.length > 0){

                    String tokenOfFirstEnterprise = (String)((Map)enterpriseDetails[0]).get("token");
                    Deferred enterpriseDeferred =  enterpriseGetInfo(token, tokenOfFirstEnterprise);
                    enterpriseDeferred.addCallback(new Callback<Enterprise>() {
                        @Override
                        public Object cb(Enterprise enterprise) throws Exception {
                            return enterprise;
                        }
                    });

                    return enterpriseDeferred;

                } else {
                    return false;
                }

                }, getDefaultErrback("Error getting enterprises"));

        return deferred;
    }

    @Override
    public Deferred userGetInfo(String authToken){
        String command = "user_get_info";
        Object[] params = new Object[1];
        params[0] = authToken;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        // The reply map is parsed into an Account, the same model used by the user-changed event
        // handler.
        deferred.addBlocks(payload ->
                Deserializer.deserializeAccount(((Payload<Map<String, Object>>)payload).getValue()),
                getDefaultErrback("Error getting user info")
        );

        return deferred;
    }

    @Override
    public Deferred userGetLanguages(String authToken){
        String command = "user_get_languages";
        Object[] params = new Object[1];
        params[0] = authToken;

        CommandRequest commandRequest = new CommandRequest(command, params);
        Deferred deferred = doRemoteMethod(commandRequest);
        // Yields the raw language data without parsing.
        deferred.addBlocks((Payload payload) -> payload.getValue(),
                getDefaultErrback("Error getting user languages")
        );

        return deferred;
    }

    @Override
    public Deferred userGetOnCallGroups(String sessionToken, String query, int page, int pageSize){

        String command = "user_search_on_call_groups";
        Object[] params = new Object[4];

        params[0] = sessionToken;
        params[1] = query;
        params[2] = page;
        params[3] = pageSize;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params), 300);

        // Passes true as the second argument to the paginated deserializer, as the on-call
        // favorites search does, while the contact searches pass false.
        deferred.addBlocks(payload ->
                Deserializer.deserializePaginatedCallableResult(((Payload<Map<String, Object>>)payload).getValue(), true),
                getDefaultErrback("Error getting on-call groups")
        );


        return deferred;
    }

    @Override
    public Deferred userGetPermissions(String authToken){
        String command = "user_get_permissions";
        Object[] params = new Object[1];
        params[0] = authToken;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params), 300);
        // Yields the raw permissions value without parsing.
        deferred.addBlocks((Payload payload) ->
                payload.getValue(),
                getDefaultErrback("Error getting permissions")
        );

        return deferred;
    }

    @Override
    public Deferred userGetPersonalRoomUrl(String authToken){
        String command = "user_get_personal_room_url";
        Object[] params = new Object[1];
        params[0] = authToken;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        // Yields the raw reply value.
        deferred.addBlocks((Payload payload) -> payload.getValue(),
                getDefaultErrback("Error getting user personal room url")
        );

        return deferred;
    }

    @Override
    public Deferred userGetWorkspaces(String authToken){
        String command = "user_get_workspaces";
        Object[] params = new Object[1];
        params[0] = authToken;


        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        //noinspection unchecked
        deferred.addBlocks(payload -> {

                Object[] objects = ((Payload<Object[]>)payload).getValue();

                Workspace[] result = new Workspace[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    result[i] = Deserializer.deserializeWorkspace((Map<String, Object>)objects[i]);
                }
                // Arrays.asList wraps the array, so the sort reorders it in place and the returned
                // list is fixed-size: add or remove on it throws UnsupportedOperationException.
                // The sort uses Workspace's natural ordering, so a Workspace that is not
                // Comparable makes it throw ClassCastException.
                List workspaces = Arrays.asList(result);
                Collections.sort(workspaces);
                return workspaces;

                }, getDefaultErrback("Error getting user workspaces"));

        return deferred;
    }

    @Override
    public Deferred userPasswordPolicy(){
        String command = "user_password_policy";
        // Takes no parameters at all, while enterprisePasswordPolicy sends an auth token. Both use
        // the same deserializer.
        Object[] params = {};

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(payload ->
                Deserializer.deserializePasswordPolicy(((Payload<Map<String, Object>>) payload).getValue()),
                getDefaultErrback("Error getting personal user password policy")
        );

        return deferred;
    }

    @Override
    public Deferred userRefreshToken(String authToken, String newToken){
        String command = "user_refresh_token";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = newToken;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params), 300);
        // The errback logs every failure. An expired-token error is replaced by a new
        // BallyhooException carrying the INVALID_TOKEN code, so callers see one code for that
        // case; any other error is returned unchanged.
        deferred.addBlocks(payload -> ((Payload) payload).getValue(),
                (errback) -> {
                    Timber.e((Throwable) errback, "ANDR-2530 error refreshing user token");

                    if (BallyhooExceptionDB.isAuthTokenExpiredException((Throwable) errback)) {
                        return new BallyhooException(BallyhooExceptionDB.INVALID_TOKEN.getCode());
                    }else {
                        return errback;
                    }
                }
        );

        return deferred;
    }

    @Override
    public Deferred userResendConfirmation(String userEmail){
        // Sent with only the email and no auth token. Success yields true.
        String command = "user_resend_confirmation";
        Object[] params = new Object[1];
        params[0] = userEmail;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error resending confirmation"));

        return deferred;
    }

    @Override
    public Deferred userResetPassword(String email){
        // Sent with only the email and no auth token, like userResendConfirmation.
        String command = "user_reset_password";
        Object[] params = new Object[1];
        params[0] = email;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error resetting password"));

        return deferred;
    }

    @Override
    public Deferred userSearchAllContacts(String sessionToken, String query, int pageNumber, int count){
        String command = "user_search_all_contacts";

        // A null query is replaced by an empty string before sending; the other contact searches
        // pass query as given.
        query = query == null ? "" : query;
        Object[] params = new Object[4];
        params[0] = sessionToken;
        params[1] = query;
        params[2] = pageNumber;
        params[3] = count;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params), 300);
        deferred.addBlocks(payload -> {

                    Timber.v("got all contacts");

                    Payload<Map<String, Object>> payloadMap = (Payload<Map<String, Object>>) payload;
                    return Deserializer.deserializePaginatedCallableResult(payloadMap.getValue(), false);

                }, getDefaultErrback("Error getting contacts"));

        return deferred;
    }

    @Override
    public Deferred userSearchFavorites(String sessionToken, String query, int pageNumber, int count){
        String command = "user_search_favorites";
        Object[] params = new Object[4];
        params[0] = sessionToken;
        // query is sent as given, including null. The reply is parsed as a paginated result with
        // false.
        params[1] = query;
        params[2] = pageNumber;
        params[3] = count;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params), 300);
        deferred.addBlocks(payload -> {

                Timber.v("got all favorite contacts");

                Payload<Map<String, Object>> payloadMap = (Payload<Map<String, Object>>) payload;
                return Deserializer.deserializePaginatedCallableResult(payloadMap.getValue(), false);

                }, getDefaultErrback("Error getting favorite contacts"));

        return deferred;
    }

    @Override
    public Deferred userSearchOnCallGroupFavorites(String sessionToken, String query, int pageNumber, int count){
        String command = "user_search_on_call_group_favorites";
        Object[] params = new Object[4];
        params[0] = sessionToken;
        // Parsed with true, like userGetOnCallGroups.
        params[1] = query;
        params[2] = pageNumber;
        params[3] = count;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params), 300);
        deferred.addBlocks(payload -> {

                Timber.v("got all favorite on call groups");

                Payload<Map<String, Object>> payloadMap = (Payload<Map<String, Object>>) payload;
                return Deserializer.deserializePaginatedCallableResult(payloadMap.getValue(), true);

                }, getDefaultErrback("Error getting favorite on call groups"));

        return deferred;
    }

    @Override
    public Deferred userSetAvatar(String authToken, byte[] avatarByteArray){
        String command = "user_set_avatar";
        // The image bytes are sent as a stream, with only the auth token as a parameter. A null
        // array throws before the request is built, and the reply map is parsed by
        // deserializeAvatar.
        Object[] params = new Object[1];
        params[0] = authToken;
        InputStream[] streams = new InputStream[1];
        streams[0] = new ByteArrayInputStream(avatarByteArray);

        CommandRequest commandRequest = new CommandRequest(command, params, streams);
        Deferred deferred = doRemoteMethod(commandRequest, 300);
        deferred.addBlocks(payload ->
                Deserializer.deserializeAvatar(((Payload<Map<String, Object>>)payload).getValue()),
                getDefaultErrback("Error setting avatar")
        );

        return deferred;
    }

    @Override
    public Deferred userSetEmail(String authToken, String email){
        // Each single-value user setter here sends the auth token plus one value and yields true
        // on success through DEFAULT_RESPONSE.
        String command = "user_set_email";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = email;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting email"));

        return deferred;
    }

    @Override
    public Deferred userSetLanguage(String authToken, String languageCode){
        String command = "user_set_language";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = languageCode;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting language"));

        return deferred;
    }

    @Override
    public Deferred userSetLocation(String authToken, String locationCode){
        String command = "user_set_location";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = locationCode;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting location"));

        return deferred;
    }

    @Override
    public Deferred userSetName(String authToken, String fullName){
        String command = "user_set_name";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = fullName;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting name"));

        return deferred;
    }

    @Override
    public Deferred userSetOnCall(String authToken, boolean onCall){
        String command = "user_set_on_call";
        Object[] params = new Object[2];
        // The boolean is boxed into the second position; success yields true.
        params[0] = authToken;
        params[1] = onCall;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting on-call"));

        return deferred;
    }

    @Override
    public Deferred userSetPassword(String authToken, String oldPassword, String newPassword){
        String command = "user_set_password";
        // The old and new passwords are sent in that order after the token.
        Object[] params = new Object[3];
        params[0] = authToken;
        params[1] = oldPassword;
        params[2] = newPassword;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting password"));

        return deferred;
    }

    @Override
    public Deferred userSetPhone(String authToken, String phoneNumber){
        String command = "user_set_phone";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = phoneNumber;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting phone number"));

        return deferred;
    }

    @Override
    public Deferred userSetStatus(String authToken, String statusCode){
        String command = "user_set_status";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = statusCode;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting status"));

        return deferred;
    }

    @Override
    public Deferred userSetTitle(String authToken, String titleCode){
        String command = "user_set_title";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = titleCode;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting title"));

        return deferred;
    }

    @Override
    public Deferred userSetUnavailable(String authToken, Integer unavailableUntil, String unavailableReason){
        String command = "user_set_unavailable";
        // unavailableUntil is an Integer, may be null, and is sent as such, followed by the
        // reason.
        Object[] params = new Object[3];
        params[0] = authToken;
        params[1] = unavailableUntil;
        params[2] = unavailableReason;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting unavailable"));;

        return deferred;
    }

    @Override
    public Deferred userSetUsername(String authToken, String username){
        String command = "user_set_username";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = username;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting username"));

        return deferred;
    }

    @Override
    public Deferred workboxStartCall(String token, int workboxId) {
        // Parsed with the same deserializer as sessionGetHelp, so both methods produce the same
        // response type.
        String command = "workbox_start_call";
        Object[] params = new Object[2];
        params[0] = token;
        params[1] = workboxId;
        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));

        //noinspection unchecked
        deferred.addBlocks(payload -> {

                Timber.d("Requested workbox session");
                return Deserializer.deserializeGetHelpResponse407(((Payload<Map<String, Object>>)payload).getValue());

            }, getDefaultErrback("Error starting workbox session"));

        return deferred;
    }

    @Override
    public Deferred workspaceSwitch(String authToken, int workspaceId){
        // The workspace id is boxed into the second position. The raw reply value is returned.
        String command = "workspace_switch";
        Object[] params = new Object[2];
        params[0] = authToken;
        params[1] = workspaceId;

        Deferred deferred = doRemoteMethod(new CommandRequest(command, params));
        deferred.addBlocks((Payload payload) -> payload.getValue(),
                getDefaultErrback("Error switching workspace")
        );

        return deferred;
    }
}
