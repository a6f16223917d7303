/*
 * Drives the call manager singleton through real joins on the in-process call-session server. A
 * bare session client plays the second participant, and its delegate is a reflective proxy that
 * logs every callback. setUp starts the stub servers, the SDK and its account client, and
 * registers the test on the event bus. Each test joins Ann through the SDK, usually joins Bob,
 * acts from one side and polls the other side's record: the host listener's strings, the event-bus
 * strings, Bob's logged calls or the manager's getters. tearDown undoes all this and idles the
 * main looper.
 */
package com.renvevex.lime.hlsdk.models.gss;

import static com.renvevex.libballyhooj.comm.ReplacementServersTest.await;
import static com.renvevex.libballyhooj.comm.ReplacementServersTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.ShadowSSLCertificateSocketFactory;
import com.renvevex.libballyhooj.comm.TestTls;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.gss.av.OpenTokSessionManager;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModelAR;
import com.renvevex.stubs.server.StubServers;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The call manager joins a call on the call-session server; a second participant shares it. */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (the events package listed sets it apart): the call manager is a singleton,
// and work it posts on first use in another class's test would be dropped with that test's looper.
@Config(shadows = ShadowSSLCertificateSocketFactory.class, instrumentedPackages = "com.renvevex.lime.hlsdk.models.gss.events")
public class CallSessionTest {
    /**
     * Must equal the api_keys setting the stub servers are built with; the same value goes to the
     * SDK, its account client, Ann's call and Bob's connection.
     */
    static final String API_KEY = "test-key";

    StubServers servers;
    /**
     * The manager is a singleton, so whatever one test leaves in it reaches the next; tearDown
     * leaves any active call and clears the manager's context.
     */
    final HLGssVideoManager manager = HLGssVideoManager.INSTANCE;
    /**
     * Synchronized because the host listener appends from SDK callbacks while waitFor polls from
     * the test thread.
     */
    final List<String> callEvents = Collections.synchronizedList(new ArrayList<>());

    /**
     * Only the three call outcomes are recorded, as strings the tests wait for; the feature
     * switches answer false and the other callbacks do nothing.
     */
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

    /** What the call manager tells the screens, as "added|updated|deleted participant-id". */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * These handlers fire only while the test is registered on the default event bus, which is
     * from setUp to tearDown.
     */
    @Subscribe
    public void on(ParticipantAddedEvent e) { events.add("added " + e.stateParticipant.getParticipantId()); }

    @Subscribe
    public void on(ParticipantUpdatedEvent e) { events.add("updated " + e.stateParticipant.getParticipantId()); }

    @Subscribe
    public void on(ParticipantDeletedEvent e) { events.add("deleted " + e.stateParticipant.getParticipantId()); }

