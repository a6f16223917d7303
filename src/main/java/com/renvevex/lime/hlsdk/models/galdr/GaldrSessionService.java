/*
 * Wraps the HLGaldrClient's session API calls and handles server-pushed session events. Most
 * request methods build an AuthenticatedCallable around a raw call from client.getClient(), bound
 * to the current user, then invoke call() and return its Deferred. Some first attach a callback
 * and errback that log, reshape the result or post EventBus events. The onClient* handlers first
 * check the authentication manager, then update the current user's recent sessions map, the
 * sessionEvents repository or the client state. Wherever this class changes the recent sessions
 * map, client.invalidateRecentActiveSessions() follows.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GetHelpResponse407;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.SessionChat;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.events.VideoInviteResultEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestAcceptedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.GaldrRequestArray;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfoBuilder;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * HLGaldrClient methods relating to sessions.
 */
@SuppressWarnings("WeakerAccess")
public class GaldrSessionService
{

    /**
     * Supplies the raw API via getClient(), the current user with its auth token and recent
     * sessions map, the client state, and the authentication manager checked by the event
     * handlers.
     */
    public final HLGaldrClient client;
    /**
     * Built during field initialization, which runs before the constructor body, so client is
     * still null when GaldrSessionRepository's constructor receives this.
     */
    public final GaldrSessionRepository sessionEvents = new GaldrSessionRepository(this);

    public GaldrSessionService(final HLGaldrClient client)
    {
        this.client = client;
    }

    /**
     * Asks the server to accept an incoming video request and changes nothing locally. Client
     * state for an acceptance is updated in onClientSessionVideoRequestAccepted.
     */
    public Deferred acceptVideoRequest(final String galdrSessionId,
                                       final String videoRequestId)
    {
        return new AuthenticatedCallable<>(
            client,
            () ->
            {
                Timber.d("jedi_acceptSessionVideoRequest");
                return client.getClient().sessionAcceptVideoRequest(galdrSessionId, videoRequestId);
            },
            client.getCurrentUser(),
            false
        ).call();
    }

    /**
     * Push handler for a changed recent session. It merges the users, video flag and update time
     * into the cached copy keyed by session id. It returns false, touching nothing, only when the
     * disclaimer check has not been passed.
     */
    public boolean onRecentSessionUpdated(final Serializable resUserId,
                                          final GaldrSession session)
    {
        // abort if we've been revoked
        if (!client.getAuthenticationManager().isPassedDisclaimerCheck())
        {
            return false;
        }

        // The cached instance is updated in place rather than replaced, so every holder of that
        // object sees the new values. A session not yet in the map is not added here.
        final GaldrSession cachedSession =
            client.getCurrentUser().getRecentGaldrSessions().get(session.getId());
        if (cachedSession != null)
        {
            cachedSession.setUsers(session.getUsers());
            cachedSession.setVideoActive(session.isVideoActive());
            cachedSession.setUpdatedAt(session.getUpdatedAt());
        }

        // Runs even when no cached session matched.
        client.invalidateRecentActiveSessions();

        return true;
    }

    /**
     * Deletes a chat by id using the current user's auth token. No local cache is touched.
     */
    public Deferred deleteChat(final String chatId)
    {
        return new AuthenticatedCallable<>(
            client,
            () -> client.getClient().sessionDeleteChat(
                client.getCurrentUser().getAuthToken(),
                chatId
            ),
            client.getCurrentUser(),
            true
        ).call();
    }

    public Deferred getGssSessionAuth(final String sessionId)
    {
        return new AuthenticatedCallable<>(
            client,
            () ->
            {
                Timber.d("getGssSessionAuth");
                return client.getClient().sessionGetGssSessionAuth(sessionId);
            },
            client.getCurrentUser(),
            false
        ).call();
    }

    /**
     * Fetches one session, and the returned Deferred carries the GaldrSession. A session id not
     * yet in the recent map also triggers a full recent sessions refresh.
     */
    public Deferred getSessionById(final String sessionId)
    {
        final Deferred deferred = new AuthenticatedCallable<>(
            client,
            () ->
            {
                Timber.d("getSessionById");
                return client.getClient().sessionGetById(
                    client.getCurrentUser().getAuthToken(),
                    sessionId
                );
            },
            client.getCurrentUser(),
            false
        ).call();
        deferred.addCallback(new Callback<GaldrSession>()
        {
            @Override
            public GaldrSession cb(GaldrSession result)
                throws Exception
            {
                // refresh the recent sessions if this one isn't known yet
                if (!client.getRecentGaldrSessions().containsKey(result.getId()))
                {
                    // updateRecentSessions is started but not waited on. The result is passed on
                    // at once while that refresh may still be in flight.
                    updateRecentSessions();
                }
                return result;
            }
        });

        return deferred;
    }

