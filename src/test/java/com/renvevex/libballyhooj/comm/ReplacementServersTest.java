package com.renvevex.libballyhooj.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvevex.libballyhooj.comm.models.CommandRequest;
import com.renvevex.libballyhooj.comm.models.Payload;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.stubs.server.AccountServer;
import com.renvevex.stubs.server.StubServers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The client stack against the replacement servers, as the account (TLS) and call-session clients use it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
public class ReplacementServersTest {
    static final String API_KEY = "test-key";

    /** Takes the pushes that the account and call-session clients handle. */
    public static class PushClient extends Client {
        final List<Object[]> pushes = Collections.synchronizedList(new ArrayList<>());

        PushClient(int port, String apiVersion, String apiKey, boolean tls) {
            super(new ConnectionConfiguration("127.0.0.1", port, tls, "401", apiVersion, apiKey));
        }

        private boolean remoteSessionVideoRequested(CommandRequest r, Serializable userId, String token,
                                                    String requestId, String fromUserId, HashMap<String, Object> contact) {
            return pushes.add(new Object[] {"video_requested", token, requestId, contact.get("name")});
        }

        private boolean remoteSessionVideoRequestAccepted(CommandRequest r, Serializable userId, String token,
                                                          String requestId, String byUserId) {
            return pushes.add(new Object[] {"video_request_accepted", requestId});
        }

        private boolean remoteSessionReady(CommandRequest r, String sessionKey, String fromKey, String fromName,
                                           String videoSessionId, String videoToken, Integer flags,
                                           Map<String, Object> state, String group, Integer schema, Integer priority) {
            return pushes.add(new Object[] {"session_ready", videoSessionId, videoToken, state});
        }

        private boolean remoteStateChanged(CommandRequest r, String sessionKey, String fromKey, String fromName,
                                           String path, String op, Object value, String group, Integer schema) {
            return pushes.add(new Object[] {"state_changed", path, op, value});
        }

        Object[] waitForPush(String name) throws InterruptedException {
            AtomicReference<Object[]> found = new AtomicReference<>();
            waitFor(() -> {
                synchronized (pushes) {
                    for (Object[] p : pushes) {
                        if (p[0].equals(name) && found.get() == null)
                            found.set(p);
                    }
                }
                return found.get() != null;
            });
            pushes.remove(found.get());
            return found.get();
        }
    }

