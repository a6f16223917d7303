package com.renvevex.lime.hlsdk.models.galdr;

import static com.renvevex.libballyhooj.comm.ReplacementServersTest.await;
import static com.renvevex.libballyhooj.comm.ReplacementServersTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.ReplacementServersTest;
import com.renvevex.libballyhooj.comm.ShadowSSLCertificateSocketFactory;
import com.renvevex.libballyhooj.comm.TestTls;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.WorkboxMessageUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.WorkboxUpdatedEvent;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.misc.Environment;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.stubs.server.StubServers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Workboxes and diagnostics through the SDK's account client, signed in at the in-process account server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
public class WorkboxAndDiagnosticsJobTest {
    private static final String API_KEY = "test-key";

    private StubServers servers;
    private HLGaldrClient galdr;
    private GaldrClient bob;
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    private final List<Object[]> bobPushes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("api_keys", API_KEY);
        settings.setProperty("user.1", "ann@example.com secret Ann Smith");
        settings.setProperty("user.2", "bob@example.com secret Bob Jones");
        settings.setProperty("workspace.1", "Acme ann@example.com bob@example.com");
        servers = new StubServers(settings, TestTls.serverContextTrustedByThisRun());
        EventBus.getDefault().register(this);
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefsUtil.Companion.saveSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST, "127.0.0.1");
        SharedPrefsUtil.Companion.saveSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST_PORT,
                servers.account.getPort());
        galdr = HLClient.INSTANCE.getHlGaldrClient();
        galdr.startUp(context, Environment.ENVIRONMENT_CONFIG.get(Environment.DEFAULT_DATACENTER.getLabel())
                .get("ballyhoo_host"), 443, API_KEY);
        galdr.authManager.authenticate("ann@example.com", "secret");
        waitFor(() -> galdr.authManager.getAuthenticationStatus() == AuthenticationStatus.PASSED_DISCLAIMER_CHECK);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (bob != null)
            bob.stop();
        HLClient.INSTANCE.stopGaldrClient();
        servers.close();
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Test
    public void workboxMessageReachesTheOtherParticipantAndTheirReplyAndClosingArriveAsEvents() throws Throwable {
        String bobToken = signInBob();
        int bobId = servers.account.tokens.get(bobToken);
        Map<String, Object> box = await(galdr.createWorkbox(new Integer[] {bobId}, "Leak"));
        await(galdr.sendWorkboxMessage((String) box.get("token"), "pipe fixed", "", new Date(), 0, "", false));
        assertEquals("pipe fixed", ((Map<?, ?>) push("remoteWorkboxMessageUpdated")[5]).get("body"));

        Map<String, Object> bobBox = await(bob.getWorkboxById(bobToken, (Integer) box.get("id")));
        await(bob.sendWorkboxMessage((String) bobBox.get("token"), "text", "thanks", "", new Date(), 0, "", false));
        WorkboxMessageUpdatedEvent reply = event(WorkboxMessageUpdatedEvent.class);
        assertEquals(box.get("id"), reply.getWorkboxId());
        assertEquals("thanks", reply.getRawMessage().get("body"));
        assertEquals(1, reply.getUnreadMessagesCount());

        await(bob.closeWorkbox((String) bobBox.get("token")));
        assertEquals("closed", event(WorkboxUpdatedEvent.class).getAction());
        assertEquals("closed", ReplacementServersTest.<Map<?, ?>>await(galdr.getWorkboxById((Integer) box.get("id"))).get("status"));
    }

    @Test
    public void diagnosticEventsReachTheServerAndItsLogRequestUploadsTheLog() throws Throwable {
        galdr.sendUserLogEvent(LogLevel.INFO, "entered in call screen.");
        HLGssVideoManager.INSTANCE.getStatsReporter().stopReporting();
        Map<String, Object> log = find(servers.account.analytics, e -> "user.log".equals(e.get("Type")));
        assertEquals("entered in call screen.", log.get("Log"));
        assertEquals(galdr.getCurrentUser().getId(), log.get("UserId"));
        find(servers.account.analytics, e -> "call.network".equals(e.get("Type")));

        Log.i("WorkboxAndDiagnostics", "a line of this run's log");
        servers.account.push(s -> galdr.getCurrentUser().getId().equals(s.owner), "diagnostic_get_logs", "1500000000.123000");
        HashMap<String, Object> file = find(servers.account.logFiles, f -> true);
        assertEquals("1500000000.123000", file.get("message"));
        assertTrue(new String((byte[]) file.get("bytes"), StandardCharsets.UTF_8).contains("a line of this run's log"));
    }

    private String signInBob() throws Throwable {
        bob = new GaldrClient(new ConnectionConfiguration("127.0.0.1", servers.account.getPort(), true, "401", "429", API_KEY));
        bob.setDelegate((GaldrClientDelegate) Proxy.newProxyInstance(GaldrClientDelegate.class.getClassLoader(),
                new Class<?>[] {GaldrClientDelegate.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(this, args);
                    Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                    call[0] = method.getName();
                    if (args != null)
                        System.arraycopy(args, 0, call, 1, args.length);
                    bobPushes.add(call);
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        String token = (String) ReplacementServersTest.<Object[]>await(bob.userAuthenticate("bob@example.com", "secret", "device-2"))[0];
        bob.setUserId(servers.account.tokens.get(token));
        return token;
    }

    private Object[] push(String name) throws InterruptedException {
        return find(bobPushes, c -> c[0].equals(name));
    }

    private <T> T event(Class<T> type) throws InterruptedException {
        return type.cast(find(events, type::isInstance));
    }

    private static <T> T find(List<T> list, Predicate<T> match) throws InterruptedException {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            synchronized (list) {
                for (T t : list) {
                    if (match.test(t))
                        found.set(t);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }
}
