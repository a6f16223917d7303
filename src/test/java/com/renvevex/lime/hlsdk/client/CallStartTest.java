package com.renvevex.lime.hlsdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.ShadowSSLCertificateSocketFactory;
import com.renvevex.libballyhooj.comm.TestTls;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.lime.hlsdk.HLConstants;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;
import com.renvevex.lime.hlsdk.di.SdkComponentHolder;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.renvevex.stubs.server.StubServers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.jdeferred2.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The host app's side of the SDK: set it up, start a call, stop it, hear how it ended. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
public class CallStartTest {
    static final String API_KEY = "test-key";

    /** The host's delegate: notes each call end it hears of. */
    static class Host implements HLClientDelegate {
        final List<String> ended = Collections.synchronizedList(new ArrayList<>());
        @Override public void onCallEnded(HLCall call, String reason) { ended.add(call.getSessionId() + " " + reason); }
        @Override public void onScreenCaptured(HLCall call, Bitmap image) { }
        @Override public void onInviteThirdParticipant() { }
        @Override public void onShareKnowledge() { }
        @Override public void onSelectKnowledgeQuickOverlay() { }
        @Override public boolean isMinimizeCallEnabled() { return true; }
        @Override public boolean isShareKnowledgeEnabled() { return false; }
        @Override public boolean isShareQuickKnowledgeEnabled() { return false; }
    }

    /** The host's own in-call service. */
    public static class HostInCallService extends DefaultInCallService { }

