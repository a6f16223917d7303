package com.renvevex.lime.hlsdk.models.galdr;

import static com.renvevex.libballyhooj.comm.ReplacementServersTest.await;
import static com.renvevex.libballyhooj.comm.ReplacementServersTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.HLLink;
import com.renvevex.libballyhooj.client.models.LinkInfo;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.ShadowSSLCertificateSocketFactory;
import com.renvevex.libballyhooj.comm.TestTls;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.RecentCallsRefreshedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.misc.Environment;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState;
import com.renvevex.stubs.server.StubServers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Profile, links and post-call data through the SDK's account client, signed in at the in-process account server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
public class AccountDataJobsTest {
    private static final String API_KEY = "test-key";

    private StubServers servers;
    private HLGaldrClient galdr;
    private Context context;
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    private final List<Object[]> bobPushes = Collections.synchronizedList(new ArrayList<>());
    private GaldrClient bob;
    private int annId;
    private int acme;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("api_keys", API_KEY);
        settings.setProperty("user.1", "ann@example.com secret Ann Smith");
        settings.setProperty("user.2", "bob@example.com secret Bob Jones");
        settings.setProperty("workspace.1", "Acme ann@example.com bob@example.com");
        servers = new StubServers(settings, TestTls.serverContextTrustedByThisRun());
        annId = userId("ann@example.com");
        acme = servers.account.workspaces.size();
        EventBus.getDefault().register(this);
        context = RuntimeEnvironment.getApplication();
        SharedPrefsUtil.Companion.saveSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST, "127.0.0.1");
        SharedPrefsUtil.Companion.saveSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST_PORT,
                servers.account.getPort());
        galdr = HLClient.INSTANCE.getHlGaldrClient();
        galdr.startUp(context, Environment.ENVIRONMENT_CONFIG.get(Environment.DEFAULT_DATACENTER.getLabel())
                .get("ballyhoo_host"), 443, API_KEY);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (bob != null)
            bob.stop();
        HLClient.INSTANCE.stopCurrentCall();
        ThemeManager.getInstance().setMainColor(context, null, false);
        galdr.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
        servers.close();
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Test
    public void profileChangesAreReadBackAndSignInTakesTheEnterpriseBrandColour() throws Throwable {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> branding = (HashMap<String, Object>) servers.account.enterprises.get(acme).get("branding");
        branding.put("enabled", true);
        branding.put("accent_color", "#E53935");
        signIn();
        assertEquals(Color.parseColor("#E53935"), (int) ThemeManager.getInstance().getMainColor());
        BrandingV421 served = await(galdr.getUserBranding(acme));
        assertEquals(Color.parseColor("#E53935"), (int) served.getAccentColor());

        await(galdr.setUserTitle("Field engineer"));
        await(galdr.setUserLocation("Oslo"));
        Account account = await(galdr.updateUserInfo(galdr.getCurrentUser()));
        assertEquals("Field engineer", account.getTitle());
        assertEquals("Oslo", account.getLocation());
    }

    @Test
    public void createdLinkResolvesToItsCreatorsSessionAndTheHelpSpaceUrlUsesTheAppLinkHost() throws Throwable {
        signIn();
        HLLink link = await(galdr.createLink(LinkType.ONE_TIME_USE, "Bob Jones"));
        LinkInfo info = await(galdr.getLinkInfo(link.getSignature()));
        assertEquals(annId, ((Number) info.linkCreator.getId()).intValue());
        assertTrue(servers.account.rooms.containsKey(info.session.getId()));

        await(galdr.getUserHelpSpaceUrl());
        String host = Environment.ENVIRONMENT_CONFIG.get(Environment.DEFAULT_DATACENTER.getLabel())
                .get(Environment.APP_LINK_HOST);
        assertTrue(galdr.getCurrentUser().getHelpSpaceUrlForGaldr().startsWith("https://" + host + "/"));
        assertTrue(servers.account.rooms.containsKey(galdr.getCurrentUser().getHelpSpaceSessionId()));
    }

    @Test
    public void ratingTagsAndCommentsOfACallAreStoredAndTheRecentCallsCarryThem() throws Throwable {
        signIn();
        bob = new GaldrClient(new ConnectionConfiguration("127.0.0.1", servers.account.getPort(), true,
                "401", "429", API_KEY));
        bob.setDelegate((GaldrClientDelegate) Proxy.newProxyInstance(GaldrClientDelegate.class.getClassLoader(),
                new Class<?>[] {GaldrClientDelegate.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(this, args);
                    if (method.getName().equals("clientSessionVideoRequested"))
                        bobPushes.add(args);
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        await(bob.userAuthenticate("bob@example.com", "secret", "device-2"));
        GaldrSession session = await(galdr.createSessionWithContact(userId("bob@example.com")));
        RequestInfo sent = await(galdr.getClient().sessionSendVideoRequest(session.getToken()));
        waitFor(() -> !bobPushes.isEmpty());
        await(bob.sessionAcceptVideoRequest((String) bobPushes.get(0)[1], sent.getRequestIds()[0]));

        await(galdr.updateRecentCalls());
        assertTrue(seen(RecentCallsRefreshedEvent.class));
        String callId = galdr.getRecentCalls().get(0).getCallId();

        await(galdr.setCallRating(callId, 4));
        await(galdr.addCallComment(callId, "Pump replaced"));
        events.clear();
        await(galdr.setCallTags(callId, new String[] {"repair", "install"}));
        waitFor(() -> seen(RecentCallsRefreshedEvent.class));

        assertEquals(List.of(4), servers.account.callNotes.get(callId).get("rating"));
        assertArrayEquals(new String[] {"install", "repair"}, await(galdr.getCallTags(callId)));
        CallComment[] comments = await(galdr.getCallComments(callId));
        assertEquals("Pump replaced", comments[0].getComment());
        assertEquals("Ann Smith", comments[0].getAuthorName());
        RecentCall call = galdr.getRecentCalls().get(0);
        assertEquals(callId, call.getCallId());
        assertEquals(2, call.getTags().length);
    }

    /** Signs in and waits for the user refresh that sign-in starts on its own. */
    private void signIn() throws InterruptedException {
        galdr.authManager.authenticate("ann@example.com", "secret");
        waitFor(() -> seen(RefreshUserEvent.class));
        synchronized (events) {
            assertTrue(events.stream().allMatch(e -> !(e instanceof RefreshUserEvent) || ((RefreshUserEvent) e).success));
        }
        assertEquals(AuthenticationStatus.PASSED_DISCLAIMER_CHECK, galdr.authManager.getAuthenticationStatus());
        events.clear();
    }

    private boolean seen(Class<?> type) {
        synchronized (events) {
            return events.stream().anyMatch(type::isInstance);
        }
    }

    private int userId(String email) {
        for (Object id : servers.account.users.keySet()) {
            if (servers.account.users.get(id).get("email").equals(email))
                return (Integer) id;
        }
        throw new AssertionError(email);
    }
}
