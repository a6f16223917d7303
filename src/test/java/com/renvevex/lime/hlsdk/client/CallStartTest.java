/*
 * Runs the SDK's host-facing client under Robolectric against in-process account, REST and
 * call-session servers that setUp starts for each test. setUp configures the servers from
 * properties and writes their host, port and URL into the SDK's shared preferences. It then signs
 * Ann in on a separate account client to get the token the host would hand over, and admits her
 * access code to call-1. Tests start calls through start(), which blocks until the returned
 * promise settles, and Bob can join on a plain call-session client whose delegate records state
 * pushes in bobSees for seen() to read. HLClient.INSTANCE and HLGssVideoManager.INSTANCE outlive
 * each test, so tearDown stops any active call, resets the client's delegate, deferred object and
 * in-call service class, and stops every client in others before it closes the servers.
 */
package com.renvevex.lime.hlsdk.client;

import static com.renvevex.libballyhooj.comm.ReplacementServersTest.await;
import static com.renvevex.libballyhooj.comm.ReplacementServersTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.ReplacementServersTest;
import com.renvevex.libballyhooj.comm.ShadowSSLCertificateSocketFactory;
import com.renvevex.libballyhooj.comm.TestTls;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.OverlayImage;
import com.renvevex.libballyhooj.gss.models.state.PhotoMode;
import com.renvevex.lime.hlsdk.HLConstants;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.controllers.InCallScreenTest;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;
import com.renvevex.lime.hlsdk.di.SdkComponentHolder;
import com.renvevex.lime.hlsdk.events.KnowledgeType;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.renvevex.stubs.server.StubServers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jdeferred2.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host app's side of the SDK: set it up, start a call, stop it, hear how it ended, hand knowledge in
 * during the call and hear its connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
public class CallStartTest {
    /**
     * The only key the servers accept, as setUp lists it under api_keys; every connection
     * configuration and HLCall in the tests passes it.
     */
    static final String API_KEY = "test-key";
    /**
     * State path of the shared photo; its value is a map whose use_photo, use_mode and photo_uri
     * entries the knowledge test checks.
     */
    static final String PHOTO = "role/params/photo_resource";

    /** The host's delegate: notes each call end it hears of. */
    static class Host implements HLClientDelegate {
        /**
         * Each entry is the session id and the reason joined by a space, e.g. "call-1
         * LOCAL_HUNGUP"; the list is synchronized because tests poll it with waitFor while the SDK
         * may report the end from another thread.
         */
        final List<String> ended = Collections.synchronizedList(new ArrayList<>());
        @Override public void onCallEnded(HLCall call, String reason) { ended.add(call.getSessionId() + " " + reason); }
        @Override public void onScreenCaptured(HLCall call, Bitmap image) { }
        @Override public void onInviteThirdParticipant() { }
        @Override public void onShareKnowledge() { }
        @Override public void onSelectKnowledgeQuickOverlay() { }
        /**
         * The mini-view test asserts that the SDK's call delegate reports minimizing as enabled.
         */
        @Override public boolean isMinimizeCallEnabled() { return true; }
        @Override public boolean isShareKnowledgeEnabled() { return false; }
        @Override public boolean isShareQuickKnowledgeEnabled() { return false; }
    }

    /** The host's own in-call service: notes each call end it hears of. */
    public static class HostInCallService extends DefaultInCallService {
        final List<String> ended = Collections.synchronizedList(new ArrayList<>());
        @Override public void onCallEnded(HLCall call, String reason) {
            // super runs first so DefaultInCallService's own handling of the end still happens
            // before the end is noted.
            super.onCallEnded(call, reason);
            ended.add(call.getSessionId() + " " + reason);
        }
    }

