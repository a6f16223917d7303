package com.renvevex.lime.hlsdk.controllers;

import static com.renvevex.libballyhooj.comm.ReplacementServersTest.await;
import static com.renvevex.libballyhooj.comm.ReplacementServersTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.renvevex.stubs.server.StubServers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Screen sharing, screenshots and recording, and picture-in-picture on the call screen of a joined call. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareRecordPipJobTest {
    private final HLGssVideoManager manager = HLGssVideoManager.INSTANCE;
    private StubServers servers;
    private ServiceController<DefaultInCallService> service;
    private ActivityController<InCallActivity> screen;
    /** Bob, a second participant on a plain call-session client, and the pushes he hears: name, then args. */
    private GssClient bob;
    private String bobId;
    private final List<Object[]> bobHeard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Throwable {
        Properties settings = new Properties();
        settings.setProperty("api_keys", "test-key");
        servers = new StubServers(settings, null);
        Application app = RuntimeEnvironment.getApplication();
        HLClient.INSTANCE.init(app);
        servers.gss.admit("code-ann", "call-1", "1", "Ann Smith");
        HLCall call = new HLCall.Builder().sessionId("call-1").sessionToken("code-ann").userToken("user-ann")
                .gssUrl("gss://127.0.0.1:" + servers.gss.getPort()).helplightningAPIKey("test-key")
                .localUserDisplayName("Ann").build();
        HLClient.INSTANCE.setHelpLightningApiKey(call.getHelplightningAPIKey());
        HLClient.INSTANCE.getHlGaldrClient().setContext(app);
        manager.setContext(app);
        manager.setSessionData(call, null);
        waitFor(() -> manager.getGssSessionReadyInfo() != null);
        // What bindService does: the service made, its binder handed to the screen.
        Intent intent = new Intent(app, HLClient.INSTANCE.getInCallService());
        service = Robolectric.buildService(DefaultInCallService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, DefaultInCallService.class), service.get().onBind(intent));
        screen = Robolectric.buildActivity(InCallActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        manager.leaveVideoSession(CallEndReason.LOCAL_HUNGUP);
        screen.pause().stop().destroy();
        service.destroy();
        if (bob != null)
            bob.stop();
        HLClient.INSTANCE.setHelpLightningApiKey(null);
        servers.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void joinBob() throws Throwable {
        servers.gss.admit("code-bob", "call-1", "2", "Bob Jones");
        bob = new GssClient(new ConnectionConfiguration("127.0.0.1", servers.gss.getPort(), false, "401", "116", "test-key"));
        bob.setGssClientDelegate((GssClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GssClientDelegate.class}, (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>(List.of(method.getName()));
                    call.addAll(args == null ? List.of() : Arrays.asList(args));
                    bobHeard.add(call.toArray());
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        Access access = await(bob.authenticate("gss://127.0.0.1", "code-bob", ""));
        bobId = access.getParticipantId();
        await(bob.join(access.getToken(), "call-1", new Integer[] {10, 11, 12, 13, 14, 15}, "Bob",
                new HashMap<String, Object>(), "", "", "", "android"));
        waitFor(() -> manager.getParticipantFromId(bobId) != null);
    }

    /** The last state change Bob heard on the path. */
    private Object bobsLastValue(String path) {
        Object value = null;
        synchronized (bobHeard) {
            for (Object[] call : bobHeard) {
                if (call[0].equals("gssClientStateChanged") && path.equals(((GssStateCommand) call[4]).getPath()))
                    value = ((GssStateCommand) call[4]).getParameters();
            }
        }
        return value;
    }

    private boolean bobHeard(String name) {
        synchronized (bobHeard) {
            return bobHeard.stream().anyMatch(call -> call[0].equals(name));
        }
    }

    @Test
    public void screenSharingStartedFromTheScreenIsSeenByTheOtherAndStops() throws Throwable {
        InCallActivity activity = screen.get();
        joinBob();
        String annId = manager.getLocalParticipantId();

        // The share menu's screen option asks for screen capture; the system grants it with a projection token.
        activity.onEndCall();
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        Bundle grant = new Bundle();
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtras(grant));

        assertEquals(4, shadowOf(service.get()).getLastForegroundNotificationId());
        waitFor(() -> bobsLastValue("screen_sharing") != null
                && annId.equals(((Map<?, ?>) bobsLastValue("screen_sharing")).get("presenter")));
        waitFor(() -> new ScreenSharing(true, annId).equals(manager.getScreenSharingState().getValue()));
        assertEquals(View.VISIBLE, activity.inCallBinding.screenSharingView.getRoot().getVisibility());

        activity.inCallBinding.screenSharingView.stopScreenSharingButton.performClick();

        waitFor(() -> Integer.valueOf(0).equals(((Map<?, ?>) bobsLastValue("screen_sharing")).get("status")));
        waitFor(() -> !manager.getScreenSharingState().getValue().isScreenSharing());
        assertEquals(View.GONE, activity.inCallBinding.screenSharingView.getRoot().getVisibility());
    }

    @Test
    public void screenshotAskedByTheOtherIsCancelledWithoutACameraFrameAndRecordButtonStartsRecording() throws Throwable {
        InCallActivity activity = screen.get();
        joinBob();

        // The camera stand-in gives no frame, so the request is answered with a cancel.
        await(bob.screenshotRequest(manager.getLocalParticipantId()));
        waitFor(() -> bobHeard("gssScreenshotCanceled"));

        activity.inCallBinding.recordButton.performClick();

        waitFor(() -> bobsLastValue("features") != null
                && Arrays.asList((Object[]) bobsLastValue("features")).contains("record_session"));
        waitFor(() -> activity.inCallBinding.recordView.isSelected());
        assertTrue(manager.getGssSessionState().getRecordingEnabled());
    }

    @Test
    public void leavingTheScreenForPictureInPictureHidesTheControls() {
        InCallActivity activity = screen.get();

        // onUserLeaveHint: before S the controller enters picture-in-picture; from S (as here) the
        // system does, from the auto-enter params that the controller set. The window shrinks.
        screen.userLeaving();
        activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        Configuration small = new Configuration(activity.getResources().getConfiguration());
        small.screenWidthDp = 240;
        small.screenHeightDp = 135;
        small.smallestScreenWidthDp = 135;
        screen.configurationChange(small, activity.getResources().getDisplayMetrics(),
                ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE);

        for (View bar : activity.getBarViews())
            assertEquals(View.GONE, bar.getVisibility());
    }
}
