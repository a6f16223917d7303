package com.renvevex.lime.hlsdk.models.gss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.renvevex.libballyhooj.comm.ShadowSSLCertificateSocketFactory;
import com.renvevex.libballyhooj.comm.TestTls;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.gss.av.OpenTokSessionManager;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.stubs.server.StubServers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The call manager joins a call on the call-session server; a second participant shares it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
public class CallSessionTest {
    static final String API_KEY = "test-key";

    StubServers servers;
    final HLGssVideoManager manager = HLGssVideoManager.INSTANCE;
    final List<String> callEvents = Collections.synchronizedList(new ArrayList<>());

    final CallEventListener host = new CallEventListener() {
        @Override public void onScreenCaptured(Bitmap bitmap) { }
        @Override public void onCallEnded(CallFinishedEvent result) { callEvents.add("ended"); }
        @Override public void onCallFailed(String reason) { callEvents.add("failed " + reason); }
        @Override public boolean isShareKnowledgeEnabled() { return false; }
        @Override public void onShareKnowledge() { }
        @Override public boolean isShareQuickKnowledgeEnabled() { return false; }
        @Override public void onSelectQuickKnowledgeOverlay() { }
        @Override public boolean isMinimizeCallEnabled() { return false; }
        @Override public void onCallReady(String sessionId, boolean isInitialCall) { callEvents.add("ready " + sessionId); }
        @Override public void onInviteThirdParticipant() { }
    };

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("api_keys", API_KEY);
        servers = new StubServers(settings, TestTls.serverContextTrustedByThisRun());
        // As HLClient.startCall does before the call: the account client starts, then the call.
        HLClient.INSTANCE.setHelpLightningApiKey(API_KEY);
        HLClient.INSTANCE.getHlGaldrClient().startUp(RuntimeEnvironment.getApplication(), "127.0.0.1",
                servers.account.getPort(), API_KEY);
        manager.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (manager.isActive())
            manager.leaveVideoSession(CallEndReason.LOCAL_HUNGUP);
        manager.setContext(null);
        HLClient.INSTANCE.stopGaldrClient();
        servers.close();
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

    /** Ann's call, as the host app hands it to the SDK: the session's access code and server. */
    private void joinAsAnn() throws InterruptedException {
        servers.gss.admit("code-ann", "call-1", "1", "Ann Smith");
        HLCall call = new HLCall.Builder()
                .sessionId("call-1")
                .sessionToken("code-ann")
                .gssUrl("gss://127.0.0.1:" + servers.gss.getPort())
                .helplightningAPIKey(API_KEY)
                .localUserDisplayName("Ann")
                .build();
        manager.setSessionData(call, host);
        waitFor(() -> callEvents.contains("ready call-1"));
    }

    @Test
    public void joinsTheCallAndConnectsItsVideoSession() throws Exception {
        joinAsAnn();

        assertTrue(manager.isInCall());
        assertEquals(GssSessionManager.PARTICIPANT_TYPE_OWNER, manager.getParticipantType());
        waitFor(() -> manager.getVideoStreamService() instanceof OpenTokSessionManager
                && manager.getVideoStreamService().isConnected());
        assertEquals("Ann", manager.getLocalParticipant().getUsername());
    }
}