    /**
     * The Robolectric application, which is also the context that init and startCall receive.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A singleton, so anything a test sets on it carries into the next test unless tearDown resets
     * it.
     */
    final HLClient client = HLClient.INSTANCE;
    final Host host = new Host();
    /**
     * Every extra client a test opens goes here so tearDown can stop it before the servers close.
     */
    final List<com.renvevex.libballyhooj.comm.Client> others = new ArrayList<>();
    /**
     * Filled by on() from EventBus in arrival order, so the last entry is the newest status.
     */
    final List<HLConnectionStatus> statuses = Collections.synchronizedList(new ArrayList<>());
    /** The state changes that reach Bob, the second participant: path and value; and who ended the call. */
    final List<Object[]> bobSees = Collections.synchronizedList(new ArrayList<>());
    /**
     * Rebuilt in each setUp and closed last in tearDown.
     */
    StubServers servers;
    /**
     * The user token from the account server's sign-in; annsCall passes it as the call's user
     * token.
     */
    String annToken;
    GssClient bob;
    String bobToken;
    /**
     * Set only when a test opens the call screen itself; tearDown destroys it when non-null, so a
     * test that destroys it itself must set it back to null.
     */
    ActivityController<InCallActivity> screen;
    ServiceController<? extends DefaultInCallService> service;

    /**
     * Delivered only while setUp's registration is in force; EventBus requires the subscriber
     * method to be public.
     */
    @Subscribe
    public void on(HLFullClientConnection event) { statuses.add(event.getStatus()); }

