/*
 * Implements a client for the GSS service on top of the inherited Client connection. Each public
 * call builds a CommandRequest from a server method name and positional arguments, sends it
 * through doRemoteMethod, and attaches callbacks that unwrap or deserialize the returned Payload.
 * Direct streams use instead a per-stream RclMiddleMan relay connection. That state lives in two
 * maps keyed by stream id: configs are added by requestDirectStream or remoteDirectStreamRequest,
 * connections are created on demand, and both are removed by close, leave and stop. The private
 * remote methods take a CommandRequest plus decoded arguments and pass them to the
 * GssClientDelegate. A timer pings every relay connection until stop().
 */
package com.renvevex.libballyhooj.gss;

import com.renvevex.libballyhooj.comm.Client;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.Constants;
import com.renvevex.libballyhooj.comm.Deserializer;
import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.TransmissionProgress;
import com.renvevex.libballyhooj.comm.models.BaseModel;
import com.renvevex.libballyhooj.comm.models.CommandRequest;
import com.renvevex.libballyhooj.comm.models.Payload;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.ChatMessage;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.RelayingStreamConfig;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class GssClient extends Client implements GssClientInterface {
    /**
     * Connection events and incoming events are passed to this delegate without a null check.
     * setGssClientDelegate must therefore be called before the client connects or handles any
     * request.
     */
    private GssClientDelegate mGssClientDelegate;

    /**
     * Read and written only inside synchronized (relayingConnections). Entries are added by
     * getRelayingConnection and removed by closeRelayingConnection, closeAllStreams and stop.
     */
    private final Map<String, RclMiddleMan> relayingConnections = new HashMap<>();  // Map from stream-id's to relaying connections

    /**
     * Guarded by its own monitor, separate from relayingConnections, and the two locks are never
     * held together in this class. A config can exist without a connection, for example after
     * requestDirectStream and before joinDirectStream.
     */
    private final Map<String, RelayingStreamConfig> relayingConfigs = new HashMap<>();  // The Configuration for each relaying stream indexed by stream-id's

    /**
     * java.util.Timer runs the ping task on one background thread. Once stop() cancels the timer
     * it cannot be scheduled again, so a stopped client sends no more relay pings.
     */
    private final Timer relayingPingTimer = new Timer();
    /**
     * Used as both the first delay and the repeat period of the ping task: the first ping round
     * runs 30000 ms after construction, then every 30000 ms.
     */
    public static final long RELAYING_PING_PERIOD_IN_MILLISECONDS = 30000L;
    /**
     * sendRelayingPing applies a priority only when it lies within 0..15, and 15 is the top of
     * that range.
     */
    public static final int RELAYING_PING_PRIORITY = 15;
    /**
     * Passed to mRemoteCommand.build as the timeout of each ping. A ping that fails is only logged
     * by sendRelayingPings; nothing is closed.
     */
    public static final int RELAYING_PING_TIMEOUT_IN_SECONDS = 10;
    /**
     * Name used both for outgoing pings and for spotting incoming ones in
     * RelayingCallBack.processRequest, which answers those itself instead of passing them on.
     */
    public static final String RELAYING_PING_METHOD_NAME = "conn_pong";

    /**
     * Server method name of every request built by sendDirectStream.
     */
    public static final String DIRECT_STREAM_METHOD_NAME = "direct_stream_message";
    public static final boolean DIRECT_STREAM_USE_MAIN_CONNECTION = false;


    public GssClient(ConnectionConfiguration connectionConfiguration) {
        super(connectionConfiguration);

        // The ping task is scheduled in the constructor, so each instance keeps a live timer
        // thread until stop() cancels it. new Timer() creates a non-daemon thread.
        relayingPingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendRelayingPings();
            }
        }, RELAYING_PING_PERIOD_IN_MILLISECONDS, RELAYING_PING_PERIOD_IN_MILLISECONDS);
    }

    /**
     * Closes the stream's relay connection and removes its entry under the map lock, so a
     * concurrent getRelayingConnection cannot return the connection being closed. The stream's
     * config is left in place.
     */
    private void closeRelayingConnection(String streamId) {
        synchronized (relayingConnections) {
            RclMiddleMan conn = relayingConnections.get(streamId);
            closeRcl(conn);
            relayingConnections.remove(streamId);
        }
    }

    /**
     * Full teardown of one direct stream: the connection first, then the config. Each lock is
     * taken and released in turn, so another thread may briefly see the config without its
     * connection.
     */
    private void closeRelayingStream(String streamId) {
        closeRelayingConnection(streamId);
        synchronized (relayingConfigs) {
            relayingConfigs.remove(streamId);
        }
    }

    /**
     * Returns the stream's relay connection. When none exists and create is true, a new one is
     * made and registered; when create is false, null is returned. The check and the insert happen
     * under one lock, so two concurrent callers for the same stream get the same instance.
     */
    private RclMiddleMan getRelayingConnection(String streamId, boolean create) {
        synchronized (relayingConnections) {
            RclMiddleMan conn = relayingConnections.get(streamId);
            if (conn == null && create) {
                // The RelayingCallBack links the new connection to this client and stream id.
                // Pings on it are answered with that stream's token, and other requests reach
                // processRequest.
                conn = new RclMiddleMan(new RelayingCallBack(this, streamId), connectionConfiguration);
                relayingConnections.put(streamId, conn);
            }

            return conn;
        }
    }

    @Override
    public void setGssClientDelegate(GssClientDelegate gssClientDelegate) {
        this.mGssClientDelegate = gssClientDelegate;
    }

    @Override
    public Deferred authenticate(String hostname, String secret, String followerHostname) {
        // Sent with the 5 * 60 timeout used by the longer calls. The callback casts the reply
        // value to HashMap before deserializing it, so a reply of another type fails inside the
        // callback.
        CommandRequest cr = new CommandRequest("authenticate", new Object[]{ hostname, secret, followerHostname });

        Deferred def = doRemoteMethod(cr, 5 * 60);
        def.addBlocks(
                (Payload payload) -> Deserializer.deserializeGssAccessInfo((HashMap) payload.getValue()),
                getDefaultErrback("Error authenticating"));

        return def;
    }

    @Override
    public Deferred backToLastLiveSource(String vpbGroupId) {
        // Resolves with the raw payload value. Unlike most methods here, no getDefaultErrback is
        // attached.
        CommandRequest cr = new CommandRequest("back_to_last_shared_video", new Object[]{ vpbGroupId });

        Deferred def = doRemoteMethod(cr);
        def.addCallback((Payload payload) -> payload.getValue());
        return def;
    }

    @Override
    public Deferred castCommand(String sessionId, String commandName, Object[] args) {
        CommandRequest cr = new CommandRequest("cast_command", new Object[]{ sessionId, commandName, args });

        // The success callback drops the server's reply and resolves with null, so callers learn
        // only whether the command succeeded.
        Deferred def = doRemoteMethod(cr, 5 * 60);
        def.addBlocks((Callback<Payload>) (payload) -> {
                return null;
            }, getDefaultErrback("Error casting command"));

        return def;
    }

    @Override
    public Deferred checkPendingCall(String userId) {
        CommandRequest cr = new CommandRequest("check_pending_call", new Object[]{userId});

        Deferred def = doRemoteMethod(cr);
        // Resolves with the Boolean carried in the reply, with no further conversion.
        def.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Boolean cb(Payload<Boolean> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error checking pending call"));

        return def;
    }

    @Override
    public void closeAllStreams() {
        // Each relay connection is closed before the map is cleared, under the same lock, so no
        // entry is dropped while its connection is still open. Clearing the configs afterwards
        // also discards the tokens of streams that had no connection yet. Unlike stop(), this
        // leaves the ping timer and the base client running.
        synchronized (relayingConnections) {
            for (RclMiddleMan conn : relayingConnections.values()) {
                closeRcl(conn);
            }
            relayingConnections.clear();
        }

        synchronized (relayingConfigs) {
            relayingConfigs.clear();
        }
    }

    @Override
    public Deferred deleteResource(String sessionId, String resourceId) {
        // Resolves with the reply value as a String.
        CommandRequest cr = new CommandRequest("delete_resource", new Object[]{ sessionId, resourceId });

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<String>>() {
            @Override
            public String cb(Payload<String> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error deleting resource"));

        return deferred;
    }

    @Override
    public Deferred documentEnter(String sessionId, Integer pageIndex) {
        // pageIndex is boxed, so a null index is placed in the argument array as null. The result
        // is the reply value cast to String.
        CommandRequest cr = new CommandRequest("document_enter", new Object[]{sessionId, pageIndex});

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<String>>() {
            @Override
            public String cb(Payload payload) throws Exception {
                return (String)payload.getValue();
            }
        }, getDefaultErrback("Error entering doc share mode"));

        return deferred;
    }

    @Override
    public Deferred documentExit(String sessionId, String documentId) {
        // Resolves with the reply value cast to Boolean. A reply value of another type throws
        // ClassCastException inside the callback.
        CommandRequest cr = new CommandRequest("document_exit", new Object[]{sessionId, documentId});

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Boolean cb(Payload payload) throws Exception {
                return (Boolean)payload.getValue();
            }
        }, getDefaultErrback("Error exiting document"));

        return deferred;
    }

    @Override
    public Deferred documentPageReady(String sessionId, String docId, Integer pageIndex) {
        // Sends the session, document and page index, and resolves with the Boolean reply.
        CommandRequest cr = new CommandRequest("document_page_ready", new Object[]{sessionId, docId, pageIndex});

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Boolean cb(Payload payload) throws Exception {
                return (Boolean)payload.getValue();
            }
        }, getDefaultErrback("Error setting page ready"));

        return deferred;
    }

    @Override
    public Deferred documentSetMarkupMode(String sessionId, String toClientId, Integer pageIndex) {
        CommandRequest cr = new CommandRequest("document_set_markup_mode", new Object[]{sessionId, toClientId, pageIndex});

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Boolean cb(Payload<Boolean> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error entering markup mode"));

        return deferred;
    }

    @Override
    public Deferred documentSetNavigationMode(String sessionId, String toClientId) {
        CommandRequest cr = new CommandRequest("document_set_navigation_mode", new Object[]{sessionId, toClientId});

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Boolean cb(Payload payload) throws Exception {
                return (Boolean)payload.getValue();
            }
        }, getDefaultErrback("Error entering navigation mode"));

        return deferred;
    }

    @Override
    public Deferred documentUpdatePageWithId(String sessionId, String documentId, String pageId, Integer index) {
        CommandRequest cr = new CommandRequest("document_update_page_with_id", new Object[]{sessionId, documentId, pageId, index});

        Deferred deferred = this.doRemoteMethod(cr);
        // Only a success callback is added; getDefaultErrback is not used here, unlike the
        // neighbouring document methods.
        deferred.addCallback(new Callback<Payload<String>>() {
            @Override
            public String cb(Payload payload) throws Exception {
                return (String)payload.getValue();
            }
        });

        return deferred;
    }

    @Override
    public Deferred documentUploadPage(String sessionId, String documentId, Integer index, InputStream pageInputStream) {
        // The page bytes travel as the single attached InputStream, separate from the three
        // positional arguments.
        CommandRequest cr = new CommandRequest("document_upload_page",
                new Object[]{sessionId, documentId, index},
                new InputStream[]{pageInputStream});

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<String>>() {
            @Override
            public String cb(Payload payload) throws Exception {
                return (String)payload.getValue();
            }
        }, getDefaultErrback("Error uploading document page"));

        return deferred;
    }

    @Override
    public Deferred generateResourceId(String id, String participantId, String resourceName, Integer type) {
        // Arguments go out in the order id, participantId, resourceName, type, and the call
        // resolves with the String from the reply.
        CommandRequest request = new CommandRequest("generate_resource_id", new Object[] {id, participantId, resourceName, type });

        Deferred deferred = doRemoteMethod(request);

        deferred.addBlocks(new Callback<Payload<String>>() {
            @Override
            public String cb(Payload<String> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("ANDRSDK-742 Error generating resource id"));
        return deferred;
    }

    @Override
    public Deferred getChats(String sessionId) {
        CommandRequest cr = new CommandRequest("get_chats", new Object[]{sessionId});

        Deferred def = doRemoteMethod(cr, 5 * 60);
        def.addBlocks(new Callback<Payload>() {
            @Override
            public Object cb(Payload payload) throws Exception {
                // The reply value must be an Object[]. A null or empty array is turned into an
                // exception so the errback runs instead of resolving with nothing. Only the first
                // element is deserialized: with three entries, entries 1 and 2 are ignored.
                Object[] events = (Object[]) payload.getValue();
                if (events == null || events.length <= 0) {
                    throw new Exception("received null list");
                }
                Object chatFirst = events[0];

                return Deserializer.deserializeChat((Map) chatFirst);
            }
        }, getDefaultErrback("Error in get_chats"));
        return def;
    }

    @Override
    public Deferred getRecordingSettings(String userId) {
        CommandRequest cr = new CommandRequest("get_recording_settings", new Object[]{ userId });
        Deferred def = doRemoteMethod(cr);
        def.addBlocks(new Callback<Payload>() {
            @Override
            public Object cb(Payload payload) throws Exception {
                // A null Organizer from the deserializer becomes a NullPointerException, so the
                // Deferred fails rather than resolving with null.
                Organizer organizer = Deserializer.deserializeOrganizer((Map) payload.getValue());
                if(organizer != null) {
                    return organizer;
                } else {
                    throw new NullPointerException("Organizer is null");
                }
            }
        }, getDefaultErrback("Error getting recording settings"));

        return def;
    }

    @Override
    public Deferred getResource(String sessionId, String resourceId, TransmissionProgress progressCallback) {
        CommandRequest cr = new CommandRequest("get_resource", new Object[]{ sessionId, resourceId});

        // Uses the overload that also takes an error label and a TransmissionProgress, so the
        // transfer can report progress to progressCallback.
        Deferred deferred = this.doRemoteMethod(cr, 5 * 60,
                "Error getting resouce",
                progressCallback);

        // Resolves with the first attached stream when the reply carries any, otherwise with
        // Boolean true. Callers must check the type of the result.
        deferred.addCallback((Callback<Payload>) (Payload payload) -> payload.hasStreams() ? payload.getStreams()[0] : true);

        return deferred;
    }

    @Override
    public Deferred getResources(String sessionId) {
        CommandRequest cr = new CommandRequest("get_resources", new Object[]{ sessionId });
        Deferred deferred = this.doRemoteMethod(cr, 5 * 60);
        deferred.addBlocks(new Callback<Payload<Object[]>>() {
            @Override
            public Object cb(Payload<Object[]> payload) throws Exception {
                // A null reply value throws NullPointerException at objects.length, and each
                // element must be a Map. Order is kept: two maps give a two-element list of
                // deserialized resources.
                Object[] objects = payload.getValue();
                List resources = new ArrayList<>(objects.length);
                for (Object o : objects) {
                    Map map = (Map) o;
                    resources.add(Deserializer.deserializeResource(map));
                }
                return resources;
            }
        }, getDefaultErrback("Error listing resources"));
        return deferred;

    }

    @Override
    public Deferred getSessionHostId(String sessionId) {
        CommandRequest cr = new CommandRequest("get_session_host_id", new Object[]{ sessionId });
        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload>() {
            @Override
            public Object cb(Payload payload) throws Exception {
                // The cast to String means a reply value of another type fails inside the
                // callback.
                return (String) payload.getValue();
            }
        }, getDefaultErrback("Error in get_session_host_id"));

        return deferred;
    }

    @Override
    public Deferred getSessionOrganizerId(String sessionId) {
        CommandRequest cr = new CommandRequest("get_session_organizer_id", new Object[]{sessionId});
        Deferred def = doRemoteMethod(cr);
        def.addBlocks(new Callback<Payload<String>>() {
            @Override
            public String cb(Payload<String> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error getting organizer id"));

        return def;
    }

    @Override
    public Deferred getState(String sessionId) {
        CommandRequest cr = new CommandRequest("get_state", new Object[]{ sessionId });
        Deferred def = doRemoteMethod(cr, 5 * 60);
        // Resolves with the raw payload value; the state is not deserialized into a
        // GssSessionState here.
        def.addBlocks((Callback<Payload>) Payload::getValue,
                getDefaultErrback("Error getting state"));

        return def;
    }

    @Override
    public Deferred info(String gssAccessKey) {
        CommandRequest cr = new CommandRequest("info", new Object[]{ gssAccessKey });

        Deferred def = doRemoteMethod(cr, 5 * 60);
        // The reply value must be a HashMap, which is turned into the GSS info model.
        def.addBlocks((Callback<Payload>) (Payload payload) -> Deserializer.deserializeGssInfo((HashMap) payload.getValue()),
                getDefaultErrback("Error getting GSS info"));

        return def;
    }

    @Override
    public Deferred join(String gssName, String userName, Integer[] gssFeatures, String answers,
                         Map<String, Object> canalParams, String hostnames, String token,
                         String uniqueViewerId,
                         String deviceType) {
        // All nine arguments go out positionally in exactly this order. gssFeatures is sent as an
        // Integer array and canalParams as a map.
        CommandRequest cr = new CommandRequest("join", new Object[]{gssName, userName, gssFeatures, answers,
                canalParams, hostnames, token, uniqueViewerId, deviceType});

        Deferred def = doRemoteMethod(cr, 5 * 60);
        def.addBlocks((Callback<Payload>) (Payload payload) -> Deserializer.deserializeGssSessionJoinResponse((HashMap) payload.getValue()),
                getDefaultErrback("Error joining GssSession"));

        return def;
    }

    @Override
    public Deferred joinDirectStream(String sessionId, String streamId) {
        RelayingStreamConfig config;
        synchronized (relayingConfigs) {
            config = relayingConfigs.get(streamId);
        }
        // A config must already exist, stored by requestDirectStream or by an incoming
        // direct-stream request. Without one, no connection is created and an already failed
        // Deferred is returned.
        if (config == null) {
            return raiseError(new Exception("No relaying config"));
        }

        // Creates the relay connection if needed. The join request goes over this connection, not
        // the main one.
        RclMiddleMan relayingConn = getRelayingConnection(streamId, true);
        if (relayingConn == null) {
            return raiseError(new Exception("No relaying connection"));
        }

        // Sends the stored stream id and connection token. The message token in the reply is what
        // sendDirectStream, ping replies and direct message replies later put in their relay
        // extra.
        CommandRequest request = new CommandRequest("join_direct_stream", new Object[]{sessionId, config.streamId, config.connToken});

        // The 300 here equals the 5 * 60 timeout passed to doRemoteMethod elsewhere.
        Deferred deferred = mRemoteCommand.build(relayingConn, request, 300, null);

        deferred.addBlocks(
                (Callback<Payload>) (Payload payload) -> {
                    // Writes the message token into the shared config object outside the
                    // relayingConfigs lock. Other code sees it because it reads the same instance.
                    config.msgToken = (String) payload.getValue();
                    return config.streamId;
                },
                error -> {
                    // On failure the connection just created and the config are both removed. The
                    // error is returned, so it keeps propagating to the caller's errbacks.
                    closeRelayingStream(streamId);
                    return error;
                });

        return deferred;
    }

    @Override
    public Deferred leave(String gssAccessKey) {
        CommandRequest cr = new CommandRequest("leave", new Object[]{ gssAccessKey });

        // Uses a timeout of 5 instead of the 5 * 60 used by the longer calls.
        Deferred def = doRemoteMethod(cr, 5);
        def.addBlocks((Callback<Payload>) (payload) -> {
            Timber.d("Successfully left GssSession");
            return payload.getValue();
        }, getDefaultErrback("Error leaving GssSession"));

        return def;
    }

    @Override
    public Deferred leaveDirectStream(String gssAccessKey, String streamId) {
        // Needs the stream's config for its id and connection token. Unlike joining, the leave
        // request goes over the main connection.
        RelayingStreamConfig config;
        synchronized (relayingConfigs) {
            config = relayingConfigs.get(streamId);
        }
        if (config == null)
            return raiseError(new Exception("No relaying config"));

        CommandRequest cr = new CommandRequest("leave_direct_stream",
                new Object[] { gssAccessKey, config.streamId, config.connToken });

        Deferred def = doRemoteMethod(cr, 5 * 60);
        // Local teardown runs on both outcomes, so the stream is dropped even when the server
        // reports an error. The errback returns the error unchanged, so the caller still sees the
        // failure.
        def.addBlocks((Callback<Payload>) (payload) -> {
            closeRelayingStream(streamId);
            return payload.getValue();
        }, (payload) -> {
            closeRelayingStream(streamId);
            return payload;
        });

        return def;
    }

    @Override
    public void onConnectedToServer() {
        // The base class handles the event first, then the delegate is told. The same order is
        // used for connecting and protocol errors below.
        super.onConnectedToServer();

        mGssClientDelegate.onGssClientConnected();
    }

    @Override
    public void onConnectingToServer() {
        super.onConnectingToServer();

        mGssClientDelegate.onGssClientConnecting();
    }

    @Override
    public void onProtocolError(String error) {
        super.onProtocolError(error);

        mGssClientDelegate.onGssClientProtocolError(error);
    }

    @Override
    public Deferred participantEndCall(String targetClientId) {
        // Resolves with whatever value the reply carries, untyped.
        CommandRequest cr = new CommandRequest("participant_end_call", new Object[]{ targetClientId });

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<?>>() {
            @Override
            public Object cb(Payload<?> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error ending call"));

        return deferred;
    }

    @Override
    public Deferred participantMute(String sessionId, String participantId) {
        // Sends session and participant ids, and resolves with the untyped reply value.
        CommandRequest cr = new CommandRequest("participant_mute", new Object[]{ sessionId, participantId} );

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<?>>() {
            @Override
            public Object cb(Payload<?> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error muting participant"));

        return deferred;
    }

    @Override
    public Deferred participantRemove(String sessionId, String participantId) {
        CommandRequest cr = new CommandRequest("participant_remove", new Object[] {sessionId, participantId});

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<?>>() {
            @Override
            public Object cb(Payload<?> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error removing participant"));

        return deferred;
    }

    @Override
    public Deferred participantSetCoHost(String sessionId, String participantId, Boolean co_host) {
        // co_host is a boxed Boolean, sent positionally after the two ids.
        CommandRequest cr = new CommandRequest("participant_set_co_host", new Object[] {sessionId, participantId, co_host});

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<?>>() {
            @Override
            public Object cb(Payload<?> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error setting co-host"));

        return deferred;
    }

    @Override
    public Deferred participantSetHost(String sessionId, String participantId) {
        CommandRequest cr = new CommandRequest("participant_set_host", new Object[] { sessionId, participantId });

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<?>>() {
            @Override
            public Object cb(Payload<?> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error setting host"));

        return deferred;
    }

    @Override
    public Deferred receptionAccept(String sessionId, String participantId) {
        // Resolves with the Boolean in the reply. reception_join and reception_reject below follow
        // the same pattern.
        CommandRequest cr = new CommandRequest(
                "reception_accept",
                new Object[] {sessionId, participantId});

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Boolean cb(Payload<Boolean> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error accepting reception"));

        return deferred;
    }

    @Override
    public Deferred receptionJoin(String sessionId, String participantId, String userName) {
        CommandRequest cr = new CommandRequest(
                "reception_join",
                new Object[] { sessionId, participantId, userName});

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Boolean cb(Payload<Boolean> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error requesting reception"));

        return deferred;
    }

    @Override
    public Deferred receptionList(String sessionId) {
        CommandRequest cr = new CommandRequest("reception_list", new Object[] {sessionId} );

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<Object[]>>() {
                    @Override
                    public ReceptionUser[] cb(Payload<Object[]> payload) throws Exception {
                        // Builds an array the same length as the reply, deserializing each element
                        // as a string-keyed map. An empty reply gives an empty array; a null one
                        // throws NullPointerException.
                        Object[] value = payload.getValue();
                        ReceptionUser[] users = new ReceptionUser[value.length];
                        for(int i = 0; i < value.length; i++) {
                            users[i] = Deserializer.deserializeReceptionUser((java.util.Map<String, Object>) value[i]);
                        }
                        return users;
                    }
                }, getDefaultErrback("Error getting reception list"));

        return deferred;
    }

    @Override
    public Deferred receptionReject(String sessionId, String participantId) {
        CommandRequest cr = new CommandRequest(
                "reception_reject",
                new Object[] {sessionId, participantId});

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Boolean cb(Payload<Boolean> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error rejecting reception"));

        return deferred;
    }

    @Override
    public Deferred requestDirectStream(String sessionId, String receiverParticipantId) {
        CommandRequest cr = new CommandRequest("request_direct_stream", new Object[]{sessionId, receiverParticipantId});

        Deferred def = doRemoteMethod(cr, 5 * 60);
        def.addBlocks((Callback<Payload>) (Payload payload) -> {
                // The reply map supplies stream_id and stream_token. The new config records them
                // with the receiver's participant id and replaces any earlier config under the
                // same stream id. The caller receives the stream id, which joinDirectStream then
                // expects.
                HashMap map = (HashMap) payload.getValue();
                String streamId = (String)map.get("stream_id");
                RelayingStreamConfig config = new RelayingStreamConfig(
                            streamId,
                            (String)map.get("stream_token"),
                            receiverParticipantId);

                synchronized (relayingConfigs) {
                    relayingConfigs.put(streamId, config);
                }

                return streamId;
            }, getDefaultErrback("Error requesting direct stream"));

        return def;
    }

    @Override
    public Deferred screenSharingStart(String sessionId) {
        CommandRequest cr = new CommandRequest(
                "screen_sharing_start",
                new Object[] {sessionId});

        Deferred deferred = this.doRemoteMethod(cr);
        // Only a success callback is added, with no getDefaultErrback. The same applies to
        // screenSharingStop and the screenshot calls below.
        deferred.addCallback(new Callback<Payload<String>>() {
            @Override
            public String cb(Payload payload) throws Exception {
                return (String)payload.getValue();
            }
        });

        return deferred;
    }

    @Override
    public Deferred screenSharingStop(String sessionId) {
        CommandRequest cr = new CommandRequest(
                "screen_sharing_stop",
                new Object[]{ sessionId });

        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addCallback(new Callback<Payload<String>>() {
            @Override
            public String cb(Payload payload) throws Exception {
                return (String)payload.getValue();
            }
        });

        return deferred;
    }

    @Override
    public Deferred screenshotCancel(String sessionId, String toClientId) {
        CommandRequest cr = new CommandRequest(
                "screenshot_cancel",
                new Object[] {sessionId, toClientId});

        Deferred deferred = this.doRemoteMethod(cr);
        // Resolves with the raw reply value.
        deferred.addCallback((Payload payload) -> payload.getValue());
        return deferred;
    }

    @Override
    public Deferred screenshotCapture(String sessionId, String resourceId, String fromClientIdTokenReceived, String resource_name) {
        CommandRequest cr = new CommandRequest(
                "screenshot_capture",
                new Object[] {sessionId, resourceId, fromClientIdTokenReceived, resource_name});
        Deferred deferred = doRemoteMethod(cr);
        deferred.addCallback((Payload payload) -> payload.getValue());
        return deferred;
    }

    @Override
    public Deferred screenshotRequest(String toClientId) {
        CommandRequest cr = new CommandRequest(
                "screenshot_request",
                new Object[] { toClientId });

        Deferred deferred = doRemoteMethod(cr);
        deferred.addCallback((Payload payload) -> payload.getValue());
        return deferred;
    }

    @Override
    public Deferred sendChat(String gssAccessKey, String gssName, String name) {
        CommandRequest cr = new CommandRequest("send_chat", new Object[]{ gssAccessKey, gssName, name });
        Deferred def = doRemoteMethod(cr);
        // The reply map is deserialized into a single ChatMessage.
        def.addBlocks(new Callback<Payload<Map<String, Object>>>() {
            @Override
            public ChatMessage cb(Payload<Map<String, Object>> payload) throws Exception {
                return Deserializer.deserializeChatMessages(payload.getValue());
            }
        }, getDefaultErrback("Error in send chat"));

        return def;
    }


    @Override
    public Deferred sendCommand(String sessionId, String commandName, Object[] args) {
        CommandRequest cr = new CommandRequest("send_command", new Object[]{ sessionId, commandName, args });

        Deferred def = doRemoteMethod(cr, 5 * 60);
        // Like castCommand, the reply is discarded and the Deferred resolves with null on success.
        def.addBlocks((Callback<Payload>) (payload) -> null,
                getDefaultErrback("Error sending command"));

        return def;
    }

    @Override
    public Deferred sendVideoStreamId(String sessionId, String streamId) {
        // Sent under the server method name set_video_stream_id.
        CommandRequest cr = new CommandRequest("set_video_stream_id", new Object[]{ sessionId, streamId });

        Deferred deferred = this.doRemoteMethod(cr, 5 * 60);

        deferred.addBlocks(new Callback<Payload>() {
            @Override
            public Object cb(Payload payload) throws Exception {
                Timber.d("Successfully set video stream id");

                return payload.getValue();
            }
        }, getDefaultErrback("Failed to set video stream id"));

        return deferred;
    }

    @Override
    public Deferred setRecordingSettings(String userId, Boolean recording) {
        CommandRequest cr = new CommandRequest("set_recording_settings", new Object[]{ userId, recording });
        Deferred def = doRemoteMethod(cr);
        def.addBlocks(new Callback<Payload>() {
            @Override
            public Object cb(Payload payload) throws Exception {
                // As in getRecordingSettings, a null Organizer becomes a NullPointerException so
                // the call fails.
                Organizer organizer = Deserializer.deserializeOrganizer((Map) payload.getValue());
                if(organizer != null) {
                    return organizer;
                } else {
                    throw new NullPointerException("Organizer is null");
                }
            }
        }, getDefaultErrback("Error setting recording settings"));

        return def;
    }

    @Override
    public void stop() {
        // Tears down all relay connections and configs the same way as closeAllStreams. It then
        // cancels the ping timer, and only after that stops the base client. A cancelled Timer
        // cannot be restarted, so relay pings do not resume on this instance.
        synchronized (relayingConnections) {
            for (RclMiddleMan conn : relayingConnections.values()) {
                closeRcl(conn);
            }
            relayingConnections.clear();
        }

        synchronized (relayingConfigs) {
            relayingConfigs.clear();
        }

        relayingPingTimer.cancel();

        super.stop();

    }

    private boolean remoteChatMessageReceived(CommandRequest req, String gssAccessKey, String gssName, String name, Map<String, Object> message) {
        // The raw message map is deserialized into a ChatMessage before it and the routing fields
        // go to the delegate. The delegate's flag is returned.
        ChatMessage chatMessage = Deserializer.deserializeChatMessages(message);

        boolean hasBeenProcessed = mGssClientDelegate.gssChatMessageReceived(gssAccessKey, gssName, name, chatMessage);
        return hasBeenProcessed;
    }

    private boolean remoteConnPong(CommandRequest req) {
        Timber.d("remoteConnPong");

        //This is a relaying ping - nothing should be done by the receiver
        return true;
    }

    private boolean remoteDirectStreamClosed(CommandRequest req, String gssAccessKey, String gssName, String participantId, String streamId) {
        // Local relay state is removed before the delegate hears of the closure, so the stream is
        // already gone from both maps when the delegate runs.
        closeRelayingStream(streamId);

        boolean hasBeenProcessed = mGssClientDelegate.gssStreamClosed(gssAccessKey, gssName, participantId, streamId);
        return hasBeenProcessed;
    }

    private boolean remoteDirectStreamRequest(CommandRequest req, String gssAccessKey, String gssName, String participantId, String streamId, String streamToken) {
        // The incoming stream's config is registered before the delegate is notified, so a
        // joinDirectStream started from the delegate callback finds it. An existing config with
        // the same id is replaced.
        RelayingStreamConfig config = new RelayingStreamConfig(streamId, streamToken, participantId);
        synchronized (relayingConfigs) {
            relayingConfigs.put(streamId, config);
        }

        boolean hasBeenProcessed = mGssClientDelegate.gssStreamRequested(gssAccessKey, gssName, participantId, streamId);
        return hasBeenProcessed;
    }

    private Object remoteDirectStreamMessage(CommandRequest req, String msgType, Integer index, Object[] args) {
        // The stream id comes from the request's stream-id extra, not from the arguments.
        String streamId = (String) req.getExtra("stream-id");

        boolean hasBeenProcessed = false;

        // The delegate is called only when the request carries at least one stream, and it gets
        // the first. Otherwise the handled flag stays false.
        if (req.hasStreams()) {
            hasBeenProcessed = mGssClientDelegate.gssStreamMessage(streamId, msgType, index, args, req.getStreams()[0]);
        }

        // On a relayed stream, answer through the relay that the message has been received
        RelayingStreamConfig config;
        synchronized (relayingConfigs) {
            config = relayingConfigs.get(streamId);
        }

        // With no config the bare flag is returned. With one, the flag is wrapped in a Payload
        // whose relay extra holds the message token set by joinDirectStream.
        if (config == null) {
            return hasBeenProcessed;
        } else {
            BaseModel response = new Payload<>(hasBeenProcessed);
            response.extras.put("relay".toLowerCase(), config.msgToken);
            return response;
        }
    }

    private boolean remoteGssHostChanged(CommandRequest req, String path, String eventType, String data) {
        boolean hasBeenProcessed = mGssClientDelegate.gssHostChanged(path, eventType, data);

        return hasBeenProcessed;
    }

    /**
     * Reports every organizer change as handled without informing the delegate.
     */
    private boolean remoteGssOrganizerChanged(CommandRequest req, String path, String eventType, String data) {
        return true;
    }

    private boolean remoteParticipantMuted(CommandRequest req, String path, String eventType, String data, String participantId) {
        boolean hasBeenProcessed = mGssClientDelegate.gssParticipantMuted(path, eventType, data, participantId);
        return hasBeenProcessed;
    }

    private boolean remoteParticipantRejected(CommandRequest req, String gssName, String userId, String participantId, Integer reason, String message, String token) {
        // The numeric reason is mapped through RejectedReason.fromId before the delegate sees it.
        RejectedReason rejectedReason = RejectedReason.fromId(reason);

        boolean hasBeenProcessed = mGssClientDelegate.gssParticipantRejected(gssName, userId, participantId, rejectedReason, message, token);
        return hasBeenProcessed;
    }

    private boolean remoteReceptionCancelled(CommandRequest req, String sessionId, String userId, String extraData) {
        boolean hasBeenProcessed = mGssClientDelegate.gssReceptionCancelled(sessionId, userId, extraData);
        return hasBeenProcessed;
    }

    private boolean remoteReceptionRequested(CommandRequest req, String sessionId, String operation, Map<String, Object> userParams) {
        // The user parameters are deserialized the same way receptionList builds its entries.
        ReceptionUser user = Deserializer.deserializeReceptionUser(userParams);

        boolean hasBeenProcessed = mGssClientDelegate.gssReceptionRequested(sessionId, operation, user);
        return hasBeenProcessed;
    }

    private boolean remoteResourceUpdated(CommandRequest req, String userId, String sessionId, String resourceId, String participantId, String operation) {

        // Only logs the update and reports it as handled; the delegate is not called.
        Timber.d("remoteResourceUpdated userId = [%s], sessionId = [%s], resourceId = [%s], participantId = [%s], operation = [%s]",
                userId, sessionId, resourceId, participantId, operation);
        return true;
    }

    private boolean remoteScreenshotCanceled(CommandRequest req, String screenshotToken, String userId, String toClientId, String streamId) {

        boolean hasBeenProcessed = mGssClientDelegate.gssScreenshotCanceled(screenshotToken, userId, toClientId, streamId);

        return hasBeenProcessed;
    }

    private boolean remoteScreenshotCaptured(CommandRequest req, String screenshotToken, String userId, String fromclient, String resourceId, String msgToken, String resourceName) {
        boolean hasBeenProcessed = mGssClientDelegate.gssScreenshotCaptured(screenshotToken, userId, fromclient, resourceId, msgToken, resourceName);
        return hasBeenProcessed;
    }

    private boolean remoteScreenshotRequested(CommandRequest req, String screenshotToken, String userId, String fromclient, String fromMsgToken) {
        boolean hasBeenProcessed = mGssClientDelegate.gssScreenshotRequested(screenshotToken, userId, fromclient, fromMsgToken);

        return hasBeenProcessed;
    }

    private boolean remoteSessionAlertMessage(CommandRequest req, String sessionId, String operation, String data, Integer alertCode) {

        Timber.d("session alert message received");
        boolean hasBeenProcessed = mGssClientDelegate.gssSessionAlertMessage(sessionId, operation, data, alertCode);
        return hasBeenProcessed;
    }

    private boolean remoteSessionChat(CommandRequest req, String sessionId, String operation, String data, String local) {
        Timber.d("Received session chat");

        boolean hasBeenProcessed = mGssClientDelegate.gssClientSessionChat(sessionId, operation, data, local);

        return hasBeenProcessed;
    }

    /**
     * Unlike the other remote methods, this returns the delegate's result object as it is rather
     * than a boolean.
     */
    private Object remoteSessionCommand(CommandRequest req, String gssAccessKey, String gssName, String sessionCommandPath, String sessionCommandText, HashMap<String, Object> data) {
        Timber.d("Incoming session command");

        Object result = mGssClientDelegate.gssClientSessionCommand(gssAccessKey, gssName, sessionCommandPath, sessionCommandText, data);
        return result;
    }

    private boolean remoteSessionVideoEnded(CommandRequest req, String gssAccessKey, String gssName, String videoStreamId) {

        boolean hasBeenProcessed = mGssClientDelegate.gssSessionVideoEnded(gssAccessKey, gssName, videoStreamId);
        return hasBeenProcessed;
    }

    /**
     * This overload also takes a mute flag. Neither mute nor the received index reaches the
     * delegate, which is given an index of 0.
     */
    private boolean remoteSessionReady(CommandRequest req, String hostname, String appname, String sessiondId, String organizerId, String hostId, Integer gssFlags, Map<String, Object> gssSessionState, String vpbGroupId, Integer index, Boolean mute, Integer priority) {

        GssSessionState state = Deserializer.deserializeGssSessionState(gssSessionState);
        // organizerId, hostId, flags, the deserialized state and priority are bundled into one
        // GssSessionReadyInfo.
        GssSessionReadyInfo info = new GssSessionReadyInfo(organizerId, hostId, gssFlags, state, priority);

        boolean hasBeenProcessed = mGssClientDelegate.gssSessionReady(hostname, appname, sessiondId, info, vpbGroupId, 0);
        return hasBeenProcessed;
    }

    /**
     * Same as the overload above but without mute, and here the received index is passed on to the
     * delegate.
     */
    private boolean remoteSessionReady(CommandRequest req, String hostname, String appname, String sessiondId, String organizerId, String hostId, Integer gssFlags, Map<String, Object> gssSessionState, String vpbGroupId, Integer index, Integer priority) {

        GssSessionState state = Deserializer.deserializeGssSessionState(gssSessionState);
        GssSessionReadyInfo info = new GssSessionReadyInfo(organizerId, hostId, gssFlags, state, priority);

        boolean hasBeenProcessed = mGssClientDelegate.gssSessionReady(hostname, appname, sessiondId, info, vpbGroupId, index);
        return hasBeenProcessed;
    }

    private boolean remoteStateBatchChanged(CommandRequest req, String gssAccessKey, String gssName, String userName, Object[] commands, String vpbGroupId, Integer index) {
        Timber.d("State had a batch change");

        ArrayList<GssStateCommand> items = new ArrayList<GssStateCommand>();

        // Each entry must be an array whose elements 0 and 1 are Strings, element 2 any value and
        // element 3 a Boolean. For example {"p", "op", 5, true} becomes one GssStateCommand. A
        // shorter array throws ArrayIndexOutOfBoundsException, and list order follows the server's
        // order.
        for(Object c: commands) {
            Object[] command = (Object[]) c;
            GssStateCommand gssStateCommand = Deserializer.deserializeGssStateCommand((String) command[0], (String) command[1],
                    command[2], (Boolean) command[3]);
            items.add(gssStateCommand);
        }

        boolean hasBeenProcessed = mGssClientDelegate.gssClientStateBatchChanged(gssAccessKey, gssName, userName, items, vpbGroupId, index);
        return hasBeenProcessed;
    }

    private boolean remoteStateChanged(CommandRequest req, String gssAccessKey, String gssName, String userName, String key, String operation, Object value, String vpbGroupId, Integer index) {
        Timber.d("State has changed");

        // Builds one command with true as its fourth value, where batch commands take it from the
        // server. vpbGroupId is not passed to the delegate.
        GssStateCommand gssStateCommand = Deserializer.deserializeGssStateCommand(key, operation, value, true);

        boolean hasBeenProcessed = mGssClientDelegate.gssClientStateChanged(gssAccessKey, gssName, userName, gssStateCommand, index);
        return hasBeenProcessed;
    }

    private boolean remoteStateRefreshed(CommandRequest req, String gssAccessKey, String gssName, HashMap<String, Object> stateState, Integer index) {
        Timber.d("We have been requested to refresh session state");
        // The state map is deserialized into a GssSessionState before the delegate is told to
        // refresh.
        GssSessionState state = Deserializer.deserializeGssSessionState(stateState);

        boolean hasBeenProcessed = mGssClientDelegate.gssStateRefreshed(gssAccessKey, gssName, state, index);
        return hasBeenProcessed;
    }

    /**
     * Per-stream callback for one RclMiddleMan. It lets the connection connect until the first
     * successful connect, answers relay pings itself, and passes every other request to the owning
     * GssClient.
     */
    public static class RelayingCallBack implements RclMiddleMan.RequestCallback {
        public final GssClient gssClient;
        public final String streamId;
        /**
         * Starts true and is set false once connected, so canConnect reports false from then on.
         */
        public boolean connectAllowed;

        public RelayingCallBack(GssClient client, String streamId) {
            this.gssClient = client;
            this.streamId = streamId;

            connectAllowed = true;
        }

        @Override
        public boolean canConnect() {
            return connectAllowed;
        }

        @Override
        public void onConnectedToServer() {
            Timber.d("Relaying RCL Connected ");

            connectAllowed = false;
        }

        @Override
        public void onConnectingToServer()
        {
            Timber.d("Connecting Relaying RCL");
        }

        @Override
        public void onProtocolError(String error) {
            Timber.e("Relaying Protocol Error: %s", error);
        }

        @Override
        public void processRequest(CommandRequest request, BlockingQueue<Object> resultQueue) {
            // Pings are recognised by request name; a null name falls through to the client.
            if (request.getName() != null && request.getName().equals(RELAYING_PING_METHOD_NAME)) {
                // Automatically answer the relaying ping
                Timber.d("Received a relaying ping: %s", streamId);

                try {
                    RelayingStreamConfig config;
                    synchronized (gssClient.relayingConfigs) {
                        config = gssClient.relayingConfigs.get(streamId);
                    }

                    // A ping for a stream whose config is already gone is answered with false
                    // instead of a token payload.
                    if (config == null) {
                        resultQueue.put(false);
                        return;
                    }

                    // The ping reply carries true plus the stream's message token in the relay
                    // extra, the same shape remoteDirectStreamMessage uses.
                    BaseModel response = new Payload<>(true);
                    response.extras.put("relay".toLowerCase(), config.msgToken);
                    resultQueue.put(response);
                } catch (Exception e) {
                    Timber.d("Cannot send the response for a relaying ping: %s", streamId);
                    // If building or queuing the reply fails, the exception itself is queued so
                    // the queue still gets a result. If that put fails too, it is only logged.
                    try {
                        resultQueue.put(e);
                    } catch (Exception e1) {
                        Timber.w(e);
                    }
                }
                // Returning here keeps pings away from gssClient.processRequest.
                return;
            }

            //Pass to the upper layer
            gssClient.processRequest(request, resultQueue);
        }
    }

    /**
     * Copies both maps under their own locks and then pings from the copies, so no lock is held
     * during network work. Streams added or removed meanwhile are seen only on the next round.
     */
    private void sendRelayingPings() {
        Map<String, RclMiddleMan> conns = null;
        Map<String, RelayingStreamConfig> configs = null;

        synchronized (relayingConnections) {
            conns = new HashMap<>(relayingConnections);
        }

        synchronized (relayingConfigs) {
            configs = new HashMap<>(relayingConfigs);
        }

        for (String streamId : conns.keySet()) {
            RclMiddleMan conn = conns.get(streamId);
            // A stream with a connection but no config gets a null config here. sendRelayingPing
            // then returns a failed Deferred, which the errback below logs.
            RelayingStreamConfig config = configs.get(streamId);

            Timber.d("Sending a relaying ping: %s", streamId);
            Deferred deferred = sendRelayingPing(conn, config, RELAYING_PING_PRIORITY, RELAYING_PING_TIMEOUT_IN_SECONDS);
            deferred.addBlocks(
                    result -> {
                        Timber.d("The relaying ping completed: %s", streamId);
                        return result;
                    },
                    error -> {
                        Timber.w(error, "The relaying ping failed: %s", streamId);
                        // The errback logs and returns true instead of the error, so a failed ping
                        // ends there; nothing is closed or retried.
                        return true;
                    });
        }
    }

    private Deferred sendRelayingPing(RclMiddleMan conn, RelayingStreamConfig config, int priority, int timeoutInSeconds) {
        // Fails at once, without sending anything, when the connection or the config is missing.
        if (conn == null)
            return raiseError(new Exception("No connection for relaying"));

        if (config == null)
            return raiseError(new Exception("No relaying config"));

        // A ping has no arguments and an empty stream array; only the extras identify the stream
        // and its relay token.
        CommandRequest cr = new CommandRequest(RELAYING_PING_METHOD_NAME, new Object[] {}, new InputStream[] {});
        cr.extras.put("relay".toLowerCase(), config.msgToken);
        cr.extras.put("stream-id".toLowerCase(), config.streamId);

        // Priorities outside 0..15 are ignored and the request keeps its default priority. For
        // example, 20 or -1 leave cr.priority unchanged, while 15 is applied.
        if (priority >= 0 &&
                priority <= 15)
            cr.priority = priority;

        return mRemoteCommand.build(conn, cr, timeoutInSeconds, null);
    }

    @Override
    public Deferred sendDirectStream(String streamId, String msgType, Object[] args, InputStream stream, Integer priority) {
        RelayingStreamConfig config;
        synchronized (relayingConfigs) {
            config = relayingConfigs.get(streamId);
        }
        // Requires a config. The relay connection is created on demand, so sending before joining
        // also opens a connection.
        if (config == null)
            return raiseError(new Exception("No relaying config"));

        RclMiddleMan relayingConn = getRelayingConnection(streamId, true);
        if (relayingConn == null)
            return raiseError(new Exception("No connection for relaying"));

        // Arguments are wrapped as message type, the constant 1 and the caller's args. This
        // matches the (msgType, index, args) parameters of remoteDirectStreamMessage.
        Object[] realArgs = new Object[]{msgType, 1, args};

        // Exactly one stream is attached, matching how remoteDirectStreamMessage hands only the
        // first stream to the delegate.
        InputStream collectionIs[] = {stream};

        CommandRequest cr = new CommandRequest(DIRECT_STREAM_METHOD_NAME, realArgs, collectionIs);

        // The relay extra carries the message token that joinDirectStream stores in the config,
        // and stream-id carries the stream id the receiver reads.
        cr.extras.put("relay".toLowerCase(), config.msgToken);
        cr.extras.put("stream-id".toLowerCase(), config.streamId);

        return mRemoteCommand.build(relayingConn, cr, priority, null);
    }

    @Override
    public Deferred telestrationClearAll(String gssAccessKey) {
        // Resolves with the reply value. telestrationUndo below follows the same pattern.
        CommandRequest cr = new CommandRequest("telestration_clear_all", new Object[]{ gssAccessKey });
        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Object cb(Payload<Boolean> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error clearing all telestrations"));

        return deferred;
    }

    @Override
    public Deferred telestrationUndo(String gssAccessKey) {
        CommandRequest cr = new CommandRequest("telestration_undo", new Object[]{ gssAccessKey });
        Deferred deferred = this.doRemoteMethod(cr);
        deferred.addBlocks(new Callback<Payload<Boolean>>() {
            @Override
            public Object cb(Payload<Boolean> payload) throws Exception {
                return payload.getValue();
            }
        }, getDefaultErrback("Error undoing telestration"));

        return deferred;
    }

    @Override
    public Deferred updateBatchState(String sessionId, List<GssStateCommand> stateItems) {
        // Each GssStateCommand becomes a three-element array of path, the operation's toString()
        // and parameters, in list order. An empty list sends an empty array.
        Object[] batchValues = StreamSupport.stream(stateItems).map(state -> new Object[] {
                state.getPath(),
                state.getStateOperation().toString(),
                state.getParameters()
        }).collect(Collectors.toList()).toArray();

        CommandRequest request = new CommandRequest("update_batch_state", new Object [] { sessionId, batchValues });
        Deferred deferred = doRemoteMethod(request, 5 * 60);

        deferred.addBlocks((Callback<Payload>) Payload::getValue,
                getDefaultErrback("Error updating batch state"));

        return deferred;
    }

    @Override
    public Deferred updateState(String sessionId, GssStateCommand stateItem) {
        // Path, operation and parameters are sent as separate positional arguments after the
        // session id. The operation value comes from getStateOperation().getStateOperation(), not
        // toString() as in updateBatchState.
        CommandRequest request = new CommandRequest("update_state", new Object [] { sessionId, stateItem.getPath(),
                stateItem.getStateOperation().getStateOperation(), stateItem.getParameters() });
        Deferred deferred = doRemoteMethod(request, 5 * 60);

        deferred.addBlocks((Callback<Payload<Map<String, Object>>>) (Payload<Map<String, Object>> payload) -> payload.getValue(),
                getDefaultErrback("Error updating state"));

        return deferred;
    }

    @Override
    public Deferred uploadResource(String getSmallOrThumbnailUrl, String userId, String resourceId, InputStream resource) {
        // The resource bytes travel as the single attached stream, after three positional
        // arguments. The call resolves with the raw reply value.
        CommandRequest cr = new CommandRequest("upload_resource",
                new Object[]{ getSmallOrThumbnailUrl, userId, resourceId },
                new InputStream[]{ resource });

        Deferred deferred = this.doRemoteMethod(cr, 5 * 60);
        deferred.addBlocks((Callback<Payload>) (Payload payload) -> payload.getValue(),
                getDefaultErrback("Error uploading resource"));

        return deferred;
    }

    @Override
    public Deferred uploadResourceWithId(String resourceId, String sessionId,
                                         InputStream resource, Integer resourceType,
                                         TransmissionProgress progressCallback) {
        // Besides the two arguments and the one stream, this request carries the resource type and
        // the session id in two more one-element arrays.
        CommandRequest cr = new CommandRequest(Constants.Requests.UPLOAD_RESOURCE_WITH_ID,
                new Object[]{ resourceId, sessionId },
                new InputStream[]{ resource },
                new Integer[] {resourceType},
                new String[] {sessionId});

        // Passes progressCallback so the upload can report progress, and uses the 5 * 60 timeout.
        Deferred deferred = doRemoteMethod(cr, 5 * 60, progressCallback);
        deferred.addBlocks((Callback<Payload>) (Payload payload) -> payload.getValue(),
                getDefaultErrback("error uploading resource with id"));

        return deferred;
    }

}