    /**
     * Asks the server to leave a session. If the active call entry belongs to that session, it
     * also clears that entry.
     */
    public Deferred leaveSession(final String sessionId)
    {
        return new AuthenticatedCallable<>(client, () ->
        {
            final Deferred request;
            Timber.d("leaveSession");
            request = client.getClient().sessionLeave(sessionId);
            // The entry is cleared right after the request is issued, not on its success.
            // TextUtils.equals treats two nulls as equal and a single null as unequal.
            if (client.getActiveGaldrCallEntryInfo() != null
                && TextUtils.equals(client.getActiveGaldrCallEntryInfo().getSessionToken(), sessionId))
            {
                client.setActiveGaldrCallEntryInfo(null);
            }
            return request;
        }, client.getCurrentUser(), false).call();
    }

    public Deferred sendVideoRequest(final String sessionId)
    {
        return new AuthenticatedCallable<>(client, () ->
        {
            Timber.d("sendSessionVideoRequest");
            return client.getClient().sessionSendVideoRequest(sessionId);
        }, client.getCurrentUser(), false).call();
    }

    /**
     * Asks the server, with the user's auth token, for the personal room of contactId. The
     * server's result is returned untouched.
     */
    public Deferred getPersonalRoom(final String contactId)
    {
        return new AuthenticatedCallable<>(client, () ->
        {
            Timber.d("createSessionForHelpSpace with URL %s", contactId);
            return client.getClient().sessionGetPersonalRoomFor(
                client.getCurrentUser().getAuthToken(), contactId
            );
        }, client.getCurrentUser(), false).call();
    }

    /**
     * Loads the recent message history for a session. The Deferred's value becomes a
     * List<SessionMessage> instead of the raw array.
     */
    public Deferred getRecentMessageHistory(final String sessionId,
                                            final String anchor)
    {
        return new AuthenticatedCallable<>(
            client,
            () ->
            {
                final Deferred deferred =
                    client.getClient().sessionGetMessageRecentHistory(sessionId);

                // convert the received array to a List
                deferred.addCallback(new Callback<SessionMessage[]>()
                {
                    @Override
                    public List<SessionMessage> cb(SessionMessage[] arg)
                        throws Exception
                    {
                        // Arrays.asList gives a fixed-size view backed by the array. Copying it
                        // into an ArrayList lets callers add or remove messages.
                        return new ArrayList<SessionMessage>(Arrays.asList(arg));
                    }
                });

                return deferred;
            }, client.getCurrentUser(), true
        ).call();

    }

    /**
     * Sends a message. Once the server returns the created SessionMessage, CacheMessageCallback
     * records it in sessionEvents before any callbacks the caller adds later.
     */
    public Deferred sendMessage(final String sessionId,
                                final String messageBody)
    {
        return new AuthenticatedCallable<>(client, () ->
        {
            final Deferred deferred = client.getClient().sessionSendMessage(sessionId, messageBody);
            deferred.addCallback(new CacheMessageCallback(this));
            return deferred;
        }, client.getCurrentUser(), true).call();
    }