    /** The second participant: a plain session client. */
    GssClient bob;
    String bobToken;
    String bobId;
    /**
     * Set from the fourth argument of gssSessionReady. joinAsBob waits for it, and the tests build
     * role and quality commands from the session state it carries.
     */
    final AtomicReference<GssSessionReadyInfo> bobReady = new AtomicReference<>();
    /**
     * Each entry holds the delegate method's name followed by its arguments, so the method's
     * argument at index i sits at index i + 1.
     */
    final List<Object[]> bobHeard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("api_keys", API_KEY);
        servers = new StubServers(settings, TestTls.serverContextTrustedByThisRun());
        // The host app's start; then, as HLClient.startCall does before the call, the account client starts.
        HLClient.INSTANCE.init(RuntimeEnvironment.getApplication());
        HLClient.INSTANCE.setHelpLightningApiKey(API_KEY);
        // Ann's account client goes straight to the stub account server's port, not to a data
        // centre host.
        HLClient.INSTANCE.getHlGaldrClient().startUp(RuntimeEnvironment.getApplication(), "127.0.0.1",
                servers.account.getPort(), API_KEY);
        manager.setContext(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistered first, so no event fired while the call is being torn down lands in this
        // test's lists.
        EventBus.getDefault().unregister(this);
        if (bob != null)
            bob.stop();
        // Leaves only while the call is active, because tests such as the hang-up and countdown
        // ones have already ended it.
        if (manager.isActive())
            manager.leaveVideoSession(CallEndReason.LOCAL_HUNGUP);
        // Cleared so the singleton carries no context from this test's application into the next
        // test.
        manager.setContext(null);
        HLClient.INSTANCE.stopGaldrClient();
        HLClient.INSTANCE.setHelpLightningApiKey(null);
        servers.close();
        // LiveData posted while leaving reach the singleton before the next test clears the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bob joins Ann's call with his own access code; his client notes the session's pushes. */
    private void joinAsBob() throws Throwable {
        // The stub admits this code for call-1 as participant 2 with a display name; Bob then
        // signs in with that code.
        servers.gss.admit("code-bob", "call-1", "2", "Bob Jones");
        bob = new GssClient(new ConnectionConfiguration("127.0.0.1", servers.gss.getPort(), false, "401", "116", API_KEY));
        // A dynamic proxy logs every callback without implementing each method. Object's own
        // methods go to the test instance, so the proxy can be hashed and printed. Methods that
        // return boolean answer true, and all others get null.
        bob.setGssClientDelegate((GssClientDelegate) Proxy.newProxyInstance(GssClientDelegate.class.getClassLoader(),
                new Class<?>[] {GssClientDelegate.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(this, args);
                    if (method.getName().equals("gssSessionReady"))
                        bobReady.set((GssSessionReadyInfo) args[3]);
                    // A method without parameters arrives with null args, so only its name is
                    // stored.
                    bobHeard.add(args == null ? new Object[] {method.getName()} : prepend(method.getName(), args));
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        // The access token from this sign-in is what join, updateState and leave take later.
        Access access = await(bob.authenticate("gss://127.0.0.1", "code-bob", ""));
        bobToken = access.getToken();
        HashMap<String, Object> params = new HashMap<>();
        params.put("ar_capable", false);
        GssSessionJoinResponse join = await(bob.join(bobToken, "call-1", new Integer[] {10, 11, 12, 13, 14, 15}, "Bob",
                params, "", "", "", "android"));
        // Bob joined without AR support; the returned id is his participant id, which appears in
        // state paths such as participants/<id>/mic_on.
        bobId = join.getId();
        // Bob's join counts as done only once gssSessionReady has arrived.
        waitFor(() -> bobReady.get() != null);
    }

    /**
     * For name "x" and args {a, b}, the result is {"x", a, b}, three elements long.
     */
    private static Object[] prepend(String name, Object[] args) {
        Object[] all = new Object[args.length + 1];
        all[0] = name;
        System.arraycopy(args, 0, all, 1, args.length);
        return all;
    }

    /** Ann's call, as the host app hands it to the SDK: the session's access code and server. */
    private void joinAsAnn() throws InterruptedException {
        // Ann is participant 1 of the same call-1.
        servers.gss.admit("code-ann", "call-1", "1", "Ann Smith");
        HLCall call = new HLCall.Builder()
                .sessionId("call-1")
                .sessionToken("code-ann")
                .gssUrl("gss://127.0.0.1:" + servers.gss.getPort())
                .helplightningAPIKey(API_KEY)
                .localUserDisplayName("Ann")
                .build();
        // The host listener gets onCallReady with the session id, which is why the wait is for
        // "ready call-1".
        manager.setSessionData(call, host);
        waitFor(() -> callEvents.contains("ready call-1"));
    }

    @Test
    public void joinsTheCallAndConnectsItsVideoSession() throws Exception {
        joinAsAnn();

        assertTrue(manager.isInCall());
        // Ann joined first, so she holds the owner's participant type.
        assertEquals(GssSessionManager.PARTICIPANT_TYPE_OWNER, manager.getParticipantType());
        // The video service connects asynchronously after the call is ready, so it is polled
        // rather than asserted.
        waitFor(() -> manager.getVideoStreamService() instanceof OpenTokSessionManager
                && manager.getVideoStreamService().isConnected());
        assertEquals("Ann", manager.getLocalParticipant().getUsername());
        // The published stream is named in Ann's entry of the shared state.
        waitFor(() -> manager.getLocalParticipant().getOpenTokStreamId() != null
                && !manager.getLocalParticipant().getOpenTokStreamId().isEmpty());
    }

    @Test
    public void secondParticipantsJoinChangesAndLeavingReachTheCallManager() throws Throwable {
        joinAsAnn();
        joinAsBob();
        waitFor(() -> events.contains("added " + bobId));
        // The remote list holds Bob alone; Ann, being the local participant, is not in it.
        assertEquals(List.of(bobId), remoteIds());

        // Bob edits his own mic flag in the shared state, and the manager must report this both as
        // an update event and in his participant entry.
        await(bob.updateState(bobToken, new GssStateCommand("participants/" + bobId + "/mic_on", StateOperation.UPDATE,
                List.of(false))));
        waitFor(() -> events.contains("updated " + bobId));
        assertFalse(manager.getParticipantFromId(bobId).isMicOn());

        // Bob takes the receiver's side: Ann, the other participant, becomes the helper.
        await(bob.updateState(bobToken, bobReady.get().getState().buildUpdateRoleCommand(RoleType.RECEIVER, bobId,
                "cooperation")));
        waitFor(() -> manager.getLocalRoleType().getValue() == RoleType.HELPER);

        await(bob.leave(bobToken));
        waitFor(() -> events.contains("deleted " + bobId));
        assertEquals(List.of(), remoteIds());
    }

    private List<String> remoteIds() {
        List<String> ids = new ArrayList<>();
        for (StateParticipant p : manager.getRemoteParticipants())
            ids.add(p.getParticipantId());
        return ids;
    }

    @Test
    public void hostMutesMakesCoHostAndRemovesTheOtherParticipant() throws Throwable {
        joinAsAnn();
        joinAsBob();
        waitFor(() -> events.contains("added " + bobId));

        // Each host action is first awaited on the server. Then both Bob's delegate and the
        // manager's view are polled, since the pushes arrive on separate connections.
        await(manager.muteParticipant(bobId));
        waitFor(() -> heardByBob("gssParticipantMuted"));
        waitFor(() -> !manager.getParticipantFromId(bobId).isMicOn());

        await(manager.setParticipantCoHost(bobId, true));
        waitFor(() -> manager.getParticipantFromId(bobId).isCoHost());

        // Removing Bob ends the video session on his side and deletes him from Ann's list, while
        // Ann stays in the call.
        await(manager.removeParticipant(bobId));
        waitFor(() -> heardByBob("gssSessionVideoEnded"));
        waitFor(() -> events.contains("deleted " + bobId));
        assertTrue(manager.isInCall());
    }

    @Test
    public void hangingUpForAllEndsTheCallForTheOtherToo() throws Throwable {
        joinAsAnn();
        joinAsBob();
        waitFor(() -> events.contains("added " + bobId));

        // With true passed, the hang-up also ends the call for Bob, as his gssSessionVideoEnded
        // shows, and the host listener still gets "ended".
        manager.leaveVideoSessionFromInCallActivity(CallEndReason.LOCAL_HUNGUP, true);

        waitFor(() -> heardByBob("gssSessionVideoEnded"));
        waitFor(() -> callEvents.contains("ended"));
    }

    private boolean heardByBob(String name) {
        // Iterating a synchronized list has to hold its lock, because the delegate may append
        // while the loop runs.
        synchronized (bobHeard) {
            for (Object[] call : bobHeard) {
                if (call[0].equals(name))
                    return true;
            }
        }
        return false;
    }

    @Test
    public void callQualityChosenHereOrByTheOtherFollowsInTheState() throws Throwable {
        joinAsAnn();
        joinAsBob();
        waitFor(() -> events.contains("added " + bobId));

        // A quality set locally shows first in the session state, then in the LiveData, and is
        // pushed to Bob as a state change.
        manager.setCallQuality(HLCallQuality.Status.AUDIO_PLUS);
        waitFor(() -> manager.getGssSessionState().getCallQuality().getStatus() == HLCallQuality.Status.AUDIO_PLUS);
        assertEquals(HLCallQuality.Status.AUDIO_PLUS, manager.getCallQuality().getValue().getStatus());
        waitFor(() -> heardByBob("gssClientStateChanged"));

        // Now the other direction: Bob's command carries the quality's value and his id, and the
        // manager must record him as updatedBy.
        await(bob.updateState(bobToken, bobReady.get().getState().buildUpdateCallQualityCommand(bobId,
                HLCallQuality.Status.R480P.getValue())));
        waitFor(() -> manager.getCallQuality().getValue().getStatus() == HLCallQuality.Status.R480P);
        assertEquals(bobId, manager.getCallQuality().getValue().getUpdatedBy());
    }

    @Test
    public void helpersStrokeRelayedOnADirectStreamBecomesTheReceiversARCurve() throws Throwable {
        joinAsAnn();
        joinAsBob();
        waitFor(() -> events.contains("added " + bobId));
        // Bob becoming the helper makes Ann the receiver, and the manager's receiver id must then
        // equal her own participant id.
        await(bob.updateState(bobToken, bobReady.get().getState().buildUpdateRoleCommand(RoleType.HELPER, bobId,
                "cooperation")));
        waitFor(() -> manager.getLocalRoleType().getValue() == RoleType.RECEIVER
                && manager.getLocalParticipant().getParticipantId().equals(manager.getReceiverId()));

        // Ann's AR camera is ready: the receiver opens a relaying stream to Bob, and both join it.
        manager.updateIsArCapable(true);
        waitFor(() -> heardByBob("gssStreamRequested"));
        String streamId = null;
        synchronized (bobHeard) {
            for (Object[] call : bobHeard) {
                if (call[0].equals("gssStreamRequested"))
                    streamId = (String) call[4];
            }
        }
        await(bob.joinDirectStream(bobToken, streamId));
        // The stream counts as open once the telestration communicator maps Bob's id to a stream
        // id.
        waitFor(() -> manager.getTelestrationCommunicator().getStreamId(bobId) != null);

        // Four floats fill 16 bytes, in ByteBuffer's default big-endian order.
        ByteBuffer points = ByteBuffer.allocate(16).putFloat(0.25f).putFloat(0.5f).putFloat(0.75f).putFloat(0.5f);
        // The parameters carry the stroke id and its colour; the receiver's AR model keys the
        // curve by that id.
        await(bob.sendDirectStream(streamId, TelestrationRelayManager.PURPOSE_CURVE_IMAGE_POINTS,
                new Object[] {"bob-stroke", "#00FF00"}, new ByteArrayInputStream(points.array()), 60));

        TelestrationModelAR model = TelestrationManager.getInstance().getTelestrationModelAR();
        waitFor(() -> model.getARCurve("bob-stroke") != null);
        assertEquals("#00FF00", model.getARCurve("bob-stroke").getHexColor());
        // The receiver announces the curve in the shared state.
        waitFor(() -> heardStateChange("bob-stroke"));
    }

    private boolean heardStateChange(String part) {
        synchronized (bobHeard) {
            for (Object[] call : bobHeard) {
                // The state command is the fourth argument of gssClientStateChanged;
                // String.valueOf turns a null path into "null" instead of throwing.
                if (call[0].equals("gssClientStateChanged") && String.valueOf(((GssStateCommand) call[4]).getPath()).contains(part))
                    return true;
            }
        }
        return false;
    }

    @Test
    public void aloneInTheCallTheLeaveCountdownRunsAndEndsTheCall() throws Throwable {
        joinAsAnn();

        // Main-looper time moves only when idled, so these calls advance the call's clock by 550
        // seconds in all without waiting. By then the warning countdown must show a value strictly
        // between 45 and 55, and the call must still be on; 55 more seconds must end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(540));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Integer shown = manager.getWarningTimeRemaining().getValue();
        assertTrue(String.valueOf(shown), shown != null && shown > 45 && shown < 55);
        assertTrue(manager.isInCall());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        waitFor(() -> callEvents.contains("ended"));
        assertFalse(manager.isInCall());
    }
}
