/*
 * Drives the SDK's account, call-session and REST clients end to end against in-process stub
 * servers, which setUp configures from a Properties table. Each test signs users in through the
 * account client, or admits them to a call with access codes, then awaits the returned Deferreds.
 * It checks both the results and the events pushed to each client's delegate. Deferreds are
 * awaited by polling while idling the Robolectric main looper, so that work posted there gets to
 * run. Delegates are Recorder proxies that log every call, and tests find pushed events by method
 * name and read their arguments by position. After each test, every client made is stopped and
 * then the servers are closed.
 */
package com.renvevex.libballyhooj.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.comm.models.Payload;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.fermata.FermataClient;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.ChatMessage;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.stubs.server.StubServers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SDK's account (over TLS), call-session and REST clients against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
public class ReplacementServersTest {
    /**
     * This is the only key listed under api_keys in setUp; a client built with any other key is
     * refused at sign-in.
     */
    static final String API_KEY = "test-key";

    /** A delegate that notes each call it gets, by method name. */
    static class Recorder {
        /**
         * Each entry is the method name followed by its arguments, so argument n of a delegate
         * method sits at index n. waitFor also locks the list while iterating, as a synchronized
         * list requires.
         */
        final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

        <T> T as(Class<T> type) {
            // Builds a dynamic proxy of the delegate interface whose method calls are recorded
            // rather than handled.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                // equals, hashCode and toString run on the recorder itself, so the proxy behaves
                // as an ordinary object in collections and logs.
                if (method.getDeclaringClass() == Object.class)
                    return method.invoke(this, args);
                // A method with no arguments gets a null args array, hence a one-element record
                // holding just its name.
                Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                call[0] = method.getName();
                if (args != null)
                    System.arraycopy(args, 0, call, 1, args.length);
                calls.add(call);
                // Methods returning boolean answer true; all other methods answer null.
                return method.getReturnType() == boolean.class ? true : null;
            }));
        }

        /**
         * Blocks until a call with this name has been recorded, then takes that call out of the
         * list and returns it. The earliest matching call wins, because found is set only while it
         * is still empty.
         */
        Object[] waitFor(String name) throws InterruptedException {
            AtomicReference<Object[]> found = new AtomicReference<>();
            ReplacementServersTest.waitFor(() -> {
                synchronized (calls) {
                    for (Object[] c : calls) {
                        if (c[0].equals(name) && found.get() == null)
                            found.set(c);
                    }
                }
                return found.get() != null;
            });
            // Removing the taken record lets a second wait for the same name, as in the workbox
            // test, find the next such call instead of this one. remove(Object) compares arrays by
            // identity, so only this record is removed.
            calls.remove(found.get());
            return found.get();
        }
    }

    /**
     * Holds the stub account, gss and rest servers, built afresh for each test from the settings
     * in setUp.
     */
    StubServers servers;
    /**
     * Every client the helpers build goes here, so tearDown stops it even when a test fails
     * midway.
     */
    final List<Client> clients = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each user entry gives an email, a password and a display name, which the sign-ins with
        // secret and the name checks rely on. workspace.1 names a workspace and its members, while
        // contacts and permissions are keyed by email.
        Properties settings = new Properties();
        settings.setProperty("api_keys", API_KEY);
        settings.setProperty("user.1", "ann@example.com secret Ann Smith");
        settings.setProperty("user.2", "bob@example.com secret Bob Jones");
        settings.setProperty("user.3", "cy@example.com secret Cy Lee");
        settings.setProperty("workspace.1", "Support ann@example.com cy@example.com");
        settings.setProperty("contacts.ann@example.com", "bob@example.com");
        settings.setProperty("permissions.ann@example.com", "call.record call.screen_share");
        // The server context comes from TestTls, which also points the JVM trust store at its
        // certificate.
        servers = new StubServers(settings, TestTls.serverContextTrustedByThisRun());
    }

    @After
    public void tearDown() {
        // Clients are stopped before the servers close.
        for (Client c : clients)
            c.stop();
        servers.close();
    }

    /**
     * Builds an account client on the account server's port, with the given key and a recording
     * delegate.
     */
    private GaldrClient account(String apiKey, Recorder delegate) {
        GaldrClient c = new GaldrClient(new ConnectionConfiguration("127.0.0.1", servers.account.getPort(), true,
                "401", "429", apiKey));
        c.setDelegate(delegate.as(GaldrClientDelegate.class));
        clients.add(c);
        return c;
    }

    /**
     * Builds a call-session client for the gss server, always with the valid key.
     */
    private GssClient gss(Recorder delegate) {
        GssClient c = new GssClient(new ConnectionConfiguration("127.0.0.1", servers.gss.getPort(), false,
                "401", "116", API_KEY));
        c.setGssClientDelegate(delegate.as(GssClientDelegate.class));
        clients.add(c);
        return c;
    }

    /**
     * Blocks until the Deferred settles, then returns its value cast to the caller's type or
     * rethrows its error. A null success value is stored as the string "null" so the wait can tell
     * it apart from not yet settled; callers therefore get that string, not null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T await(Deferred deferred) throws Throwable {
        AtomicReference<Object> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        // Each block returns what it was given, so later blocks in the chain see the same value or
        // error.
        deferred.addBlocks((Callback<Object>) v -> {
            value.set(v == null ? "null" : v);
            return v;
        }, e -> {
            error.set(e);
            return e;
        });
        waitFor(() -> value.get() != null || error.get() != null);
        if (error.get() != null)
            throw error.get();
        return (T) value.get();
    }

    /**
     * Returns the Exception a Deferred fails with, and fails the test if it succeeds. Errors such
     * as a timeout's AssertionError are not caught, so they propagate out of this method.
     */
    private static Throwable failure(Deferred deferred) throws Throwable {
        try {
            await(deferred);
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("no failure");
    }

    /**
     * Polls the condition every 10 ms for up to 60 seconds. On each pass it runs everything queued
     * on the Robolectric main looper, so work posted there runs while the test thread waits.
     */
    public static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.get()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Auth and refresh tokens, as the sign-in chain gets them. */
    private static Object[] signIn(GaldrClient client, String email) throws Throwable {
        // The result array holds the auth token first and the refresh token second, as the tests
        // index it.
        return await(client.userAuthenticate(email, "secret", "device-1"));
    }

    /**
     * Signs in, reads the account and its workspaces, switches to the last listed workspace, and
     * searches contacts with the token the switch returns. The last listed workspace is the one
     * asserted to be named Support.
     */
    @Test
    public void signedInUserSwitchesWorkspaceAndFindsAContactThere() throws Throwable {
        GaldrClient ann = account(API_KEY, new Recorder());
        String token = (String) signIn(ann, "ann@example.com")[0];
        assertEquals("Ann Smith", this.<Account>await(ann.userGetInfo(token)).getName());
        List<Workspace> workspaces = await(ann.userGetWorkspaces(token));
        Workspace support = workspaces.get(workspaces.size() - 1);
        assertEquals("Support", support.getName());

        // The switch answers with an array whose first element is a token for that workspace; the
        // searches use it rather than the sign-in token.
        String inSupport = (String) this.<Object[]>await(ann.workspaceSwitch(token, support.getId()))[0];
        // Asks for page 1 with 10 per page; the query cy matches only the workspace member.
        PaginatedResult<BriefContact> found = await(ann.userSearchAllContacts(inSupport, "cy", 1, 10));

        assertEquals(1, found.getTotalEntries());
        assertEquals("Cy Lee", found.getEntries().get(0).getName());
        // Bob is a contact in any workspace, Cy only a member of this one.
        assertEquals(2, this.<PaginatedResult<?>>await(ann.userSearchAllContacts(inSupport, "", 1, 10)).getTotalEntries());
    }

    /**
     * A bad password and a key missing from api_keys must both surface as the client's auth-failed
     * error.
     */
    @Test
    public void wrongPasswordAndUnknownApiKeyFailAsTheClientMapsThem() throws Throwable {
        Throwable wrongPassword = failure(account(API_KEY, new Recorder())
                .userAuthenticate("ann@example.com", "nope", "device-1"));
        assertTrue(BallyhooExceptionDB.isAuthFailedException(wrongPassword));

        Throwable unknownKey = failure(account("other-key", new Recorder())
                .userAuthenticate("ann@example.com", "secret", "device-1"));
        assertTrue(BallyhooExceptionDB.isAuthFailedException(unknownKey));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() throws Throwable {
        GaldrClient ann = account(API_KEY, new Recorder());
        Object[] tokens = signIn(ann, "ann@example.com");
        // The account server maps each issued token to its user id, and expiring by that id makes
        // the current auth token stale.
        servers.account.expireTokens(servers.account.tokens.get(tokens[0]));

        // The stale token is refused with the expired-token error. Refreshing takes the old auth
        // token plus the refresh token and yields a new pair.
        assertTrue(BallyhooExceptionDB.isAuthTokenExpiredException(failure(ann.userGetInfo((String) tokens[0]))));
        Object[] fresh = await(ann.userRefreshToken((String) tokens[0], (String) tokens[1]));

        assertEquals("Ann Smith", this.<Account>await(ann.userGetInfo((String) fresh[0])).getName());
        // A refresh with a refresh token the server never issued is reported as impossible, not as
        // expired.
        assertTrue(BallyhooExceptionDB.isTokenRefreshImpossibleException(
                failure(ann.userRefreshToken((String) fresh[0], "unknown"))));
    }

    /**
     * The caller opens a session with the callee's user id and sends a video request. The callee
     * is notified through its delegate and accepts using two arguments from that event.
     */
    @Test
    public void videoRequestReachesTheCalleeAndTheAnswerReachesTheCaller() throws Throwable {
        Recorder annEvents = new Recorder();
        Recorder bobEvents = new Recorder();
        GaldrClient ann = account(API_KEY, annEvents);
        GaldrClient bob = account(API_KEY, bobEvents);
        String annToken = (String) signIn(ann, "ann@example.com")[0];
        // Sign-in returns tokens only, so the callee's numeric id is read back from the server's
        // token table.
        int bobId = servers.account.tokens.get((String) signIn(bob, "bob@example.com")[0]);
        ann.setUserId(servers.account.tokens.get(annToken));
        bob.setUserId(bobId);
        GaldrSession session = await(ann.sessionCreateWithContact(annToken, bobId));

        RequestInfo sent = await(ann.sessionSendVideoRequest(session.getToken()));
        // Element 3 of the event is the request id the caller sent, and element 5 is the caller as
        // a contact; elements 2 and 3 are what the accept call takes.
        Object[] requested = bobEvents.waitFor("clientSessionVideoRequested");
        assertEquals(sent.getRequestIds()[0], requested[3]);
        assertEquals("Ann Smith", ((BriefContact) requested[5]).getName());

        GssSessionAuth auth = await(bob.sessionAcceptVideoRequest((String) requested[2], (String) requested[3]));
        assertEquals(sent.getRequestIds()[0], annEvents.waitFor("clientSessionVideoRequestAccepted")[3]);
        // The accept result points at the gss server that the account server advertises.
        assertEquals(servers.account.gssUrl, auth.getGssServer());
    }

    /**
     * The sender asks by email and the recipient sees the request pushed. When the recipient
     * accepts, the sender is pushed the new contact.
     */
    @Test
    public void acceptedContactRequestMakesBothContactsAndTellsTheSender() throws Throwable {
        Recorder annAccountEvents = new Recorder();
        Recorder cyAccountEvents = new Recorder();
        GaldrClient ann = account(API_KEY, annAccountEvents);
        GaldrClient cy = account(API_KEY, cyAccountEvents);
        String annToken = (String) signIn(ann, "ann@example.com")[0];
        String cyToken = (String) signIn(cy, "cy@example.com")[0];
        ann.setUserId(servers.account.tokens.get(annToken));
        cy.setUserId(servers.account.tokens.get(cyToken));

        await(ann.contactRequestCreate(annToken, "cy@example.com", "Hello"));
        ContactRequest request = (ContactRequest) cyAccountEvents.waitFor("clientContactRequestAdded")[2];
        assertEquals("Ann Smith", request.getName());
        await(cy.contactRequestUpdate(cyToken, request.getId(), ContactRequestAction.ACCEPT));

        assertEquals("Cy Lee", ((BriefContact) annAccountEvents.waitFor("clientContactAdded")[2]).getName());
        // Afterwards a contact search by the recipient finds the sender once, and no incoming
        // requests remain.
        assertEquals(1, this.<PaginatedResult<?>>await(cy.userGetContacts(cyToken, "ann", 1, 10)).getTotalEntries());
        assertEquals(0, this.<ContactRequest[]>await(cy.contactRequestGetIncoming(cyToken)).length);
    }

    /**
     * Shared state for the call tests, filled by joinAnnAndBob; JUnit builds a fresh instance per
     * test, so none of it carries over between tests.
     */
    final Recorder annEvents = new Recorder();
    final Recorder bobEvents = new Recorder();
    GssClient annGss;
    GssClient bobGss;
    Access annAccess;
    Access bobAccess;
    String bobId;

    /** Ann and Bob are let in with access codes, as gss_info hands them out, and join one call. */
    private String joinAnnAndBob() throws Throwable {
        // Admission ties an access code to call-1, a user id and a display name. authenticate
        // trades the code for an Access that holds a token, an id and permissions.
        servers.gss.admit("code-ann", "call-1", "1", "Ann Smith");
        servers.gss.admit("code-bob", "call-1", "2", "Bob Jones");
        annGss = gss(annEvents);
        bobGss = gss(bobEvents);
        annAccess = await(annGss.authenticate("gss://127.0.0.1", "code-ann", ""));
        bobAccess = await(bobGss.authenticate("gss://127.0.0.1", "code-bob", ""));
        // The first access must list exactly one permission, owner.
        assertEquals(List.of("owner"), annAccess.getPermissions());
        HashMap<String, Object> params = new HashMap<>();
        params.put("ar_capable", false);
        // Both join call-1 with the same feature list and ar_capable set to false. Each join
        // response gives that participant's id, which the tests use in state paths and direct
        // streams.
        Integer[] features = {10, 11, 12, 13, 14, 15};
        GssSessionJoinResponse annJoin = await(annGss.join(annAccess.getToken(), "call-1", features, "Ann", params,
                "", "", "", "android"));
        bobId = this.<GssSessionJoinResponse>await(bobGss.join(bobAccess.getToken(), "call-1", features, "Bob", params,
                "", "", "", "android")).getId();
        // Returns the first participant's id; the second participant's id is kept in bobId.
        return annJoin.getId();
    }

    /**
     * After both join, each gets gssSessionReady, and one participant updates its own mic_on
     * state, which reaches the other. A batch update then reports, per command, whether it
     * applied.
     */
    @Test
    public void twoParticipantsJoinOneCallAndAStateChangeReachesTheOther() throws Throwable {
        String annId = joinAnnAndBob();
        GssSessionReadyInfo annReady = (GssSessionReadyInfo) annEvents.waitFor("gssSessionReady")[4];
        GssSessionReadyInfo bobReady = (GssSessionReadyInfo) bobEvents.waitFor("gssSessionReady")[4];
        // Both share one media session id, but each gets its own token.
        assertEquals(annReady.getOpenTokSessionId(), bobReady.getOpenTokSessionId());
        assertNotEquals(annReady.getOpenTokToken(), bobReady.getOpenTokToken());

        String path = "participants/" + annId + "/mic_on";
        await(annGss.updateState(annAccess.getToken(), new GssStateCommand(path, StateOperation.UPDATE, List.of(false))));

        GssStateCommand changed = (GssStateCommand) bobEvents.waitFor("gssClientStateChanged")[4];
        assertEquals(path, changed.getPath());
        // The update is sent as a one-element list, yet the pushed command carries the bare value
        // false.
        assertEquals(false, changed.getParameters());
        Object[] applied = await(bobGss.updateBatchState(bobAccess.getToken(), List.of(
                new GssStateCommand("participants/nobody/mic_on", StateOperation.UPDATE, List.of(true)),
                new GssStateCommand("role/params/frozen", StateOperation.UPDATE, List.of(true)))));
        // Results come back in command order: the path naming a participant who is not in the call
        // is not applied, while the role parameter is.
        assertFalse((Boolean) applied[0]);
        assertTrue((Boolean) applied[1]);
    }

    /**
     * Chat text sent by one participant arrives at the other as a ChatMessage. After one
     * participant ends the call, the other is told the video ended, and its access token no longer
     * names a valid session.
     */
    @Test
    public void chatReachesTheOtherAndEndingTheCallEndsItForThem() throws Throwable {
        joinAnnAndBob();
        await(annGss.sendChat(annAccess.getToken(), "call-1", "hello"));
        assertEquals("hello", ((ChatMessage) bobEvents.waitFor("gssChatMessageReceived")[4]).getBody());

        await(annGss.participantEndCall("call-1"));

        bobEvents.waitFor("gssSessionVideoEnded");
        assertTrue(BallyhooExceptionDB.isInvalidSessionException(failure(bobGss.info(bobAccess.getToken()))));
    }

    /**
     * A third user is admitted with its own code but waits in reception instead of joining. A
     * participant sees a push and the reception list, then accepts by user id, and the waiting
     * user is told its reception request is over.
     */
    @Test
    public void userWaitingInTheReceptionIsSeenListedAndAccepted() throws Throwable {
        joinAnnAndBob();
        servers.gss.admit("code-cy", "call-1", "3", "Cy Lee");
        Recorder cyEvents = new Recorder();
        GssClient cyGss = gss(cyEvents);
        Access cy = await(cyGss.authenticate("gss://127.0.0.1", "code-cy", ""));

        assertTrue(await(cyGss.receptionJoin(cy.getToken(), cy.getId(), "Cy")));
        ReceptionUser pushed = (ReceptionUser) annEvents.waitFor("gssReceptionRequested")[3];
        ReceptionUser[] waiting = await(annGss.receptionList(annAccess.getToken()));
        assertEquals("Cy", pushed.getDisplayName());
        // The reception request id is the waiting user's access id.
        assertEquals(cy.getId(), waiting[0].getRequestId());

        assertTrue(await(annGss.receptionAccept(annAccess.getToken(), waiting[0].getUserId())));
        Object[] cancelled = cyEvents.waitFor("gssReceptionCancelled");
        // The cancelled event's first three arguments are the call id, the user id given at
        // admission, and the access id.
        assertEquals(List.of("call-1", "3", cy.getId()), List.of(cancelled).subList(1, 4));
        // Accepting removes the user from the reception list.
        assertEquals(0, this.<ReceptionUser[]>await(annGss.receptionList(annAccess.getToken())).length);
    }

    /**
     * One participant requests a direct stream to the other, both join it, and a binary drawing
     * payload is relayed byte for byte. Leaving the stream tells the other who left which stream.
     */
    @Test
    public void drawingRelayedOnADirectStreamReachesTheOtherUntilTheStreamIsLeft() throws Throwable {
        String annId = joinAnnAndBob();
        String streamId = await(annGss.requestDirectStream(annAccess.getToken(), bobId));
        assertEquals(streamId, bobEvents.waitFor("gssStreamRequested")[4]);
        await(bobGss.joinDirectStream(bobAccess.getToken(), streamId));
        await(annGss.joinDirectStream(annAccess.getToken(), streamId));

        // Uses 20 KiB of seeded random bytes, so any loss or reordering in transit fails the byte
        // comparison.
        byte[] points = new byte[20 * 1024];
        new Random(3).nextBytes(points);
        // Its last byte starts the boundary that follows it.
        points[points.length - 1] = '-';
        // The payload goes out with a message type and two parameters, and the sender gets true
        // back as the answer value.
        Payload<?> answer = await(annGss.sendDirectStream(streamId, "curve_image_points",
                new Object[] {"uid-1", "#ff0000"}, new ByteArrayInputStream(points), 60));
        assertEquals(true, answer.getValue());
        Object[] message = bobEvents.waitFor("gssStreamMessage");
        assertEquals("curve_image_points", message[2]);
        // The receiver's event carries the type at index 2 and the body, as a stream, at index 5.
        assertArrayEquals(points, ((InputStream) message[5]).readAllBytes());

        await(annGss.leaveDirectStream(annAccess.getToken(), streamId));
        Object[] closed = bobEvents.waitFor("gssStreamClosed");
        assertEquals(List.of(annId, streamId), List.of(closed[3], closed[4]));
    }

    /**
     * A 40 KiB seeded image is given an id, uploaded under that id by one participant, and
     * downloaded unchanged by the other.
     */
    @Test
    public void fileSharedInACallIsUploadedAndDownloadedWhole() throws Throwable {
        joinAnnAndBob();
        byte[] photo = new byte[40 * 1024];
        new Random(5).nextBytes(photo);
        // The id is requested with a mime type, a name and the byte length before any upload.
        String id = await(annGss.generateResourceId(annAccess.getToken(), "image/png", "photo", photo.length));

        await(annGss.uploadResourceWithId(annAccess.getToken(), id, new ByteArrayInputStream(photo), 1, null));
        InputStream download = await(bobGss.getResource(bobAccess.getToken(), id, null));

        assertArrayEquals(photo, download.readAllBytes());
    }

    /**
     * The REST client is a process-wide singleton, so its key and host are set inside the test. A
     * token from a fresh sign-in reads that user's permissions from setUp, in order, and an
     * unknown token fails with an invalid-token message.
     */
    @Test
    public void restClientReadsTheUsersPermissions() throws Throwable {
        String token = (String) signIn(account(API_KEY, new Recorder()), "ann@example.com")[0];
        FermataClient.getInstance().setApiKey(API_KEY);
        FermataClient.getInstance().setHost(servers.rest.getUrl());

        assertEquals(List.of("call.record", "call.screen_share"), await(FermataClient.getInstance().getUserPermissions(token)));
        assertTrue(failure(FermataClient.getInstance().getUserPermissions("unknown")).getMessage().contains("invalid token"));
    }

    /**
     * One user creates a workbox with the other as participant, sends a message, and closes the
     * box; the other user is pushed each change.
     */
    @Test
    public void workboxMessageReachesTheOtherParticipantAndClosingShowsClosed() throws Throwable {
        Recorder bobEvents = new Recorder();
        GaldrClient ann = account(API_KEY, new Recorder());
        GaldrClient bob = account(API_KEY, bobEvents);
        String annToken = (String) signIn(ann, "ann@example.com")[0];
        String bobToken = (String) signIn(bob, "bob@example.com")[0];
        int bobId = servers.account.tokens.get(bobToken);
        ann.setUserId(servers.account.tokens.get(annToken));
        bob.setUserId(bobId);
        // The returned map holds the workbox id and a token for the creator; the other participant
        // gets a token by fetching the box by id.
        Map<String, Object> box = await(ann.createWorkbox(annToken, new Integer[] {bobId}, "Leak"));
        // Element 3 of remoteWorkboxUpdated is the box status.
        assertEquals("created", bobEvents.waitFor("remoteWorkboxUpdated")[3]);

        await(ann.sendWorkboxMessage((String) box.get("token"), "text", "pipe fixed", "", new Date(), 0, "", false));
        Object[] pushed = bobEvents.waitFor("remoteWorkboxMessageUpdated");
        assertEquals(box.get("id"), pushed[2]);
        Map<String, Object> bobBox = await(bob.getWorkboxById(bobToken, (Integer) box.get("id")));
        Object[] history = await(bob.getWorkboxMessageRecentHistory((String) bobBox.get("token"), 10));
        // The message sent by the creator counts as one unread message for the other participant.
        assertEquals(1, bobBox.get("unread_count"));
        assertEquals("pipe fixed", ((Map<?, ?>) history[0]).get("body"));

        assertEquals("closed", this.<Map<?, ?>>await(ann.closeWorkbox((String) box.get("token"))).get("status"));
        // This second wait finds the closed update because waitFor removed the earlier created
        // one.
        assertEquals("closed", bobEvents.waitFor("remoteWorkboxUpdated")[3]);
        assertEquals("closed", this.<Map<?, ?>>await(bob.getWorkboxByToken((String) bobBox.get("token"))).get("status"));
    }
}