    /**
     * Linear scan that returns true at the first message whose id contains messageId as a
     * substring, so "12" matches both "12" and "112". An empty list gives false.
     */
    public final boolean containsMessage(final String messageId,
                                         final List<SessionMessage> list)
    {
        for (SessionMessage sm : list)
        {
            if (sm.getId().contains(messageId))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds userId to a session and returns the server's response unchanged.
     */
    public Deferred addSessionUser(final String sessionId,
                                   final String userId)
    {
        return new AuthenticatedCallable<>(client, () ->
        {
            Timber.d("sessionAddUser");
            return client.getClient().sessionAddUser(sessionId, userId);
        }, client.getCurrentUser(), false).call();
    }

    /**
     * Cancels several video requests of one session one after another on a single Deferred chain.
     */
    public Deferred cancelVideoRequestsFrom(final String sessionId,
                                            final String[] requestIds)
    {
        return new AuthenticatedCallable<>(client, () ->
        {
            Timber.d("cancelVideoSessionRequest");

            // runBlock with a block returning true provides the starting Deferred that the cancel
            // callbacks attach to. With an empty requestIds array, nothing else is added to the
            // chain.
            final Deferred deferred = client.runBlock(() -> true);
            for (String requestId : requestIds)
            {
                // One CancelVideoRequestCallback is added per id, in array order. Each ignores the
                // previous value, so the chain ends with the last cancel call's return.
                deferred.addCallback(new CancelVideoRequestCallback(this, sessionId, requestId));
            }

            return deferred;
        }, client.getCurrentUser(), false).call();
    }

    public Deferred getUnreadMessageCount()
    {
        return new AuthenticatedCallable<>(
            client,
            () ->
                client.getClient().sessionGetUnreadMessageCount(
                    client.getCurrentUser().getAuthToken(),
                    100
                ),
            client.getCurrentUser(),
            true
        ).call();
    }

    public Deferred getResource(final String sessionId,
                                final String resourceId)
    {
        return new AuthenticatedCallable<>(
            client,
            () -> client.getClient().sessionGetResource(sessionId, resourceId),
            client.getCurrentUser(),
            true).call();
    }

    /**
     * Reloads the recent sessions from the server and replaces the current user's whole recent
     * sessions map with them. The success block returns true, and the errback returns false
     * instead of rethrowing.
     */
    public Deferred updateRecentSessions()
    {
        final Deferred d = new AuthenticatedCallable<>(
            client,
            () ->
            {
                Timber.d("updateRecentSessions");
                return client.getClient().sessionGetRecent(
                    client.getCurrentUser().getAuthToken()
                );
            }, client.getCurrentUser(), true
        ).call();

        d.addBlocks(
            arg ->
            {
                // may throw ClassCastException
                final GaldrSession[] array = (GaldrSession[]) arg;
                final HashMap<String, GaldrSession> galdrSessionsFromServer = new HashMap<>();
                // Keyed by session id, so if the server sent the same id twice the later entry
                // wins. Example: ids [a, b, a] leave two entries, holding the second a.
                for (GaldrSession s : array)
                {
                    galdrSessionsFromServer.put(s.getId(), s);
                }

                // This replaces the map instead of merging into it. A session missing from this
                // response drops out, including one added earlier by onClientSessionCreated.
                client.getCurrentUser().setRecentGaldrSessions(galdrSessionsFromServer);
                client.invalidateRecentActiveSessions();

                return true;
            },
            e ->
            {
                return false;
            }
        );

        return d;
    }

    /**
     * Fetches recent chats with the user's auth token. The callback passes the SessionChat array
     * through unchanged, and the errback returns false instead of rethrowing.
     */
    public Deferred getRecentChats()
    {
        final Deferred d = new AuthenticatedCallable<>(
            client,
            () -> client.getClient().sessionGetRecentChats(
                client.getCurrentUser().getAuthToken(),
                100
            ),
            client.getCurrentUser(),
            true
        ).call();

        d.addBlocks(
            new Callback<SessionChat[]>()
            {
                @Override
                public Object cb(SessionChat[] sessionChats)
                    throws Exception
                {
                    return sessionChats;
                }
            },
            e ->
            {
                return false;
            }
        );

        return d;
    }

    /**
     * Push handler for an unread count change. It is guarded by isAuthenticated rather than the
     * disclaimer check. It stores the count in sessionEvents under the user id string and the
     * session id.
     */
    public boolean onClientSessionUpdated(final Serializable resUserId,
                                          final String sessionId,
                                          final int unreadCount)
    {
        // abort if we've been revoked
        if (!client.getAuthenticationManager().isAuthenticated())
        {
            return false;
        }

        // resUserId must be non-null, because its toString() is taken.
        sessionEvents.setUnreadCountForSession(resUserId.toString(), sessionId, unreadCount);

        return true;
    }

    public Deferred getMessage(final String sessionId,
                               final String messageId)
    {
        return new AuthenticatedCallable<>(client, () -> client.getClient().sessionGetMessage(
            sessionId, messageId), client.getCurrentUser(), true).call();
    }

    /**
     * Calls sessionEvents.onChatDeleted with the second argument and member's string form, but
     * only when the current user's id equals the first argument. That equals compares the id
     * object with sessionId as given, without converting either to a string, and the method always
     * returns true.
     */
    public boolean onClientSessionMemberAdded(final Serializable sessionId,
                                              final String ignored,
                                              final Serializable member)
    {
        if (client.getCurrentUser().getId().equals(sessionId))
        {
            sessionEvents.onChatDeleted(ignored, member.toString());
        }

        return true;
    }

    /**
     * Push handler for a newly created session. It stores the session in the recent sessions map
     * under its id, replacing any entry with that id, then invalidates the recent active sessions.
     */
    public boolean onClientSessionCreated(final Serializable resultUserId,
                                          final GaldrSession session)
    {
        Timber.d(">>>>>>> clientSessionCreated: %s", session.getId());

        // abort if we've been revoked
        if (!client.getAuthenticationManager().isPassedDisclaimerCheck())
        {
            return false;
        }

        client.getCurrentUser().getRecentGaldrSessions().put(session.getId(), session);

        client.invalidateRecentActiveSessions();

        return true;
    }

    public Deferred replyToMessage(final String sessionId,
                                   final String messageId,
                                   final String response)
    {
        return new AuthenticatedCallable<>(client, () ->
        {
            return client.getClient().sessionReplyToMessage(sessionId, messageId, response);
        }, client.getCurrentUser(), true).call();
    }

    /**
     * Push handler for a message flag change. It only acts when the flag belongs to the current
     * user, comparing the two ids by their string form.
     */
    public boolean onClientSessionMessageFlagUpdated(final String sessionId,
                                                     final Serializable userId,
                                                     final String messageId,
                                                     final Serializable isHeard)
    {
        Timber.d("clientSessionMessageFlagUpdated");

        if (userId.toString().equals(client.getCurrentUser().getId().toString()))
        {
            // isHeard must hold a Boolean at runtime, otherwise this cast throws
            // ClassCastException.
            sessionEvents.clearUnreadIfLatest(sessionId, messageId, (Boolean) isHeard);
        }

        return true;
    }

    /**
     * Server-side message search for the current user. The query, numPerPage and offset are
     * forwarded as given.
     */
    public Deferred searchMessages(final String query,
                                   final int numPerPage,
                                   final int offset)
    {
        return new AuthenticatedCallable<>(
            client,
            () -> client.getClient().sessionSearchMessages(
                client.getCurrentUser().getAuthToken(),
                query,
                numPerPage,
                offset
            ),
            client.getCurrentUser(),
            true
        ).call();
    }

    /**
     * Sends the group invite for a session with paging arguments. On success the server's map
     * passes through; on failure the error is logged and rethrown rather than turned into a value.
     */
    public Deferred sendGroupInvite(final String sessionId,
                                    final int offset,
                                    final int limit)
    {
        final Deferred d = new AuthenticatedCallable<>(
            client,
            () -> client.getClient().sessionSendGroupInvite(
                client.getCurrentUser().getAuthToken(),
                sessionId,
                offset,
                limit
            ),
            client.getCurrentUser(),
            false
        ).call();

        d.addBlocks(
            new Callback<Map<String, Object>>()
            {
                @Override
                public Object cb(Map<String, Object> arg)
                    throws Exception
                {
                    return arg;
                }
            },
            new Errback()
            {
                @Override
                public Object eb(Throwable e)
                    throws Exception
                {
                    Timber.e(e, "fwd - error sending session_send_group_invite");
                    throw (Exception) e;
                }
            }
        );

        return d;
    }

    /**
     * Push handler for a new message. It forwards the message to sessionEvents only when it was
     * delivered for the current user.
     */
    public boolean onClientSessionMessageCreated(final Serializable uid, final SessionMessage msg)
    {
        // abort if we've been revoked
        if (!this.client.getAuthenticationManager().isPassedDisclaimerCheck())
        {
            return false;
        }

        // Comparing via toString lets an Integer id 42 match a String uid "42".
        if (this.client.getCurrentUser().getId().toString().equals(uid.toString()))
        {
            this.sessionEvents.onNewMessage(msg);
        }

        return true;
    }

    public boolean onClientSessionRemoved(Serializable resultUserId,
                                          String sessionId)
    {
        Timber.d("clientSessionRemoved");
        // abort if we've been revoked
        if (!client.getAuthenticationManager().isPassedDisclaimerCheck())
        {
            return false;
        }

        return false;
    }

    /**
     * Starts a call for the given workbox with the user's auth token. Success is logged and passed
     * through; failure is logged and rethrown.
     */
    public Deferred startWorkboxCall(final int workboxId)
    {
        final Deferred d = new AuthenticatedCallable<>(
            client,
            () -> client.getClient().workboxStartCall(
                client.getCurrentUser().getAuthToken(),
                workboxId
            ),
            client.getCurrentUser(),
            false
        ).call();

        d.addBlocks(
            arg ->
            {
                Timber.d("Started workbox session");
                return arg;
            },
            e ->
            {
                Timber.e(e, "Error starting workbox session");
                throw (Exception) e;
            }
        );

        return d;
    }

    // session video request accepted

    public boolean onClientSessionVideoRequestAccepted(final Serializable resultUserId,
                                                       final String galdrSessionId,
                                                       final String galdrRequestId)
    {
        // Push handler for an accepted video request. When the user is authenticated, it wraps the
        // user, session and request ids in a SessionVideoRequestAcceptedEvent for the client
        // state.
        Timber.d("clientSessionVideoRequestAccepted");
        // abort if we've been revoked
        if (!client.getAuthenticationManager().isAuthenticated())
        {
            return false;
        }

        client.getClientState().onSessionVideoRequestAccepted(
            new SessionVideoRequestAcceptedEvent(
                resultUserId,
                galdrSessionId,
                galdrRequestId));

        return true;
    }

    // session video request canceled

    public boolean onClientSessionVideoRequestCanceled(final Serializable resultUserId,
                                                       final String galdrSessionId,
                                                       final String cancelerId,
                                                       final String galdrRequestId)
    {
        // Push handler for a canceled video request. When the user is authenticated, the client
        // state receives an event carrying the user, session and canceler ids.
        Timber.d("andr-2078 clientSessionVideoRequestCanceled canceler Id: %s, myId: %s",
            cancelerId, client.getCurrentUser().getId());
        // abort if we've been revoked
        if (!client.getAuthenticationManager().isAuthenticated())
        {
            return false;
        }

        client.getClientState().onSessionVideoRequestCanceled(
            new SessionVideoRequestCanceledEvent(
                resultUserId,
                galdrSessionId,
                cancelerId));

        return true;
    }

    // session video request declined

    public void onSessionVideoRequestDeclinedLocal(
        final Serializable resultUserId,
        final String galdrSessionId,
        final String decliningMemberId,
        final String contactName,
        final String galdrRequestId,
        final int declineReasonCode,
        final String declineMessage)
    {
        // abort if we've been revoked
        if (!client.getAuthenticationManager().isPassedDisclaimerCheck())
        {
            return;
        }

        // Shared end point of the decline paths. It builds the declined event with an already
        // resolved display name and hands it to the client state, unless the disclaimer check has
        // not been passed.
        final SessionVideoRequestDeclinedEvent event = new SessionVideoRequestDeclinedEvent(
            resultUserId,
            galdrSessionId,
            decliningMemberId,
            contactName,
            galdrRequestId,
            declineReasonCode,
            declineMessage);

        client.getClientState().onSessionVideoRequestDeclined(event);
    }

    /**
     * Push handler for a declined video request. It resolves a display name for the decliner,
     * either directly or after a contact lookup, then dispatches through
     * onSessionVideoRequestDeclinedLocal.
     */
    public boolean onClientSessionVideoRequestDeclined(
        final Serializable resultUserId,
        final String galdrSessionId,
        final String declinerId,
        final String galdrRequestId,
        final int declineReasonCode,
        final String declineMessage)
    {
        Timber.d("clientSessionVideoRequestDeclined");

        // abort if we've been revoked
        if (!client.getAuthenticationManager().isAuthenticated())
        {
            // When the user is not authenticated, the event is still dispatched with an empty
            // contact name. It goes straight to the client state, bypassing the helper's
            // disclaimer check, and false is returned.
            SessionVideoRequestDeclinedEvent event = new SessionVideoRequestDeclinedEvent(
                resultUserId,
                galdrSessionId,
                declinerId,
                "",
                galdrRequestId,
                declineReasonCode,
                declineMessage
            );
            client.getClientState().onSessionVideoRequestDeclined(event);

            return false;
        }

        try
        {
            // declinerId must be a decimal integer string. Example: "17" goes on to the contact
            // lookup, "-3" takes the generic name path, and "abc" jumps to the catch.
            final int decliningMemberId = Integer.parseInt(declinerId);

            // negative ids get a generic name
            if (decliningMemberId < 0)
            {
                // Negative ids skip the contact lookup and are dispatched at once with the generic
                // name.
                onSessionVideoRequestDeclinedLocal(
                    resultUserId,
                    galdrSessionId,
                    declinerId,
                    "User",
                    galdrRequestId,
                    declineReasonCode,
                    declineMessage);

                return true;
            }

            // look up the decliner's name
            final Deferred request = client.getContact(decliningMemberId);

            // The event is dispatched from these blocks once the lookup finishes, so this method
            // returns true without waiting for it.
            request.addBlocks(
                new Callback<BriefContact>()
                {
                    @Override
                    public Object cb(BriefContact briefContactEntry)
                        throws Exception
                    {
                        onSessionVideoRequestDeclinedLocal(
                            resultUserId,
                            galdrSessionId,
                            declinerId,
                            briefContactEntry.getName(),
                            galdrRequestId,
                            declineReasonCode,
                            declineMessage
                        );
                        return true;
                    }
                },
                new Errback()
                {
                    @Override
                    public Object eb(Throwable e)
                        throws Exception
                    {
                        // fall back to a generic name if the contact can't be fetched
                        onSessionVideoRequestDeclinedLocal(
                            resultUserId,
                            galdrSessionId,
                            declinerId,
                            "User",
                            galdrRequestId,
                            declineReasonCode,
                            declineMessage
                        );
                        // The fallback event has already been dispatched at this point. Only the
                        // block's return differs: false instead of true.
                        return false;
                    }
                }
            );
        }
        catch (NumberFormatException npe)
        {
            // A non-numeric declinerId is only logged. No event is dispatched and true is still
            // returned.
            Timber.e(npe, "declinerId is not an integer.");
        }

        return true;
    }

    // session video requested

    public boolean onClientSessionVideoRequested(Serializable resultUserId,
                                                 String galdrSessionId,
                                                 String galdrSessionToken,
                                                 String galdrRequestId,
                                                 BriefContact caller)
    {
        // Push handler for an incoming video request. When the user is authenticated, it resolves
        // the caller's name and avatar and forwards everything to receiveVideoRequest.
        Timber.d("andr-2090 clientSessionVideoRequested");
        // abort if we've been revoked
        if (!client.getAuthenticationManager().isAuthenticated())
        {
            Timber.d("clientSessionVideoRequested not today");
            return false;
        }

        Timber.d("my id: " + client.getCurrentUser().getId() + " userId: " + resultUserId);
        String callerName;
        String callerAvatarUrl = null;
        try
        {
            // A null caller makes getName() throw NullPointerException, which the catch handles.
            // callerAvatarUrl then stays null.
            callerName = caller.getName();
            callerAvatarUrl = caller.getAvatarUrl();
        }
        catch (NumberFormatException | NullPointerException npe)
        {
            // fall back to the anonymous user name
            callerName = client.getContext().getString(R.string.anonymous_user);
        }

        // The contact id is null when no caller was given, otherwise the string form of the
        // caller's id.
        receiveVideoRequest(resultUserId,
            galdrSessionId,
            galdrRequestId,
            caller != null ? String.valueOf(caller.getId()) : null,
            callerName,
            callerAvatarUrl,
            galdrSessionToken);

        return true;
    }

    /**
     * Builds the incoming call entry for one request and hands it to the client state. Its
     * GaldrRequestArray holds exactly galdrRequestId, marked INCOMING.
     */
    public final void receiveVideoRequest(final Serializable resultUserId,
                                          final String galdrSessionId,
                                          final String galdrRequestId,
                                          final String callerId,
                                          final String callerName,
                                          final String callerAvatarUrl,
                                          final String galdrSessionToken)
    {
        Timber.d("andr-2090 receivedVideoRequest");

        final HLVideoEntryInfo callerInfo = new HLVideoEntryInfoBuilder(galdrSessionId, galdrSessionToken)
            .setContactDisplayName(callerName)
            .setContactAvatarUrl(callerAvatarUrl)
            .setContactId(callerId)
            .setGaldrRequestArray(
                new GaldrRequestArray(
                    new String[]{galdrRequestId},
                    GaldrRequestArray.RequestDirection.INCOMING)
            )
            .createHLVideoEntryInfo();

        client.getClientState().onVideoRequestReceived(callerInfo);
    }

    /**
     * Push handler for a forced video request. For another callee, an empty name becomes the
     * anonymous user string. For the current user, that user's own name and avatar URL are used.
     * In both cases the entry goes through receiveVideoRequest with calleeId as the contact id.
     */
    public void onForcedClientSessionVideoRequested(
        Serializable resultUserId,
        String galdrSessionId,
        String calleeId,
        String calleeName,
        String calleeAvatarUrl,
        String galdrSessionToken,
        String galdrRequestId)
    {
        Timber.d("forcedClientSessionVideoRequested");
        // abort if we've been revoked
        if (!client.getAuthenticationManager().isAuthenticated())
        {
            return;
        }

        Timber.d("my id: " + client.getCurrentUser().getId() + " userId: " + resultUserId
            + " requesterId: " + calleeId);

        // The current user's id is compared as a string, so id 42 matches calleeId "42". A null
        // calleeId never matches.
        if (!TextUtils.equals(calleeId, String.valueOf(client.getCurrentUser().getId())))
        {
            if (TextUtils.isEmpty(calleeName))
            {
                calleeName = client.getContext().getString(R.string.anonymous_user);
            }

            if (TextUtils.isEmpty(calleeAvatarUrl))
            {
            }
        }
        else
        {
            calleeName = client.getCurrentUser().getName();
            // The current user's getAvatar() must be non-null here, otherwise this line throws.
            calleeAvatarUrl = client.getCurrentUser().getAvatar().getUrl();
        }

        receiveVideoRequest(
            resultUserId,
            galdrSessionId,
            galdrRequestId,
            calleeId,
            calleeName,
            calleeAvatarUrl,
            galdrSessionToken);
    }

    /**
     * Wraps the single id in a one-element array for createSession, so success and failure
     * handling are identical.
     */
    public Deferred createSessionWithUser(final String callerId)
    {
        return createSession(new String[]{callerId});
    }

    public GaldrSessionRepository getSessionEvents()
    {
        return sessionEvents;
    }

    /**
     * Sends a one-time-use link invite to a third party. The outcome is reported through EventBus,
     * with a OneTimeUseLinkInviteResultEvent posted on both success and failure.
     */
    public Deferred sendThirdPartyInvite(final String sessionId,
                                         final String inviteName,
                                         final String inviteEmail,
                                         final String invitePhone,
                                         final String inviteMessage)
    {
        final Deferred deferred = new AuthenticatedCallable<>(
            client,
            () -> client.getClient().sessionSendThirdPartyInvite(
                client.getCurrentUser().getAuthToken(),
                sessionId,
                inviteName,
                inviteEmail,
                invitePhone,
                inviteMessage
            ),
            client.getCurrentUser(),
            true).call();

        deferred.addBlocks(
            arg ->
            {
                // Throws ClassCastException if the server value is not a
                // OneTimeUseLinkInviteResult.
                final OneTimeUseLinkInviteResult result = (OneTimeUseLinkInviteResult) arg;
                EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(result));
                return true;
            },
            new Errback()
            {
                @Override
                public Object eb(Throwable e)
                    throws Exception
                {
                    // The failure event carries a placeholder result built from false, two -1
                    // values and the given email and phone. Example: an error code of 0 or less
                    // becomes GENERIC_EXCEPTION's code, while 12 stays 12.
                    EventBus.getDefault().post(
                        new OneTimeUseLinkInviteResultEvent(
                            new OneTimeUseLinkInviteResult(false, -1, -1, inviteEmail, invitePhone),
                            // fall back to the generic error code
                            Optional.of(BallyhooExceptionDB.getErrorCode(e))
                                .filter(integer -> integer > 0)
                                .orElse(BallyhooExceptionDB.GENERIC_EXCEPTION.getCode())
                        )
                    );
                    // Returns null instead of rethrowing, unlike the session creation errbacks.
                    return null;
                }
            }
        );

        return deferred;
    }

    /**
     * Creates a session with the given contact ids. Storing the created session is left to
     * onClientSessionCreated, so this success block only passes the server value through.
     */
    public Deferred createSession(final String[] contactIds)
    {
        final Deferred deferred = new AuthenticatedCallable<>(client, () ->
        {
            // contactIds must be non-null, because its length is read inside the callable.
            Timber.d("createSession with " + contactIds.length + " contacts.");
            return client.getClient().sessionCreate(
                client.getCurrentUser().getAuthToken(), contactIds
            );
        }, client.getCurrentUser(), true).call();

        deferred.addBlocks(
            arg ->
            {
                Timber.d("successfully created session. Will be handled in clientSessionCreated");
                return arg;
            },
            e ->
            {
                Timber.e(e, "Error creating session");
                // let listeners know that something has gone wrong
                EventBus.getDefault().post(
                    new OnSessionCreatedBallyhooEvent(null, e));
                // Rethrown after the post, so the failure is not swallowed here.
                throw (Exception) e;
            }
        );

        return deferred;
    }

    /**
     * Sets or clears flagName on many messages in one call. The ids are sent as the given JSON
     * string, without being parsed here.
     */
    public Deferred batchSetMessageFlag(final String sessionId,
                                        final String idsAsJson,
                                        final String flagName,
                                        final boolean enabled)
    {
        return new AuthenticatedCallable<>(
            client,
            () -> client.getClient().sessionBatchSetMessageFlag(
                sessionId,
                idsAsJson,
                flagName,
                enabled
            ),
            client.getCurrentUser(),
            true
        ).call();
    }

    /**
     * Same success and failure handling as createSession, but for one numeric contact id.
     */
    public Deferred createSessionWithContact(final int oneContactId)
    {
        Deferred deferred = new AuthenticatedCallable<>(client, () ->
            client.getClient().sessionCreateWithContact(
                client.getCurrentUser().getAuthToken(), oneContactId
            ), client.getCurrentUser(), true).call();

        deferred.addBlocks(
            arg ->
            {
                Timber.d("successfully created session. Will be handled in clientSessionCreated");
                return arg;
            },
            e ->
            {
                Timber.e(e, "Error creating session");
                // let listeners know that something has gone wrong
                EventBus.getDefault().post(
                    new OnSessionCreatedBallyhooEvent(null, e));
                throw (Exception) e;
            }
        );

        return deferred;
    }

    /**
     * Fetches paged help data. Success logs and passes the GetHelpResponse407 through; failure
     * logs and rethrows.
     */
    public Deferred getHelp(final int offset,
                            final int limit)
    {
        Deferred deferred = new AuthenticatedCallable<>(client, () ->
            client.getClient().sessionGetHelp(
                client.getCurrentUser().getAuthToken(), offset, limit
            ),
            client.getCurrentUser(),
            false).call();

        deferred.addBlocks(
            new Callback<GetHelpResponse407>()
            {
                @Override
                public Object cb(final GetHelpResponse407 arg)
                    throws Exception
                {
                    Timber.d("andr-1405 got requestInfo");

                    return arg;
                }
            },
            new Errback()
            {
                @Override
                public Object eb(Throwable e)
                    throws Exception
                {
                    Timber.e(e, "andr-1405 error getting help");
                    throw (Exception) e;
                }
            }
        );
        return deferred;
    }

    /**
     * Numeric-id variant of createSession, with the same logging, failure event and rethrow.
     */
    public Deferred createSessionWithContacts(final Integer[] contactIds)
    {
        Deferred deferred = new AuthenticatedCallable<>(client, () ->
            client.getClient().sessionCreateWithContacts(
                client.getCurrentUser().getAuthToken(), contactIds
            ), client.getCurrentUser(), true).call();

        deferred.addBlocks(
            arg ->
            {
                Timber.d("successfully created session. Will be handled in clientSessionCreated");
                return arg;
            },
            e ->
            {
                Timber.e(e, "Error creating session");
                // let listeners know that something has gone wrong
                EventBus.getDefault().post(
                    new OnSessionCreatedBallyhooEvent(null, e));
                throw (Exception) e;
            }
        );

        return deferred;
    }

    /**
     * Declines a video request with a reason code and message. noAnswerReason must be non-null,
     * because getCode() is read when the callable runs.
     */
    public Deferred declineVideoRequest(final String sessionId,
                                        final String requestId,
                                        final NoAnswerReason noAnswerReason,
                                        final String message)
    {
        return new AuthenticatedCallable<>(
            client,
            () ->
            {
                Timber.d("declineSessionVideoRequest");
                return client.getClient().sessionDeclineVideoRequest(
                    sessionId,
                    requestId,
                    noAnswerReason.getCode(),
                    message
                );
            },
            client.getCurrentUser(),
            false).call();
    }

    public Deferred setMessageFlag(final String sessionId,
                                   final String messageId,
                                   final boolean flag)
    {
        return new AuthenticatedCallable<>(client, () -> client.getClient().sessionSetMessageFlag(
            sessionId, messageId, flag), client.getCurrentUser(), true).call();
    }

    /**
     * Uploads a resource from stream under filename. The stream is handed to the raw client and is
     * not closed by this method.
     */
    public Deferred uploadResource(final String sessionId,
                                   final String filename,
                                   final InputStream stream)
    {
        return new AuthenticatedCallable<>(client, () -> client.getClient().sessionUploadResource(
            sessionId, filename, stream), client.getCurrentUser(), true).call();
    }

    /**
     * Loads messages in the given direction relative to messageId. The Deferred's value becomes a
     * new resizable List rather than the raw array.
     */
    public Deferred getMessageHistoryByDirection(final String sessionId,
                                                 final String messageId,
                                                 final String direction)
    {
        return new AuthenticatedCallable<>(
            client,
            () ->
            {
                final Deferred deferred =
                    client.getClient().sessionGetMessageHistoryByDirection(sessionId, messageId, direction);

                // convert the received array to a List, empty if nothing came back
                deferred.addCallback(new Callback<SessionMessage[]>()
                {
                    @Override
                    public List<SessionMessage> cb(SessionMessage[] arg)
                        throws Exception
                    {
                        if (arg.length > 0)
                        {
                            return new ArrayList<SessionMessage>(Arrays.asList(arg));
                        }
                        return new ArrayList<SessionMessage>();
                    }
                });

                return deferred;
            }, client.getCurrentUser(), true
        ).call();
    }

    /**
     * Invites a contact to video in a session and reports the outcome as a VideoInviteResultEvent.
     * requestTag is copied unchanged into both the success and the failure event.
     */
    public Deferred videoInviteWithContact(final String sessionId,
                                           final String invitee,
                                           final int inviteType,
                                           final String requestTag)
    {
        final Deferred deferred = new AuthenticatedCallable<>(
            client,
            () ->
            {
                Timber.d("sessionVideoInviteWithContact");
                return client.getClient().sessionVideoInviteWithContact(
                    client.getCurrentUser().getAuthToken(),
                    sessionId,
                    invitee,
                    inviteType
                );
            },
            client.getCurrentUser(),
            false
        ).call();

        deferred.addBlocks(
            arg ->
            {
                EventBus.getDefault().post(new VideoInviteResultEvent(requestTag));
                return true;
            },
            e ->
            {
                // The failure event carries the throwable, and the errback returns false instead
                // of rethrowing.
                EventBus.getDefault().post(new VideoInviteResultEvent(e, requestTag));
                return false;
            }
        );

        return deferred;
    }

}
