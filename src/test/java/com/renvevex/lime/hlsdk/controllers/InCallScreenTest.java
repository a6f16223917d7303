package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.renvevex.stubs.server.StubServers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The call screen and its service over a call joined at the in-process call-session server. */
@RunWith(RobolectricTestRunner.class)
public class InCallScreenTest {
    private StubServers servers;
    private ServiceController<DefaultInCallService> service;
    private ActivityController<InCallActivity> screen;
    private GssClient other;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("api_keys", "test-key");
        servers = new StubServers(settings, null);
        joinCall();
        service = serviceForBinding();
        screen = Robolectric.buildActivity(InCallActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        HLGssVideoManager.INSTANCE.leaveVideoSession(CallEndReason.LOCAL_HUNGUP);
        screen.pause().stop().destroy();
        service.destroy();
        if (other != null)
            other.stop();
        servers.close();
    }

    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.get()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Deferred deferred) throws InterruptedException {
        AtomicReference<Object> value = new AtomicReference<>();
        deferred.addBlocks((Callback<Object>) v -> {
            value.set(v);
            return v;
        }, e -> {
            value.set(e);
            return e;
        });
        waitFor(() -> value.get() != null);
        return (T) value.get();
    }

    /** The SDK started and the call joined, as HLClient.startCall does once the account server answers. */
    private void joinCall() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        HLClient.INSTANCE.init(app);
        servers.gss.admit("code-ann", "call-1", "1", "Ann Smith");
        HLCall call = new HLCall.Builder().sessionId("call-1").sessionToken("code-ann").userToken("user-ann")
                .gssUrl("gss://127.0.0.1:" + servers.gss.getPort()).helplightningAPIKey("test-key")
                .localUserDisplayName("Ann").build();
        // What startCall sets before it joins: the call's API key, and the contexts of the account
        // client (its startUp) and of the call.
        HLClient.INSTANCE.setHelpLightningApiKey(call.getHelplightningAPIKey());
        HLClient.INSTANCE.getHlGaldrClient().setContext(app);
        HLGssVideoManager.INSTANCE.setContext(app);
        HLGssVideoManager.INSTANCE.setSessionData(call, null);
        waitFor(() -> HLGssVideoManager.INSTANCE.getGssSessionReadyInfo() != null);
    }

    /** What the system does for bindService: it creates the service and hands its binder to the caller. */
    private ServiceController<DefaultInCallService> serviceForBinding() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, HLClient.INSTANCE.getInCallService());
        ServiceController<DefaultInCallService> controller = Robolectric.buildService(DefaultInCallService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, DefaultInCallService.class), controller.get().onBind(intent));
        return controller;
    }

    /** Bob, a second participant on a plain call-session client. */
    private String joinOther() throws InterruptedException {
        servers.gss.admit("code-bob", "call-1", "2", "Bob Jones");
        other = new GssClient(new ConnectionConfiguration("127.0.0.1", servers.gss.getPort(), false, "401", "116", "test-key"));
        other.setGssClientDelegate((GssClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GssClientDelegate.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null));
        Access access = await(other.authenticate("gss://127.0.0.1", "code-bob", ""));
        await(other.join(access.getToken(), "call-1", new Integer[] {10, 11, 12, 13, 14, 15}, "Bob",
                new HashMap<String, Object>(), "", "", "", "android"));
        return access.getToken();
    }

    @Test
    public void screenShowsTheCallAndFinishesWhenTheOtherEndsItForAll() throws Exception {
        InCallActivity activity = screen.get();
        assertEquals(activity.inCallBinding.getRoot(), shadowOf(activity).getContentView());
        joinOther();

        other.participantEndCall("call-1");
        waitFor(activity::isFinishing);

        assertEquals(activity.getString(R.string.CALL_ENDED, activity.appNameRepository.getAppName()),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceIsStartedAndBoundAndItsHangUpIntentLeavesTheCall() throws Exception {
        InCallActivity activity = screen.get();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DefaultInCallService.class.getName(), started.getComponent().getClassName());
        assertEquals(service.get(), activity.getInCallService());

        service.withIntent(new Intent(started).setAction("com.renvevex.lime.HANGUP")).startCommand(0, 1);

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        waitFor(() -> !servers.gss.calls.containsKey("call-1"));
    }

    @Test
    public void hangUpAsksAndExitLeavesTheCall() throws Exception {
        InCallActivity activity = screen.get();
        activity.inCallBinding.hangupMenuButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EndCallDialogFragment.TAG)).getDialog();
        assertTrue(dialog.isShowing());
        Button exit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.hangup_menu_exit), exit.getText().toString());

        exit.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        waitFor(() -> !servers.gss.calls.containsKey("call-1"));
    }

    @Test
    public void callMenuSetsTheCallQualityForTheCall() throws Exception {
        InCallActivity activity = screen.get();
        activity.inCallBinding.toggleUiButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OptionMenuDialogFragment menu = (OptionMenuDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(OptionMenuDialogFragment.OPTION_MENU_TAG);
        menu.binding.callQualityOption.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView qualities = menu.binding.callQualityList;
        int position = Arrays.asList(HLCallQuality.Status.getSelectableValues()).indexOf(HLCallQuality.Status.R480P);

        qualities.performItemClick(qualities.getAdapter().getView(position, null, qualities), position, position);

        waitFor(() -> {
            Object quality = servers.gss.calls.get("call-1").state.get("call_quality");
            return Integer.valueOf(HLCallQuality.Status.R480P.getValue()).equals(((Map<?, ?>) quality).get("status"));
        });
    }
}