    StubServers servers;
    final List<Client> clients = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("api_keys", API_KEY);
        settings.setProperty("user.1", "ann@example.com secret Ann Smith");
        settings.setProperty("user.2", "bob@example.com secret Bob Jones");
        settings.setProperty("user.3", "cy@example.com secret Cy Lee");
        settings.setProperty("workspace.1", "Support ann@example.com cy@example.com");
        settings.setProperty("contacts.ann@example.com", "bob@example.com");
        servers = new StubServers(settings, TestTls.serverContextTrustedByThisRun());
    }

    @After
    public void tearDown() {
        for (Client c : clients)
            c.stop();
        servers.close();
    }

    private PushClient account(String apiKey) {
        PushClient c = new PushClient(servers.account.getPort(), "429", apiKey, true);
        clients.add(c);
        return c;
    }

    private PushClient gss() {
        PushClient c = new PushClient(servers.gss.getPort(), "116", API_KEY, false);
        clients.add(c);
        return c;
    }

    private static Object call(Client client, String name, Object... args) throws Throwable {
        Deferred deferred = client.doRemoteMethod(new CommandRequest(name, args), 30);
        AtomicReference<Object> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        deferred.addBlocks((Callback<Payload<?>>) p -> {
            value.set(p.getValue() == null ? "null" : p.getValue());
            return p;
        }, e -> {
            error.set(e);
            return e;
        });
        waitFor(() -> value.get() != null || error.get() != null);
        if (error.get() != null)
            throw error.get();
        return value.get();
    }

    private static BallyhooException fault(Client client, String name, Object... args) throws Throwable {
        try {
            call(client, name, args);
        } catch (BallyhooException e) {
            return e;
        }
        throw new AssertionError("no fault from " + name);
    }

    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.get()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String signIn(Client client, String email) throws Throwable {
        return (String) ((Object[]) call(client, "user_authenticate", email, "secret", "device-1"))[0];
    }

    @Test
    public void signedInUserSwitchesWorkspaceAndFindsAContactThere() throws Throwable {
        PushClient ann = account(API_KEY);
        String token = signIn(ann, "ann@example.com");
        assertEquals("Ann Smith", ((Map<?, ?>) call(ann, "user_get_info", token)).get("name"));
        Object[] workspaces = (Object[]) call(ann, "user_get_workspaces", token);
        Map<?, ?> support = (Map<?, ?>) workspaces[workspaces.length - 1];
        assertEquals("Support", support.get("name"));

        String inSupport = (String) ((Object[]) call(ann, "workspace_switch", token, support.get("id")))[0];
        Map<?, ?> page = (Map<?, ?>) call(ann, "user_search_all_contacts", inSupport, "cy", 1, 10);

        assertEquals(1, page.get("total_entries"));
        assertEquals("Cy Lee", ((Map<?, ?>) ((Object[]) page.get("entries"))[0]).get("name"));
        // Bob is a contact in any workspace, Cy only a member of this one.
        assertEquals(2, ((Map<?, ?>) call(ann, "user_search_all_contacts", inSupport, "", 1, 10)).get("total_entries"));
        assertEquals(1, ((Map<?, ?>) call(ann, "user_search_contacts", inSupport, "", 1, 10)).get("total_entries"));
    }

    @Test
    public void wrongPasswordAndUnknownApiKeyFailAsTheClientMapsThem() throws Throwable {
        BallyhooException wrongPassword = fault(account(API_KEY), "user_authenticate", "ann@example.com", "nope", "d");
        assertTrue(BallyhooExceptionDB.isAuthFailedException(wrongPassword));

        BallyhooException unknownKey = fault(account("other-key"), "user_authenticate", "ann@example.com", "secret", "d");
        assertTrue(BallyhooExceptionDB.isAuthFailedException(unknownKey));
    }

    @Test
    public void expiredTokenRefreshesOnceAndTheCallSucceedsOnRetry() throws Throwable {
        PushClient ann = account(API_KEY);
        Object[] tokens = (Object[]) call(ann, "user_authenticate", "ann@example.com", "secret", "d");
        servers.account.expireTokens(servers.account.tokens.get(tokens[0]));

        BallyhooException expired = fault(ann, "user_get_info", tokens[0]);
        assertTrue(BallyhooExceptionDB.isAuthTokenExpiredException(expired));
        Object[] fresh = (Object[]) call(ann, "user_refresh_token", tokens[0], tokens[1]);

        assertEquals("Ann Smith", ((Map<?, ?>) call(ann, "user_get_info", fresh[0])).get("name"));
        // A refresh token works once.
        assertTrue(BallyhooExceptionDB.isTokenRefreshImpossibleException(
                fault(ann, "user_refresh_token", fresh[0], tokens[1])));
    }

    @Test
    public void videoRequestReachesTheCalleeAndTheAnswerReachesTheCaller() throws Throwable {
        PushClient ann = account(API_KEY);
        PushClient bob = account(API_KEY);
        String annToken = signIn(ann, "ann@example.com");
        Map<?, ?> session = (Map<?, ?>) call(ann, "session_create_with_contact", annToken,
                servers.account.tokens.get(signIn(bob, "bob@example.com")));

        Map<?, ?> sent = (Map<?, ?>) call(ann, "session_send_video_request", session.get("token"), "", "", "", "");
        Object[] requested = bob.waitForPush("video_requested");
        assertEquals("Ann Smith", requested[3]);
        assertEquals(((Object[]) sent.get("request_ids"))[0], requested[2]);

        Map<?, ?> auth = (Map<?, ?>) call(bob, "session_accept_video_request", requested[1], requested[2]);
        assertEquals(requested[2], ann.waitForPush("video_request_accepted")[1]);
        assertEquals(servers.account.gssUrl, ((Map<?, ?>) auth.get("gss_info")).get("server"));
        // The request is answered once.
        assertEquals(AccountServer.INVALID_METHOD_PARAMETER,
                fault(bob, "session_accept_video_request", requested[1], requested[2]).getErrorCode());
    }

    @Test
    public void twoParticipantsJoinOneCallAndAStateChangeReachesTheOther() throws Throwable {
        PushClient annAccount = account(API_KEY);
        PushClient bobAccount = account(API_KEY);
        String annToken = signIn(annAccount, "ann@example.com");
        String bobToken = signIn(bobAccount, "bob@example.com");
        Map<?, ?> session = (Map<?, ?>) call(annAccount, "session_create_with_contact", annToken,
                servers.account.tokens.get(bobToken));
        Map<?, ?> bobSession = (Map<?, ?>) call(bobAccount, "session_get_by_id", bobToken, session.get("id"));
        String annCode = gssCode(call(annAccount, "session_get_session_auth", session.get("token")));
        String bobCode = gssCode(call(bobAccount, "session_get_session_auth", bobSession.get("token")));

        PushClient ann = gss();
        PushClient bob = gss();
        Map<?, ?> annAccess = (Map<?, ?>) call(ann, "authenticate", "url", annCode, "");
        Map<?, ?> bobAccess = (Map<?, ?>) call(bob, "authenticate", "url", bobCode, "");
        assertEquals("owner", ((Object[]) annAccess.get("permissions"))[0]);
        Map<String, Object> params = new HashMap<>();
        params.put("ar_capable", false);
        Object[] features = {10, 11, 12, 13, 14, 15};
        Map<?, ?> annJoin = (Map<?, ?>) call(ann, "join", annAccess.get("token"), session.get("id"), features, "Ann", params, "", "", "", "android");
        call(bob, "join", bobAccess.get("token"), session.get("id"), features, "Bob", params, "", "", "", "android");
        Object[] annReady = ann.waitForPush("session_ready");
        Object[] bobReady = bob.waitForPush("session_ready");
        assertEquals(annReady[1], bobReady[1]);
        assertNotEquals(annReady[2], bobReady[2]);
        assertEquals(2, ((Map<?, ?>) ((Map<?, ?>) bobReady[3]).get("participants")).size());

        String path = "participants/" + annJoin.get("id") + "/mic_on";
        call(ann, "update_state", annAccess.get("token"), path, "update", new Object[] {false});

        Object[] changed = bob.waitForPush("state_changed");
        assertEquals(path, changed[1]);
        assertEquals(false, changed[3]);
        Object[] applied = (Object[]) call(bob, "update_batch_state", bobAccess.get("token"), new Object[] {
                new Object[] {"participants/nobody/mic_on", "update", new Object[] {true}},
                new Object[] {"role/params/frozen", "update", new Object[] {true}}});
        assertFalse((Boolean) applied[0]);
        assertTrue((Boolean) applied[1]);
    }

    private static String gssCode(Object auth) {
        return (String) ((Map<?, ?>) ((Map<?, ?>) auth).get("gss_info")).get("token");
    }
}