    @Before
    public void setUp() throws Throwable {
        // Server settings: the accepted API key, one account given as login, password and display
        // name (the sign-in below uses the first two, and a test expects the name Ann Smith), and
        // that account's permissions.
        Properties settings = new Properties();
        settings.setProperty("api_keys", API_KEY);
        settings.setProperty("user.1", "ann@example.com secret Ann Smith");
        settings.setProperty("permissions.ann@example.com", "call.record call.screen_share");
        // The servers serve TLS with a server context that this run's clients trust.
        servers = new StubServers(settings, TestTls.serverContextTrustedByThisRun());
        // The SDK reads its account host, account port and REST URL from these shared settings, so
        // they must be written before init and startCall for its traffic to reach the in-process
        // servers.
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST, "127.0.0.1");
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST_PORT, servers.account.getPort());
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_FERMATA_HOST, servers.rest.getUrl());
        // The host app signed Ann in itself and hands her token to the SDK.
        GaldrClient signIn = new GaldrClient(new ConnectionConfiguration("127.0.0.1", servers.account.getPort(), true,
                "401", "429", API_KEY));
        // The proxy answers every delegate callback, so the sign-in client's callbacks always have
        // a receiver.
        signIn.setDelegate(quiet(GaldrClientDelegate.class));
        others.add(signIn);
        // The sign-in promise resolves to an array whose first element is the user token.
        annToken = (String) ReplacementServersTest.<Object[]>await(signIn.userAuthenticate("ann@example.com", "secret", "device-1"))[0];
        // Lets access code code-ann into call-1 as user 1 named Ann Smith; annsCall uses this
        // code, while a code never admitted is refused with "unknown access code".
        servers.gss.admit("code-ann", "call-1", "1", "Ann Smith");
        // Registered once the servers and sign-in are ready; tearDown unregisters before anything
        // else.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The screen goes before the service, since the screen binds to it.
        if (screen != null)
            screen.pause().stop().destroy();
        if (service != null)
            service.destroy();
        // A call left active would otherwise carry into the next test's startCall.
        if (HLGssVideoManager.INSTANCE.isActive())
            client.stopCurrentCall();
        // Clears the pending promise and the host delegate, and restores the default in-call
        // service class a test may have replaced with HostInCallService.
        client.setDeferredObject(null);
        client.setHLClientDelegate(null);
        client.setInCallService(DefaultInCallService.class);
        client.stopGaldrClient();
        for (com.renvevex.libballyhooj.comm.Client c : others)
            c.stop();
        // Closed last, after every client has been stopped.
        servers.close();
    }

    /** A delegate for the other clients that accepts every call. */
    static <T> T quiet(Class<T> type) {
        // A dynamic proxy of the interface whose every method returns true when its return type is
        // boolean and null otherwise, so void callbacks are ignored and boolean queries are all
        // granted.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null));
    }

    private HLCall annsCall(String accessCode, boolean startInMiniView) {
        // Ann's call on call-1 with the given access code and her signed-in token, aimed at the
        // call-session server's current port.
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
        // init and the delegate are set on every start, since tearDown clears the delegate and a
        // test may start a second call.
        client.init(app);
        client.setHLClientDelegate(host);
        AtomicReference<Object> settled = new AtomicReference<>();
        // startCall hands back a jdeferred Promise that resolves with the call-info map or rejects
        // with the failure.
        Promise<Object, Object, Object> promise = (Promise<Object, Object, Object>) client.startCall(call, app);
        promise.then(settled::set).fail(settled::set);
        waitFor(() -> settled.get() != null);
        // A rejection that is an Exception is rethrown, so callers see the server's message; the
        // refusal test reads "unknown access code" from it.
        if (settled.get() instanceof Exception)
            throw (Exception) settled.get();
        return (Map<String, Object>) settled.get();
    }

    @Test
    public void initBuildsTheSdkGraphAndWatchesTheNetwork() throws Throwable {
        // Words heard by the listener, which is registered before init so it is in place when init
        // starts watching the network.
        List<String> heard = new ArrayList<>();
        NetworkAndInternetStateManager.OnConnectivityListener listener = new NetworkAndInternetStateManager.OnConnectivityListener() {
            @Override public void onConnectivityLost() { heard.add("lost"); }
            @Override public void onConnectivityRestored() { heard.add("restored"); }
        };
        NetworkAndInternetStateManager.INSTANCE.registerForConnectivityListener(listener);

        client.init(app);
        // Runs main-looper work queued by init, including registering network callbacks with the
        // ConnectivityManager; clearing heard afterwards drops any report of the starting state.
        shadowOf(Looper.getMainLooper()).idle();
        heard.clear();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Simulates the active network going away by calling onLost on every callback
        // Robolectric's shadow recorded.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onLost(connectivity.getActiveNetwork());
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered before the assertions, so a failing assertion does not leave the listener
        // on the singleton for later tests.
        NetworkAndInternetStateManager.INSTANCE.unRegisterForConnectivityListener(listener);

        assertEquals(app, SdkComponentHolder.INSTANCE.getSdkComponent().getContext());
        // Exactly one "lost" and no "restored" must reach the listener for the simulated loss.
        assertEquals(List.of("lost"), heard);
        assertFalse(NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable());
        assertFalse(client.isCallMinimized());
    }

    @Test
    public void hostsServiceStartsTheCallInTheMiniViewAndHearsItEndedForAllFromTheEndDialog() throws Throwable {
        // The host's own subclass replaces DefaultInCallService; the SDK starts whichever class is
        // set here.
        client.setInCallService(HostInCallService.class);

        startAnnsCall(true);

        // Starting in the mini view starts the in-call service with the ACTION_START_MINI_VIEW
        // extra set.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HostInCallService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(HLConstants.ACTION_START_MINI_VIEW, false));
        assertTrue(client.getHlCallDelegateImpl().isMinimizeCallEnabled());
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent and delivers the start command itself, as start id 1.
        ServiceController<HostInCallService> hosts = Robolectric.buildService(HostInCallService.class, started).create();
        service = hosts;
        hosts.startCommand(0, 1);
        // Before anyone else joins, the call title is the waiting text formatted with the guest
        // string.
        waitFor(client::isCallMinimized);
        assertEquals(app.getString(R.string.waiting_for_participant_join, app.getString(R.string.guest)),
                client.getMinimizedCall().getValue().getCallTitle());
        // Returning to the call opens InCallActivity, which the next line checks was started.
        client.returnToActiveCall();
        assertEquals(InCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Bob makes Ann co-host, and she ends the call for all from the mini view's end dialog.
        joinAsBob();
        // Bob makes Ann co-host, after which the end dialog's negative button reads as ending the
        // call for all.
        await(bob.participantSetCoHost(bobToken, HLGssVideoManager.INSTANCE.getLocalParticipantId(), true));
        waitFor(() -> HLGssVideoManager.INSTANCE.getLocalParticipant().isCoHost());
        // The host's own screen, given a Material3 theme before setup, on which endActiveCall
        // shows its end dialog under the tag endcall_tag.
        ActivityController<FragmentActivity> hostScreen = Robolectric.buildActivity(FragmentActivity.class);
        hostScreen.get().setTheme(com.google.android.material.R.style.Theme_Material3_Light_NoActionBar);
        client.endActiveCall(hostScreen.setup().get());
        // Idle so the dialog fragment's commit runs before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) hostScreen.get().getSupportFragmentManager()
                .findFragmentByTag("endcall_tag")).getDialog();
        assertEquals(app.getString(R.string.hangup_menu_end_call_for_all), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The click makes the SDK start the service again; the test delivers that second intent as
        // start id 2.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        hosts.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // Bob learns the video session ended with Ann named as the one who ended it; then the
        // service and the host delegate each hear one end with reason LOCAL_HUNGUP.
        waitFor(() -> "Ann".equals(seen("session_video_ended")));
        waitFor(() -> !hosts.get().ended.isEmpty());
        assertEquals(List.of("call-1 LOCAL_HUNGUP"), hosts.get().ended);
        assertEquals(hosts.get().ended, host.ended);
        // After the end the mini view is gone and the service has stopped itself.
        waitFor(() -> !client.isCallMinimized());
        assertTrue(shadowOf(hosts.get()).isStoppedBySelf());
    }

    @Test
    public void startCallSignsInJoinsAndOpensTheCallScreen() throws Throwable {
        Map<String, Object> info = startAnnsCall(false);

        // The promise's map carries the session id under HL_CALL_INFO_ID.
        assertEquals("call-1", info.get(HLClientBase.HL_CALL_INFO_ID));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(InCallActivity.class.getName(), started.getComponent().getClassName());
        // The screen is opened with the session id under call_id.
        assertEquals("call-1", started.getStringExtra("call_id"));
        // The display name and the call.screen_share permission come from the account server's
        // settings in setUp, so passing checks show sign-in ran.
        assertEquals("Ann Smith", client.getCurrentUser().getName());
        assertTrue(HLPermissions.check("call.screen_share"));
        assertTrue(HLGssVideoManager.INSTANCE.isInCall());
    }

    @Test
    public void callTheSessionServerRefusesFailsTheStartAndTheNextCallStarts() throws Throwable {
        try {
            // unknown-code was never admitted, so the call-session server refuses it and start
            // rethrows the rejection.
            start(annsCall("unknown-code", false));
            throw new AssertionError("the start did not fail");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("unknown access code"));
        }
        // The failed start still reports one call end to the host delegate, and opens no screen.
        assertEquals(1, host.ended.size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The refusal leaves nothing behind: the same client then starts Ann's admitted call.
        assertEquals("call-1", startAnnsCall(false).get(HLClientBase.HL_CALL_INFO_ID));
    }

    @Test
    public void aCallStoppedWhileStartingLetsTheNextCallStart() throws Throwable {
        client.init(app);
        // The promise is not waited for, so stopCurrentCall runs while the start is still in
        // progress.
        client.startCall(annsCall("code-ann", false), app);
        client.stopCurrentCall();

        assertEquals("call-1", startAnnsCall(false).get(HLClientBase.HL_CALL_INFO_ID));
    }

    @Test
    public void stopCurrentCallLeavesTheSessionAndTellsTheHost() throws Throwable {
        startAnnsCall(false);

        // Leaving is asynchronous, hence the wait until the server drops call-1; the host hears
        // the reason LOCAL_HUNGUP.
        client.stopCurrentCall();

        waitFor(() -> !servers.gss.calls.containsKey("call-1"));
        assertEquals(List.of("call-1 LOCAL_HUNGUP"), host.ended);
        assertFalse(HLGssVideoManager.INSTANCE.isActive());
    }

    @Test
    public void callEndedByTheOtherParticipantReachesTheHostsDelegate() throws Throwable {
        startAnnsCall(false);
        joinAsBob();

        // Bob ends the call for everyone; the host hears the reason ENDED and the video manager
        // becomes inactive.
        await(bob.participantEndCall("call-1"));

        waitFor(() -> !host.ended.isEmpty());
        assertEquals(List.of("call-1 ENDED"), host.ended);
        assertFalse(HLGssVideoManager.INSTANCE.isActive());
    }

    /** Bob joins on a plain call-session client that notes the state changes pushed to him. */
    private void joinAsBob() throws Throwable {
        // Bob is admitted to the same call as user 2 named Bob Jones.
        servers.gss.admit("code-bob", "call-1", "2", "Bob Jones");
        bob = new GssClient(new ConnectionConfiguration("127.0.0.1", servers.gss.getPort(), false, "401", "116", API_KEY));
        bob.setGssClientDelegate((GssClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GssClientDelegate.class}, (proxy, method, args) -> {
                    // For gssClientStateChanged the fourth argument is the state command, whose
                    // path and parameters are recorded.
                    if (method.getName().equals("gssClientStateChanged")) {
                        GssStateCommand command = (GssStateCommand) args[3];
                        bobSees.add(new Object[] {command.getPath(), command.getParameters()});
                    } else if (method.getName().equals("gssSessionVideoEnded")) {
                        // For gssSessionVideoEnded the third argument names who ended it, recorded
                        // under the path session_video_ended so seen() can read it.
                        bobSees.add(new Object[] {"session_video_ended", args[2]});
                    }
                    // Boolean callbacks answer true and all others null.
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        others.add(bob);
        // Bob authenticates with his admitted code and keeps the token for later requests such as
        // participantSetCoHost.
        Access access = await(bob.authenticate("gss://127.0.0.1", "code-bob", ""));
        bobToken = access.getToken();
        await(bob.join(bobToken, "call-1", new Integer[] {10, 11, 12, 13, 14, 15}, "Bob", new HashMap<String, Object>(),
                "", "", "", "android"));
        // Waiting until the SDK lists exactly one remote participant keeps later steps from racing
        // Bob's arrival.
        waitFor(() -> HLGssVideoManager.INSTANCE.getRemoteParticipants().size() == 1);
    }

    /** The newest value Bob was told of under the path. */
    private Object seen(String path) {
        // The list is locked while iterated, since the delegate may append meanwhile; scanning
        // from the end returns the newest value, e.g. of two pushes on a path the second wins, and
        // null means the path was never pushed.
        synchronized (bobSees) {
            for (int i = bobSees.size() - 1; i >= 0; i--)
                if (bobSees.get(i)[0].equals(path))
                    return bobSees.get(i)[1];
        }
        return null;
    }

    /** Ann's call on its screen, as the system opens it with its service, and Bob in the call. */
    private void openTheCallScreenWithBob() throws Throwable {
        startAnnsCall(false);
        // The bind intent names the client's configured in-call service class, and that service's
        // binder is registered for it, so InCallActivity's bindService call receives this service.
        Intent bind = new Intent(app, client.getInCallService());
        service = Robolectric.buildService(DefaultInCallService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DefaultInCallService.class), service.get().onBind(bind));
        // The screen is built from the intent that startCall launched, so it carries call_id; Bob
        // joins only after it exists.
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        joinAsBob();
    }

    /** Ann's device has a back camera, which she lets the app use. */
    @Test
    @Config(shadows = {ShadowSSLCertificateSocketFactory.class, InCallScreenTest.DeviceCamera.class})
    public void endingTheCallReleasesTheDeviceCameraAndTheNextCallOpensItAgain() throws Throwable {
        // One back camera, the camera feature and the camera permission, so the screen opens the
        // device camera through DeviceCamera.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // She ends the call for all, and the screen and its service are gone before the end is answered;
        // in the next call she leaves.
        for (boolean endForAll : new boolean[] {true, false}) {
            // Round true ends for all through the negative button, which Ann has as co-host; round
            // false leaves through the positive button.
            openTheCallScreenWithBob();
            await(bob.participantSetCoHost(bobToken, HLGssVideoManager.INSTANCE.getLocalParticipantId(), true));
            // Both the opened camera and Ann's co-host flag are needed before the hang-up dialog
            // offers ending for all.
            waitFor(() -> InCallScreenTest.DeviceCamera.opened != null && HLGssVideoManager.INSTANCE.getLocalParticipant().isCoHost());
            Camera camera = InCallScreenTest.DeviceCamera.opened;
            InCallActivity activity = screen.get();
            activity.inCallBinding.hangupMenuButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("endcall_tag")).getDialog();
            // The call-session server answers the end only once the screen and the service are gone.
            synchronized (servers.gss.calls.get("call-1")) {
                dialog.getButton(endForAll ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                screen.pause().stop().destroy();
                service.destroy();
                // Nulled inside the block so tearDown does not destroy the screen and service a
                // second time.
                screen = null;
                service = null;
            }

            // The call ends and the camera is released though neither the screen nor the service
            // remained; resetting opened lets the next round wait for a fresh open.
            waitFor(() -> !HLGssVideoManager.INSTANCE.isActive());
            waitFor(() -> shadowOf(camera).isReleased());
            InCallScreenTest.DeviceCamera.opened = null;
        }
    }

    /** A picture the host app has in a local file, 64 pixels wide. */
    private Uri picture() throws Exception {
        // 64 by 48 pixels, filled blue and written as a PNG at quality 100 into the app's cache
        // folder.
        File file = new File(app.getCacheDir(), "valve.png");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private int widthOfResource(String resourceId) throws Throwable {
        // Downloads the resource as Bob and decodes it; a width of 64 shows the uploaded image is
        // the host's picture at its own size.
        byte[] bytes = ReplacementServersTest.<InputStream>await(bob.getResource(bobToken, resourceId, null)).readAllBytes();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth();
    }

    @Test
    public void knowledgeTheHostHandsInIsUploadedAndSharedAsThePhoto() throws Throwable {
        openTheCallScreenWithBob();

        client.onKnowledgeSelected(picture(), KnowledgeType.PHOTO);

        // The photo counts as shared once use_photo is 2; an earlier push on the path may carry
        // another value, hence the wait rather than a single read.
        waitFor(() -> seen(PHOTO) instanceof Map && Integer.valueOf(2).equals(((Map<?, ?>) seen(PHOTO)).get("use_photo")));
        Map<?, ?> shared = (Map<?, ?>) seen(PHOTO);
        assertEquals(PhotoMode.PHOTO_MODE_GHOP.ordinal(), shared.get("use_mode"));
        // The resource id is the last segment of photo_uri, e.g. a uri ending in /abc gives abc.
        String resourceId = shared.get("photo_uri").toString().substring(shared.get("photo_uri").toString().lastIndexOf('/') + 1);
        assertEquals(64, widthOfResource(resourceId));
    }

    @Test
    public void quickKnowledgeTheHostHandsInIsUploadedAndOverlaidOnTheDrawing() throws Throwable {
        openTheCallScreenWithBob();

        // The overlay's id comes from the SDK's own session state; Bob's push for it is keyed by
        // that id under telestration/overlay_images.
        client.onQuickKnowledgeOverlaySelected(picture());

        waitFor(() -> !HLGssVideoManager.INSTANCE.getGssSessionState().getTelestration().getOverlayImages().isEmpty());
        OverlayImage overlay = HLGssVideoManager.INSTANCE.getGssSessionState().getTelestration().getOverlayImages().iterator().next();
        waitFor(() -> seen("telestration/overlay_images/" + overlay.getId()) != null);
        // The pushed value is a map from overlay id to its entry, hence the second lookup by the
        // same id.
        Map<?, ?> bobsOverlay = (Map<?, ?>) ((Map<?, ?>) seen("telestration/overlay_images/" + overlay.getId())).get(overlay.getId());
        assertEquals(HLGssVideoManager.INSTANCE.getLocalParticipantId(), bobsOverlay.get("owner"));
        assertEquals(overlay.getResourceUri(), bobsOverlay.get("resource_uri"));
        assertEquals(64, widthOfResource(overlay.getResourceId()));
    }

    @Test
    public void hostHearsTheConnectionOverTheEventBusAndReadsTheCallId() throws Throwable {
        startAnnsCall(false);

        // CONNECTED is the newest status posted by the time start returns, and the client reports
        // the same.
        assertEquals(HLConnectionStatus.CONNECTED, statuses.get(statuses.size() - 1));
        assertEquals(HLConnectionStatus.CONNECTED, client.getHlConnectionStatus());
        assertEquals("call-1", client.getHLCallId());
        // Closing the account server drops the connection; the client then leaves CONNECTED,
        // passing through CONNECTING.
        servers.account.close();
        waitFor(() -> client.getHlConnectionStatus() != HLConnectionStatus.CONNECTED);
        assertTrue(statuses.contains(HLConnectionStatus.CONNECTING));
    }
}
