package com.renvevex.lime.hlsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renvevex.lime.hlsdk.R;

import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.renvevex.lime.hlsdk.services.InCallService;
import com.renvevex.stubs.server.StubServers;

import java.util.Properties;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The call screen over a call joined at the in-process call-session server. */
@RunWith(RobolectricTestRunner.class)
public class InCallScreenTest {
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("api_keys", "test-key");
        servers = new StubServers(settings, null);
    }

    @After
    public void tearDown() {
        HLGssVideoManager.INSTANCE.leaveVideoSession(com.renvevex.lime.hlsdk.models.gss.CallEndReason.LOCAL_HUNGUP);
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
    private InCallService serviceForBinding() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, HLClient.INSTANCE.getInCallService());
        InCallService service = Robolectric.buildService(DefaultInCallService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, DefaultInCallService.class), service.onBind(intent));
        return service;
    }

    @Test
    public void callScreenShowsBindsItsServiceAndHangingUpLeavesTheCall() throws Exception {
        joinCall();
        InCallService service = serviceForBinding();

        ActivityController<InCallActivity> controller = Robolectric.buildActivity(InCallActivity.class).setup();
        InCallActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.inCallBinding.getRoot(), shadowOf(activity).getContentView());
        assertEquals(DefaultInCallService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(service, activity.getInCallService());

        activity.inCallBinding.hangupMenuButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EndCallDialogFragment.TAG)).getDialog();
        assertTrue(dialog.isShowing());
        Button leave = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.hangup_menu_exit), leave.getText().toString());
        leave.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        waitFor(() -> !servers.gss.calls.containsKey("call-1"));
    }
}
