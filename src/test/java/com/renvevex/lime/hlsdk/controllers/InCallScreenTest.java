package com.renvevex.lime.hlsdk.controllers;

import static com.renvevex.libballyhooj.comm.ReplacementServersTest.await;
import static com.renvevex.libballyhooj.comm.ReplacementServersTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality;
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.renvevex.stubs.server.StubServers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The call screen and its service over a call joined at the in-process call-session server: hang-up,
 * the call menu, screen sharing, screenshots and recording, picture-in-picture.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallScreenTest {
    private StubServers servers;
    private ServiceController<DefaultInCallService> service;
    private ActivityController<InCallActivity> screen;
    private final HLGssVideoManager manager = HLGssVideoManager.INSTANCE;
    /** Bob, a second participant on a plain call-session client, and the pushes he hears: name, then args. */
    private GssClient bob;
    private String bobId;
    private String bobToken;
    private final List<Object[]> bobHeard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Throwable {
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
        if (bob != null)
            bob.stop();
        HLClient.INSTANCE.setHelpLightningApiKey(null);
        servers.close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK started and the call joined, as HLClient.startCall does once the account server answers. */
    private void joinCall() throws Throwable {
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

    /** Bob, a second participant on a plain call-session client, who notes the pushes he hears. */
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
        bobToken = access.getToken();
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

    /** A PDF of pages of the given sizes in points, each filled blue; with a password, only that opens it. */
    private static Uri pdf(String password, PDRectangle... sizes) throws Exception {
        File file = File.createTempFile("picked", ".pdf");
        try (PDDocument document = new PDDocument()) {
            for (PDRectangle size : sizes) {
                PDPage page = new PDPage(size);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.setNonStrokingColor(0f, 0f, 1f);
                    content.addRect(0, 0, size.getWidth(), size.getHeight());
                    content.fill();
                }
            }
            if (password != null)
                document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            document.save(file);
        }
        return Uri.fromFile(file);
    }

    /** The share menu's document option opens the picker, and the user's pick comes back as its result. */
    private void pick(InCallActivity activity, Uri picked) {
        activity.onHideParticipants();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The image that Bob fetches for the page that the shared document's state names. */
    private Bitmap bobsPage(int page) throws Throwable {
        waitFor(() -> bobsLastValue("doc_sharing/pages/" + page) != null);
        String resourceId = String.valueOf(((Map<?, ?>) bobsLastValue("doc_sharing/pages/" + page)).get("resource_id"));
        InputStream image = await(bob.getResource(bobToken, resourceId, null));
        return BitmapFactory.decodeStream(image);
    }

    @Test
    public void pdfPickedFromTheShareMenuIsSharedPageByPageAndOneWithAPasswordOpensWithIt() throws Throwable {
        InCallActivity activity = screen.get();
        joinBob();

        pick(activity, pdf(null, new PDRectangle(600, 800), new PDRectangle(800, 600)));

        Bitmap first = bobsPage(1);
        assertEquals(first.getWidth() * 4, first.getHeight() * 3);
        int middle = first.getPixel(first.getWidth() / 2, first.getHeight() / 2);
        assertTrue(Color.blue(middle) > 200 && Color.red(middle) < 50);
        assertEquals(2, ((Map<?, ?>) bobsLastValue("doc_sharing")).get("total_pages"));
        // The presenter turns to page 2 and picks the pen: the page is sent and made the current one.
        activity.inCallBinding.pdfView.jumpTo(1);
        activity.hidePanel();
        Bitmap second = bobsPage(2);
        assertEquals(second.getWidth() * 3, second.getHeight() * 4);
        waitFor(() -> Integer.valueOf(2).equals(bobsLastValue("doc_sharing/current_page")));

        bobHeard.clear();
        pick(activity, pdf("secret", PDRectangle.A4));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText password = (EditText) ((FrameLayout) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        password.setText("wrong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.INCORRECT_PASSWORD), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        password.setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertFalse(dialog.isShowing());
        waitFor(() -> bobsLastValue("doc_sharing") != null
                && Integer.valueOf(1).equals(((Map<?, ?>) bobsLastValue("doc_sharing")).get("total_pages")));
        Bitmap a4 = bobsPage(1);
        assertTrue(a4.getHeight() > a4.getWidth());
    }

    @Test
    public void screenShowsTheCallAndFinishesWhenTheOtherEndsItForAll() throws Throwable {
        InCallActivity activity = screen.get();
        assertEquals(activity.inCallBinding.getRoot(), shadowOf(activity).getContentView());
        joinBob();

        bob.participantEndCall("call-1");
        waitFor(activity::isFinishing);

        assertEquals(activity.getString(R.string.CALL_ENDED, activity.appNameRepository.getAppName()),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceIsStartedAndBoundAndItsHangUpIntentLeavesTheCall() throws Throwable {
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
    public void hangUpAsksAndExitLeavesTheCall() throws Throwable {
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
    public void callMenuSetsTheCallQualityForTheCall() throws Throwable {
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