    final Application app = RuntimeEnvironment.getApplication();
    final HLClient client = HLClient.INSTANCE;
    final Host host = new Host();
    final List<com.renvevex.libballyhooj.comm.Client> others = new ArrayList<>();
    StubServers servers;
    String annToken;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("api_keys", API_KEY);
        settings.setProperty("user.1", "ann@example.com secret Ann Smith");
        settings.setProperty("permissions.ann@example.com", "call.record call.screen_share");
        servers = new StubServers(settings, TestTls.serverContextTrustedByThisRun());
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST, "127.0.0.1");
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST_PORT, servers.account.getPort());
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_FERMATA_HOST, servers.rest.getUrl());
        // The host app signed Ann in itself and hands her token to the SDK.
        GaldrClient signIn = new GaldrClient(new ConnectionConfiguration("127.0.0.1", servers.account.getPort(), true,
                "401", "429", API_KEY));
        signIn.setDelegate(quiet(GaldrClientDelegate.class));
        others.add(signIn);
        annToken = (String) CallStartTest.<Object[]>await(signIn.userAuthenticate("ann@example.com", "secret", "device-1"))[0];
        servers.gss.admit("code-ann", "call-1", "1", "Ann Smith");
    }

    @After
    public void tearDown() {
        if (HLGssVideoManager.INSTANCE.isActive())
            client.stopCurrentCall();
        client.setDeferredObject(null);
        client.setHLClientDelegate(null);
        client.setInCallService(DefaultInCallService.class);
        client.stopGaldrClient();
        for (com.renvevex.libballyhooj.comm.Client c : others)
            c.stop();
        servers.close();
    }

    /** A delegate for the other clients that accepts every call. */
    static <T> T quiet(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null));
    }

    static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.get()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T await(Deferred deferred) throws Exception {
        AtomicReference<Object> value = new AtomicReference<>();
        deferred.addBlocks((Callback<Object>) v -> {
            value.set(v);
            return v;
        }, e -> {
            value.set(e);
            return e;
        });
        waitFor(() -> value.get() != null);
        if (value.get() instanceof Exception)
            throw (Exception) value.get();
        return (T) value.get();
    }

    private HLCall annsCall(String accessCode, boolean startInMiniView) {
        return new HLCall.Builder()
                .sessionId("call-1")
                .sessionToken(accessCode)
                .userToken(annToken)
                .gssUrl("gss://127.0.0.1:" + servers.gss.getPort())
                .helplightningAPIKey(API_KEY)
                .localUserDisplayName("Ann")
                .startInMiniView(startInMiniView)
                .build();
    }

    private Map<String, Object> startAnnsCall(boolean startInMiniView) throws Exception {
        return start(annsCall("code-ann", startInMiniView));
    }

    /** Starts a call as the host app does and waits for the promise to settle. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> start(HLCall call) throws Exception {
        client.init(app);
        client.setHLClientDelegate(host);
        AtomicReference<Object> settled = new AtomicReference<>();
        Promise<Object, Object, Object> promise = (Promise<Object, Object, Object>) client.startCall(call, app);
        promise.then(settled::set).fail(settled::set);
        waitFor(() -> settled.get() != null);
        if (settled.get() instanceof Exception)
            throw (Exception) settled.get();
        return (Map<String, Object>) settled.get();
    }

    @Test
    public void initBuildsTheSdkGraphAndWatchesTheNetwork() throws Exception {
        List<String> heard = new ArrayList<>();
        NetworkAndInternetStateManager.OnConnectivityListener listener = new NetworkAndInternetStateManager.OnConnectivityListener() {
            @Override public void onConnectivityLost() { heard.add("lost"); }
            @Override public void onConnectivityRestored() { heard.add("restored"); }
        };
        NetworkAndInternetStateManager.INSTANCE.registerForConnectivityListener(listener);

        client.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        heard.clear();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onLost(connectivity.getActiveNetwork());
        shadowOf(Looper.getMainLooper()).idle();
        NetworkAndInternetStateManager.INSTANCE.unRegisterForConnectivityListener(listener);

        assertEquals(app, SdkComponentHolder.INSTANCE.getSdkComponent().getContext());
        assertEquals(List.of("lost"), heard);
        assertFalse(NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable());
        assertFalse(client.isCallMinimized());
    }

    @Test
    public void hostsServiceStartsTheCallInTheMiniViewItsDelegateAllows() throws Exception {
        client.setInCallService(HostInCallService.class);

        startAnnsCall(true);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HostInCallService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(HLConstants.ACTION_START_MINI_VIEW, false));
        assertTrue(client.getHlCallDelegateImpl().isMinimizeCallEnabled());
    }

    @Test
    public void startCallSignsInJoinsAndOpensTheCallScreen() throws Exception {
        Map<String, Object> info = startAnnsCall(false);

        assertEquals("call-1", info.get(HLClientBase.HL_CALL_INFO_ID));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(InCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("call-1", started.getStringExtra("call_id"));
        assertEquals("Ann Smith", client.getCurrentUser().getName());
        assertTrue(HLPermissions.check("call.screen_share"));
        assertTrue(HLGssVideoManager.INSTANCE.isInCall());
    }

    @Test
    public void callTheSessionServerRefusesFailsTheStartAndTheNextCallStarts() throws Exception {
        try {
            start(annsCall("unknown-code", false));
            throw new AssertionError("the start did not fail");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unknown access code"));
        }
        assertEquals(1, host.ended.size());
        assertNull(shadowOf(app).getNextStartedActivity());

        assertEquals("call-1", startAnnsCall(false).get(HLClientBase.HL_CALL_INFO_ID));
    }

    @Test
    public void stopCurrentCallLeavesTheSessionAndTellsTheHost() throws Exception {
        startAnnsCall(false);

        client.stopCurrentCall();

        waitFor(() -> !servers.gss.calls.containsKey("call-1"));
        assertEquals(List.of("call-1 LOCAL_HUNGUP"), host.ended);
        assertFalse(HLGssVideoManager.INSTANCE.isActive());
    }

    @Test
    public void callEndedByTheOtherParticipantReachesTheHostsDelegate() throws Exception {
        startAnnsCall(false);
        servers.gss.admit("code-bob", "call-1", "2", "Bob Jones");
        GssClient bob = new GssClient(new ConnectionConfiguration("127.0.0.1", servers.gss.getPort(), false, "401", "116", API_KEY));
        bob.setGssClientDelegate(quiet(GssClientDelegate.class));
        others.add(bob);
        Access access = await(bob.authenticate("gss://127.0.0.1", "code-bob", ""));
        await(bob.join(access.getToken(), "call-1", new Integer[] {10, 11, 12, 13, 14, 15}, "Bob", new HashMap<String, Object>(),
                "", "", "", "android"));

        await(bob.participantEndCall("call-1"));

        waitFor(() -> !host.ended.isEmpty());
        assertEquals(List.of("call-1 ENDED"), host.ended);
        assertFalse(HLGssVideoManager.INSTANCE.isActive());
    }
}
