/*
 * Exercises InCallActivity and DefaultInCallService over a call the SDK has joined at the
 * in-process call-session server, with no sign-in step. joinCall sets what startCall would and
 * waits for the session-ready info, serviceForBinding registers the service's binder for
 * bindService, and setUp only then builds the screen. Bob and reception-room guests connect on
 * plain GssClient instances from clientNoting, whose proxy delegate records every push as its
 * method name followed by its arguments; bobsLastValue and bobHeard read that record, while drawn
 * and entryOf read the server's own call state under the call object's lock. DeviceCamera, a
 * Camera shadow installed for the class, records the opened camera and produces pictures and
 * preview frames. tap and stroke dispatch real MotionEvents to a window's root and idle the main
 * looper, so touches go through hit-testing as on a device.
 */
package com.renvevex.lime.hlsdk.controllers;

import static com.renvevex.libballyhooj.comm.ReplacementServersTest.await;
import static com.renvevex.libballyhooj.comm.ReplacementServersTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.helplightning.camera.CallProfile;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.ReplacementServersTest;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator;
import com.renvevex.libballyhooj.gss.TelestrationType;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.Chat;
import com.renvevex.libballyhooj.gss.models.ChatMessage;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality;
import com.renvevex.libballyhooj.gss.models.state.PhotoMode;
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing;
import com.renvevex.libballyhooj.gss.models.state.ShareMode;
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType;
import com.renvevex.libballyhooj.message.MessageAttachment;
import com.renvevex.libballyhooj.utils.HLMarkdownUtils;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.databinding.InCallBinding;
import com.renvevex.lime.hlsdk.fragments.HLDialogFragment;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.renvevex.lime.hlsdk.views.ColorOption;
import com.renvevex.stubs.server.StubServers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The call screen and its service over a call joined at the in-process call-session server: hang-up,
 * the call menu, screen sharing, screenshots and recording, picture-in-picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InCallScreenTest.DeviceCamera.class)
public class InCallScreenTest {
    /**
     * Rebuilt in setUp; its call-session server holds call-1's state, which drawn and entryOf
     * read.
     */
    private StubServers servers;
    /**
     * The service as created for bindService; the screen receives its binder.
     */
    private ServiceController<DefaultInCallService> service;
    private ActivityController<InCallActivity> screen;
    /**
     * A singleton shared by all tests; tearDown leaves its session so the next joinCall starts
     * with no call.
     */
    private final HLGssVideoManager manager = HLGssVideoManager.INSTANCE;
    /** Bob, a second participant on a plain call-session client, and the pushes he hears: name, then args. */
    private GssClient bob;
    private String bobId;
    private String bobToken;
    /**
     * Each entry is a push's method name followed by its arguments, so argument n sits at index
     * n+1; synchronized because pushes arrive while the test polls.
     */
    private final List<Object[]> bobHeard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Throwable {
        Properties settings = new Properties();
        settings.setProperty("api_keys", "test-key");
        // Only an API key is configured and no TLS context is passed; joinCall needs no account,
        // since it gives the call a user token directly.
        servers = new StubServers(settings, null);
        // The device has a back camera, which the user lets the app use.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The call is joined, then the service made available for binding, and only then the
        // screen created, as in a real start; the final idle runs the screen's queued work.
        joinCall();
        service = serviceForBinding();
        screen = Robolectric.buildActivity(InCallActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Leaving first ends the call before the screen and the service are torn down.
        HLGssVideoManager.INSTANCE.leaveVideoSession(CallEndReason.LOCAL_HUNGUP);
        screen.pause().stop().destroy();
        service.destroy();
        if (bob != null)
            bob.stop();
        // The API key and the permissions a test sets live in singletons, so they are cleared for
        // the next test.
        HLClient.INSTANCE.setHelpLightningApiKey(null);
        HLPermissions.reset();
        servers.close();
        // Idle so work queued by the teardown runs before the camera state is reset.
        shadowOf(Looper.getMainLooper()).idle();
        // A camera app that a test opened is closed, as a user backs out of it; left open, it would
        // hold the camera from the next call.
        manager.getCameraStateMachine().setExternalCameraActive(false);
        ShadowCamera.clearCameraInfo();
        // Each test's app has its own cache folder, which the file provider would otherwise keep from
        // the first test that used it.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        DeviceCamera.opened = null;
    }

    /** The device's camera: it previews at 720p too, and its picture is a JPEG at the picture size set. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Set whenever the code under test opens a camera; volatile because tests read it inside
         * waitFor while the open may happen on another thread, and reset to null by tearDown and
         * by tests that open a new call.
         */
        public static volatile Camera opened;
        /**
         * The real Camera behind this shadow, handed to the picture callback.
         */
        @RealObject private Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera's open and records the camera it returns.
            opened = ShadowCamera.open(cameraId);
            return opened;
        }

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // preview-size-values replaces the list the shadow reports, adding 1280x720 beside the
            // smaller sizes.
            parameters.set("preview-size-values", "320x240,640x480,1280x720");
            // Its flash has a torch mode.
            parameters.set("flash-mode-values", "off,auto,on,torch");
            return parameters;
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The picture has the picture size currently set in the parameters, so a test can
            // compare a decoded width with getPictureSize().width.
            Camera.Size size = getParameters().getPictureSize();
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
            // Only the JPEG callback is called; shutter and raw are ignored, and jpeg must be
            // non-null.
            jpeg.onPictureTaken(picture.toByteArray(), camera);
        }

        /** A preview frame in one of the buffers the camera was given, all of it the one value. */
        void deliverFrame(byte value) {
            // Takes the buffer given to the camera last, so at least one callback buffer must have
            // been added, i.e. a buffered preview must be running.
            List<byte[]> buffers = getAddedCallbackBuffers();
            byte[] frame = buffers.get(buffers.size() - 1);
            // Every byte is set to value, so a receiver can tell this frame by its first byte.
            Arrays.fill(frame, value);
            invokePreviewCallback(frame);
        }
    }

    /** The SDK started and the call joined, as HLClient.startCall does once the account server answers. */
    private void joinCall() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // init first, then the access code admitted to call-1 as user 1, Ann Smith.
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
        // setSessionData with the call starts the join; the wait ends once the session-ready info
        // is set, i.e. the server has accepted the join.
        HLGssVideoManager.INSTANCE.setSessionData(call, null);
        waitFor(() -> HLGssVideoManager.INSTANCE.getGssSessionReadyInfo() != null);
    }

    /** What the system does for bindService: it creates the service and hands its binder to the caller. */
    private ServiceController<DefaultInCallService> serviceForBinding() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent names the client's configured in-call service class, while the controller
        // always builds DefaultInCallService.
        Intent intent = new Intent(app, HLClient.INSTANCE.getInCallService());
        ServiceController<DefaultInCallService> controller = Robolectric.buildService(DefaultInCallService.class, intent).create();
        // After this, bindService with an equal intent connects to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, DefaultInCallService.class), controller.get().onBind(intent));
        return controller;
    }

    /** Bob, a second participant on a plain call-session client, who notes the pushes he hears. */
    private void joinBob() throws Throwable {
        // Bob is admitted as user 2; his participant id and token come from authentication and are
        // kept for later requests.
        servers.gss.admit("code-bob", "call-1", "2", "Bob Jones");
        bob = clientNoting(bobHeard);
        Access access = await(bob.authenticate("gss://127.0.0.1", "code-bob", ""));
        bobId = access.getParticipantId();
        bobToken = access.getToken();
        await(bob.join(access.getToken(), "call-1", new Integer[] {10, 11, 12, 13, 14, 15}, "Bob",
                new HashMap<String, Object>(), "", "", "", "android"));
        // Waiting until the manager knows Bob's id keeps later steps from racing his arrival.
        waitFor(() -> manager.getParticipantFromId(bobId) != null);
    }

    /** A plain call-session client that notes each push it hears, by method name, in heard. */
    private GssClient clientNoting(List<Object[]> heard) {
        // Connects to the call-session server's port; its delegate is a proxy that records each
        // call into heard.
        GssClient client = new GssClient(new ConnectionConfiguration("127.0.0.1", servers.gss.getPort(), false, "401", "116", "test-key"));
        client.setGssClientDelegate((GssClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GssClientDelegate.class}, (proxy, method, args) -> {
                    // The proxy gets a null args array for methods with no arguments, hence the
                    // empty list; e.g. gssClientStateChanged(a, b, c, command) is noted as {name,
                    // a, b, c, command}, putting the command at index 4.
                    List<Object> call = new ArrayList<>(List.of(method.getName()));
                    call.addAll(args == null ? List.of() : Arrays.asList(args));
                    heard.add(call.toArray());
                    // Boolean callbacks are answered true, all others null.
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        return client;
    }

    /** The last state change Bob heard on the path. */
    private Object bobsLastValue(String path) {
        // Scans the whole record oldest to newest, keeping the last matching state command's
        // parameters, so the newest value wins and null means the path was never pushed; the list
        // is locked while iterated because pushes may arrive meanwhile.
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
            // True once any push of that method name was recorded, however long ago; a test clears
            // bobHeard when an old push must not count.
            return bobHeard.stream().anyMatch(call -> call[0].equals(name));
        }
    }

    /** A PDF of pages of the given sizes in points, each filled blue; with a password, only that opens it. */
    private static Uri pdf(String password, PDRectangle... sizes) throws Exception {
        // A temporary file with one page per size given, each page covered by a filled blue
        // rectangle.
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
            // The user password is the one given and the owner password is "owner"; with no
            // password the file is not encrypted.
            if (password != null)
                document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            document.save(file);
        }
        return Uri.fromFile(file);
    }

    /** The share menu's document option opens the picker, and the user's pick comes back as its result. */
    private void pick(InCallActivity activity, Uri picked) {
        // onHideParticipants is the screen entry point the test uses to reach the document option;
        // it must start an ACTION_GET_CONTENT picker for result, which the next lines check and
        // then answer with RESULT_OK and the picked uri.
        activity.onHideParticipants();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The image that Bob fetches for the page that the shared document's state names. */
    private Bitmap bobsPage(int page) throws Throwable {
        // Pages are numbered from 1 in the state path, e.g. doc_sharing/pages/2 for the second
        // page; the page's resource_id is then fetched from the server as Bob and decoded.
        waitFor(() -> bobsLastValue("doc_sharing/pages/" + page) != null);
        String resourceId = String.valueOf(((Map<?, ?>) bobsLastValue("doc_sharing/pages/" + page)).get("resource_id"));
        InputStream image = await(bob.getResource(bobToken, resourceId, null));
        return BitmapFactory.decodeStream(image);
    }

    @Test
    public void pdfPickedFromTheShareMenuIsSharedPageByPageAndOneWithAPasswordOpensWithIt() throws Throwable {
        InCallActivity activity = screen.get();
        joinBob();

        // A portrait page of 600 by 800 points, then a landscape one of 800 by 600.
        pick(activity, pdf(null, new PDRectangle(600, 800), new PDRectangle(800, 600)));

        Bitmap first = bobsPage(1);
        // For the first page width*4 == height*3, as 600*4 == 800*3, so the image keeps the page's
        // 3:4 shape at whatever scale it was rendered.
        assertEquals(first.getWidth() * 4, first.getHeight() * 3);
        // The middle pixel must be strongly blue and barely red, matching the page fill.
        int middle = first.getPixel(first.getWidth() / 2, first.getHeight() / 2);
        assertTrue(Color.blue(middle) > 200 && Color.red(middle) < 50);
        assertEquals(2, ((Map<?, ?>) bobsLastValue("doc_sharing")).get("total_pages"));
        // The presenter turns to page 2 and picks the pen: the page is sent and made the current one.
        activity.inCallBinding.pdfView.jumpTo(1);
        // jumpTo takes a zero-based index, so 1 is page 2; hidePanel then has it sent.
        activity.hidePanel();
        Bitmap second = bobsPage(2);
        // The landscape page: width*3 == height*4, as 800*3 == 600*4.
        assertEquals(second.getWidth() * 3, second.getHeight() * 4);
        waitFor(() -> Integer.valueOf(2).equals(bobsLastValue("doc_sharing/current_page")));

        // Cleared so pushes for the first document cannot satisfy the waits for the second.
        bobHeard.clear();
        pick(activity, pdf("secret", PDRectangle.A4));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The password field is the only child of the dialog's custom frame.
        EditText password = (EditText) ((FrameLayout) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        password.setText("wrong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password shows the toast and leaves the dialog open for another try.
        assertEquals(activity.getString(R.string.INCORRECT_PASSWORD), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        password.setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertFalse(dialog.isShowing());
        // The new document has one page, so total_pages 1 tells its push apart from the earlier
        // one.
        waitFor(() -> bobsLastValue("doc_sharing") != null
                && Integer.valueOf(1).equals(((Map<?, ?>) bobsLastValue("doc_sharing")).get("total_pages")));
        Bitmap a4 = bobsPage(1);
        // An A4 page is taller than it is wide.
        assertTrue(a4.getHeight() > a4.getWidth());
    }

    @Test
    public void screenShowsTheCallAndFinishesWhenTheOtherEndsItForAll() throws Throwable {
        InCallActivity activity = screen.get();
        assertEquals(activity.inCallBinding.getRoot(), shadowOf(activity).getContentView());
        joinBob();

        // Not awaited: the screen's reaction is what the test waits for.
        bob.participantEndCall("call-1");
        waitFor(activity::isFinishing);

        // The toast names the app through the screen's app-name repository.
        assertEquals(activity.getString(R.string.CALL_ENDED, activity.appNameRepository.getAppName()),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawingClearedByTheOtherLeavesTheScreenWithoutOpeningTheCamera() throws Throwable {
        joinBob();
        // Bob draws a curve with id bob-1; the wait ends once the screen's telestration model
        // holds it.
        await(bob.updateBatchState(bobToken, List.of(TelestrationCommandGenerator.INSTANCE.createTelestration(
                TelestrationType.CURVES, "bob-1", List.of(List.of(0.1, 0.2), List.of(0.3, 0.4)), "#00FF00"))));
        waitFor(() -> TelestrationManager.getInstance().getTelestrationModel().getCurve("bob-1") != null);

        // Clearing all removes the curve; after idling, the screen must still be open and the
        // camera state machine must not be active.
        await(bob.telestrationClearAll(bobToken));
        waitFor(() -> TelestrationManager.getInstance().getTelestrationModel().getCurves().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(screen.get().isFinishing());
        assertFalse(manager.getCameraStateMachine().getActive());
    }

    @Test
    public void serviceIsStartedAndBoundAndItsHangUpIntentLeavesTheCall() throws Throwable {
        InCallActivity activity = screen.get();
        // Creating the screen started the service, and the service the screen holds is the one
        // registered for binding.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DefaultInCallService.class.getName(), started.getComponent().getClassName());
        assertEquals(service.get(), activity.getInCallService());

        // The hang-up action delivered as a start command finishes the screen, stops the service
        // by itself and makes the server drop call-1.
        service.withIntent(new Intent(started).setAction("com.renvevex.lime.HANGUP")).startCommand(0, 1);

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        waitFor(() -> !servers.gss.calls.containsKey("call-1"));
    }

    @Test
    public void hangUpAsksAndExitLeavesTheCall() throws Throwable {
        InCallActivity activity = screen.get();
        // Idle so the end-call dialog fragment is committed before it is looked up by its tag.
        activity.inCallBinding.hangupMenuButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EndCallDialogFragment.TAG)).getDialog();
        assertTrue(dialog.isShowing());
        // The positive button is labelled exit; clicking it finishes the screen and the server
        // drops the call.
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
        // toggleUiButton opens the call menu, which is found by its tag after idling.
        activity.inCallBinding.toggleUiButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OptionMenuDialogFragment menu = (OptionMenuDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(OptionMenuDialogFragment.OPTION_MENU_TAG);
        menu.binding.callQualityOption.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView qualities = menu.binding.callQualityList;
        // The list's rows follow getSelectableValues, so the index of R480P there is its row
        // position.
        int position = Arrays.asList(HLCallQuality.Status.getSelectableValues()).indexOf(HLCallQuality.Status.R480P);

        // performItemClick needs a row view; the adapter's view for that position serves as one.
        qualities.performItemClick(qualities.getAdapter().getView(position, null, qualities), position, position);

        // The server's call_quality entry is a map whose status must equal R480P's value.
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

        // Once capture is granted the service runs in the foreground with notification id 4; Bob
        // is told Ann is presenting, and the manager's state and the sharing view follow.
        assertEquals(4, shadowOf(service.get()).getLastForegroundNotificationId());
        waitFor(() -> bobsLastValue("screen_sharing") != null
                && annId.equals(((Map<?, ?>) bobsLastValue("screen_sharing")).get("presenter")));
        waitFor(() -> new ScreenSharing(true, annId).equals(manager.getScreenSharingState().getValue()));
        assertEquals(View.VISIBLE, activity.inCallBinding.screenSharingView.getRoot().getVisibility());

        // The stop button ends sharing: the server pushes status 0, the manager reports not
        // sharing, and the view is hidden.
        activity.inCallBinding.screenSharingView.stopScreenSharingButton.performClick();

        waitFor(() -> Integer.valueOf(0).equals(((Map<?, ?>) bobsLastValue("screen_sharing")).get("status")));
        waitFor(() -> !manager.getScreenSharingState().getValue().isScreenSharing());
        assertEquals(View.GONE, activity.inCallBinding.screenSharingView.getRoot().getVisibility());
    }

    @Test
    public void deviceCameraFramesReachTheOthersSubscriberAtTheCallProfilesSize() throws Throwable {
        joinBob();
        // Bob's video: he subscribes to Ann's stream in the call's video session.
        List<int[]> bobSees = Collections.synchronizedList(new ArrayList<>());
        // Bob's own video session, on the session id the SDK's video stream service uses.
        Session bobVideo = new Session.Builder(RuntimeEnvironment.getApplication(), "test-key",
                manager.getVideoStreamService().getSessionId()).build();
        bobVideo.setSessionListener(new Session.SessionListener() {
            @Override public void onConnected(Session session) { }
            @Override public void onDisconnected(Session session) { }
            @Override public void onStreamDropped(Session session, Stream stream) { }
            @Override public void onError(Session session, OpentokError error) { }
            @Override public void onStreamReceived(Session session, Stream stream) {
                // Each frame Bob receives is recorded as width, height and first buffer byte; the
                // & 0xff reads the byte unsigned, so 200 stays 200 instead of -56.
                session.subscribe(new Subscriber.Builder(RuntimeEnvironment.getApplication(), stream).renderer(new BaseVideoRenderer() {
                    @Override public void onFrame(Frame frame) {
                        bobSees.add(new int[] {frame.getWidth(), frame.getHeight(), frame.getBuffer().get(0) & 0xff});
                    }
                    @Override public void setStyle(String key, String value) { }
                    @Override public void onVideoPropertiesChanged(boolean videoOrientationOnly) { }
                    @Override public View getView() { return null; }
                    @Override public void onPause() { }
                    @Override public void onResume() { }
                }).build());
            }
        });
        bobVideo.connect("bob");

        // The camera must be open and on before its preview size is read.
        waitFor(() -> DeviceCamera.opened != null && manager.isCameraOn().getValue() == Boolean.TRUE);
        Camera.Size preview = DeviceCamera.opened.getParameters().getPreviewSize();
        CallProfile profile = manager.getDeviceCallProfileLimit();
        // The SDK has set the preview to the device call profile's capturing width and height.
        assertEquals(profile.getCapturingWidth() + "x" + profile.getCapturingHeight(), preview.width + "x" + preview.height);

        // The camera delivers frames until one reaches Bob.
        DeviceCamera device = Shadow.extract(DeviceCamera.opened);
        // A frame is delivered again on each poll, with 100 ms of main-looper time, since early
        // frames may arrive before Bob's subscriber is ready; only frames whose first byte is 200
        // count.
        waitFor(() -> {
            device.deliverFrame((byte) 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            synchronized (bobSees) {
                return bobSees.stream().anyMatch(frame -> frame[2] == 200);
            }
        });
        int[] seen = bobSees.stream().filter(frame -> frame[2] == 200).findFirst().get();
        // The frame Bob sees has the preview's size, so it was not scaled on the way.
        assertEquals(preview.width + "x" + preview.height, seen[0] + "x" + seen[1]);
        bobVideo.disconnect();
    }

    @Test
    public void afterACallWithoutCameraAndMicPermissionsTheNextCallWithBothPublishesTheDeviceCamera() throws Throwable {
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // The first round replaces setUp's call with one where both permissions are denied, the
        // second with one where both are granted.
        for (boolean granted : new boolean[] {false, true}) {
            // Ann hangs up; leaving clears the drawing, which opens no camera app.
            manager.leaveVideoSession(CallEndReason.LOCAL_HUNGUP);
            screen.pause().stop().destroy();
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(manager.getCameraStateMachine().getActive());
            // Reset so the next call's camera open is seen.
            DeviceCamera.opened = null;
            // Her next call: first the user has refused both permissions, then both are granted.
            if (granted)
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
            else
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(both);
            joinCall();
            service = serviceForBinding();
            screen = Robolectric.buildActivity(InCallActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The camera state machine records whether the camera permission was granted.
            assertEquals(granted, manager.getCameraStateMachine().getPermissionGranted());
        }

        // The frame test's checks, run on the second call, show the camera is published after the
        // call without permissions.
        deviceCameraFramesReachTheOthersSubscriberAtTheCallProfilesSize();
    }

    @Test
    public void screenshotAskedByTheOtherIsCapturedFromTheCameraAndRecordButtonStartsRecording() throws Throwable {
        InCallActivity activity = screen.get();
        joinBob();

        // Once Ann's camera is on, the device's camera takes the high-resolution picture that is uploaded for Bob.
        waitFor(() -> DeviceCamera.opened != null && manager.isCameraOn().getValue() == Boolean.TRUE);
        // The request names Ann's participant id; the captured push's fourth argument, at index 4,
        // is the uploaded resource id, and the last such push is kept.
        await(bob.screenshotRequest(manager.getLocalParticipantId()));
        waitFor(() -> bobHeard("gssScreenshotCaptured"));
        String resourceId = null;
        synchronized (bobHeard) {
            for (Object[] call : bobHeard) {
                if (call[0].equals("gssScreenshotCaptured"))
                    resourceId = (String) call[4];
            }
        }
        // The decoded width equals the camera's picture size width, so the shot is the picture
        // DeviceCamera.takePicture produced.
        byte[] picture = ReplacementServersTest.<InputStream>await(bob.getResource(bobToken, resourceId, null)).readAllBytes();
        assertEquals(DeviceCamera.opened.getParameters().getPictureSize().width,
                BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());

        // Recording adds record_session to the features pushed to Bob, selects the record view and
        // sets the session state's recording flag.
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
        // A copy of the current configuration shrunk to 240 by 135 dp, delivered as a screen-size
        // change.
        Configuration small = new Configuration(activity.getResources().getConfiguration());
        small.screenWidthDp = 240;
        small.screenHeightDp = 135;
        small.smallestScreenWidthDp = 135;
        screen.configurationChange(small, activity.getResources().getDisplayMetrics(),
                ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE);

        // Every bar view the screen lists must be hidden.
        for (View bar : activity.getBarViews())
            assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barControlsShowAndEachTapReachesItsHandler() throws Throwable {
        InCallActivity activity = screen.get();
        InCallBinding bar = activity.inCallBinding;
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The user allows the microphone that the screen asked for; the account server grants screen
        // capture; the host makes Ann a co-host.
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is given with the request code of the screen's last permission request, as
        // the system would.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        HLPermissions.enable("screen_capture");
        // Any media source is accepted, and each MediaPlayer created is collected so the capture's
        // sound can be checked as playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        List<MediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        joinBob();
        String annId = manager.getLocalParticipantId();
        await(manager.setParticipantCoHost(annId, true));
        // The participants and chat buttons show only once Ann is co-host and Bob is in.
        waitFor(() -> bar.participantsMenuButton.isShown() && bar.chatButtonLayout.isShown());

        waitFor(() -> shows(bar.micButton, R.drawable.hltheme_ic_mic_on));
        // Tapping the mic turns it off: the server's entry for Ann gets mic_on false and the
        // button shows the off icon.
        tap(activity.getWindow(), bar.micButton);
        waitFor(() -> Boolean.FALSE.equals(entryOf(annId).get("mic_on")) && shows(bar.micButton, R.drawable.hltheme_ic_mic_off));

        tap(activity.getWindow(), bar.chatButtonLayout);
        assertTrue(fragments.findFragmentByTag("ChatBoxFragment").isVisible());
        // Popped back so the bar is reachable again.
        fragments.popBackStackImmediate();

        // The call menu opens as a dialog and is dismissed at once so later taps reach the bar.
        tap(activity.getWindow(), bar.mainMenuButton);
        ((DialogFragment) fragments.findFragmentByTag(OptionMenuDialogFragment.OPTION_MENU_TAG)).dismissNow();

        // The participants' list shows Bob's row.
        tap(activity.getWindow(), bar.participantsMenuButton);
        // The participants' list sits in the settings container.
        ParticipantsFragment participants = (ParticipantsFragment) fragments.findFragmentById(R.id.settings_fragment_container);
        assertTrue(rowNamed(participants.requireView().findViewById(R.id.recycler_participant_menu), "Bob").isShown());
        fragments.popBackStackImmediate();

        // The share menu's video list: helping on Bob's video makes him the receiver, so the video is live.
        tap(activity.getWindow(), bar.shareButtonLayout);
        Dialog share = ((DialogFragment) fragments.findFragmentByTag("share")).getDialog();
        tap(share.getWindow(), rowNamed(share.findViewById(R.id.video_feed_list), "Bob"));
        waitFor(() -> bar.onScreenFreezeButton.isShown() && bar.onScreenScreenCaptureButton.isShown());
        // Writes the rendered screen to target/call-screen.png for inspection.
        saveRender(activity, "target/call-screen.png");

        // Freeze sets the manager's frozen state; capture then plays the first MediaPlayer
        // created.
        tap(activity.getWindow(), bar.onScreenFreezeButton);
        waitFor(() -> manager.isFrozen());

        tap(activity.getWindow(), bar.onScreenScreenCaptureButton);
        assertTrue(played.get(0).isPlaying());

        tap(activity.getWindow(), bar.hangupMenuButton);
        assertTrue(((DialogFragment) fragments.findFragmentByTag("endcall_tag")).getDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void flashlightSwitchInTheCallMenuTurnsTheCamerasTorchOnAndOff() throws Throwable {
        OptionMenuDialogFragment menu = callMenuWithTheCameraOn(screen.get());

        tap(menu.getDialog().getWindow(), menu.binding.flashlightSwitch);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, DeviceCamera.opened.getParameters().getFlashMode());
        // Off, the flash goes back to the device profile's mode.
        tap(menu.getDialog().getWindow(), menu.binding.flashlightSwitch);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, DeviceCamera.opened.getParameters().getFlashMode());
    }

    /** Once the device camera runs, the call menu that the bar's menu button opens. */
    private OptionMenuDialogFragment callMenuWithTheCameraOn(InCallActivity activity) throws InterruptedException {
        // Waits for the device camera to run, then taps the bar's menu button and returns the call
        // menu found by its tag.
        waitFor(() -> DeviceCamera.opened != null && manager.isCameraOn().getValue() == Boolean.TRUE);
        tap(activity.getWindow(), activity.inCallBinding.mainMenuButton);
        return (OptionMenuDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(OptionMenuDialogFragment.OPTION_MENU_TAG);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialogsOpenWhenTheSystemRecreatesTheScreenComeBackAndStillAnswer() throws Throwable {
        joinBob();
        InCallActivity activity = screen.get();
        // Flashlight on and Bob's remove-participant dialog shown, both before the recreate.
        OptionMenuDialogFragment menu = callMenuWithTheCameraOn(activity);
        tap(menu.getDialog().getWindow(), menu.binding.flashlightSwitch);
        HLDialogFragment.newRemoveParticipant(manager.getParticipantFromId(bobId))
                .show(activity.getSupportFragmentManager(), HLDialogFragment.REMOVE_PARTICIPANT_TAG);
        shadowOf(Looper.getMainLooper()).idle();

        // As for a change of the device's language.
        screen.recreate();
        // recreate makes a new activity, so the test takes it and its fragment manager again; the
        // restored fragments are found by their tags.
        activity = screen.get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Dialog remove = ((DialogFragment) fragments.findFragmentByTag(HLDialogFragment.REMOVE_PARTICIPANT_TAG)).getDialog();
        // The restored dialog still names Bob.
        assertEquals("Remove Bob from the call?", ((TextView) remove.findViewById(android.R.id.message)).getText().toString());
        remove.dismiss();
        menu = (OptionMenuDialogFragment) fragments.findFragmentByTag(OptionMenuDialogFragment.OPTION_MENU_TAG);
        // The switch is restored checked, and tapping it still reaches the camera, setting the
        // flash back to auto.
        assertTrue(menu.binding.flashlightSwitch.isChecked());
        tap(menu.getDialog().getWindow(), menu.binding.flashlightSwitch);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, DeviceCamera.opened.getParameters().getFlashMode());
        menu.dismissNow();

        // The end dialog shown before a second recreate still finishes the recreated screen when
        // exit is tapped.
        tap(activity.getWindow(), activity.inCallBinding.hangupMenuButton);
        screen.recreate();
        activity = screen.get();
        AlertDialog hangUp = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("endcall_tag")).getDialog();
        tap(hangUp.getWindow(), hangUp.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawOpensTheToolMenuAndTheArrowAndColourChosenThereDrawTheNextStroke() throws Throwable {
        InCallActivity activity = screen.get();
        // Bob joins and Ann helps on his video before the draw button is tapped.
        helpOnBobsVideo(activity);
        tap(activity.getWindow(), activity.inCallBinding.gestureButton);

        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        View shown = menu.getContentView();
        // Pen, arrow, pin and all four colours must be shown in the popup.
        for (int id : new int[] {R.id.pen_wrapper, R.id.arrow_wrapper, R.id.pin_wrapper, R.id.color1, R.id.color2, R.id.color3, R.id.color4})
            assertTrue(shown.findViewById(id).isShown());
        // The arrow tool and the fourth colour, which the next stroke draws as ColorOption.RED.
        tap(shown.getRootView(), shown.findViewById(R.id.arrow_wrapper));
        tap(shown.getRootView(), shown.findViewById(R.id.color4));

        stroke(activity.getWindow(), activity.inCallBinding.inputFrame);
        waitFor(() -> !drawn("arrows").isEmpty());
        assertEquals(ColorOption.RED.colorValue, ((Map<?, ?>) drawn("arrows").values().iterator().next()).get("color"));

        // Bob's stroke updates the screen's state, which asks for no second menu.
        await(bob.updateBatchState(bobToken, List.of(TelestrationCommandGenerator.INSTANCE.createTelestration(
                TelestrationType.CURVES, "bob-1", List.of(List.of(0.1, 0.2), List.of(0.3, 0.4)), "#00FF00"))));
        waitFor(() -> TelestrationManager.getInstance().getTelestrationModel().getCurve("bob-1") != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest popup is still the same one, so Bob's stroke opened no second menu.
        assertEquals(menu, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /** The call's drawings of one kind, by id, as the call-session server keeps them. */
    private Map<?, ?> drawn(String kind) {
        // Reads the server's state for call-1 while holding the call object's monitor; kind picks
        // one map under telestration, such as arrows.
        synchronized (servers.gss.calls.get("call-1")) {
            return (Map<?, ?>) ((Map<?, ?>) servers.gss.calls.get("call-1").state.get("telestration")).get(kind);
        }
    }

    /** A finger drawn across the middle of the view, left to right, as the touch screen gives it. */
    private static void stroke(Window window, View view) {
        // Five events at the view's vertical middle: DOWN at 2/8 of its width, MOVE at 3/8, 4/8
        // and 5/8, UP at 6/8; e.g. a view 800 px wide at x 0 gets x 200, 300, 400, 500 and 600,
        // with 150 ms of SystemClock sleep between events and the main looper run at the end.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            window.getDecorView().dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action,
                    at[0] + view.getWidth() * (i + 2) / 8f, y, 0));
            SystemClock.sleep(150);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void guestAcceptedFromTheReceptionRoomJoinsAndOneDeclinedStaysOut() throws Throwable {
        InCallActivity activity = screen.get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Ann, the call's owner, is made a co-host, who has the participants' list.
        await(manager.setParticipantCoHost(manager.getLocalParticipantId(), true));
        // Guests opened here are stopped in finally, even when an assertion fails.
        List<GssClient> guests = new ArrayList<>();
        List<Object[]> cyHeard = Collections.synchronizedList(new ArrayList<>());
        List<Object[]> deeHeard = Collections.synchronizedList(new ArrayList<>());
        try {
            GssClient cy = waitInReception(guests, "3", "Cy", cyHeard);
            Dialog asked = receptionRequest(fragments, "3");
            assertEquals(activity.getString(R.string.ALLOW_PARTICIPANT_TO_JOIN_MESSAGE, "Cy"),
                    ((TextView) asked.findViewById(R.id.participant_wants_to_join_text)).getText().toString());
            tap(asked.getWindow(), asked.findViewById(R.id.accept_button));

            // Cy hears that her request is answered and joins with its request id as access code.
            Object[] accepted = receptionCancelled(cyHeard);
            assertEquals("3", accepted[2]);
            Access access = await(cy.authenticate("gss://127.0.0.1", (String) accepted[3], ""));
            await(cy.join(access.getToken(), "call-1", new Integer[] {10, 11, 12, 13, 14, 15}, "Cy",
                    new HashMap<String, Object>(), "", "", "", "android"));
            waitFor(() -> manager.getParticipantFromId(access.getParticipantId()) != null);

            GssClient dee = waitInReception(guests, "4", "Dee", deeHeard);
            Dialog second = receptionRequest(fragments, "4");
            tap(second.getWindow(), second.findViewById(R.id.decline_button));

            // Dee is told, and her request id lets no one in.
            Object[] declined = receptionCancelled(deeHeard);
            assertEquals("4", declined[2]);
            // Dee's request id fails authentication as an auth failure, and the dialog has closed.
            assertTrue(BallyhooExceptionDB.isAuthFailedException(assertThrows(Throwable.class,
                    () -> await(dee.authenticate("gss://127.0.0.1", (String) declined[3], "")))));
            assertFalse(second.isShowing());

            // A request that another co-host answers, while others still wait, closes its dialog here.
            joinBob();
            // With Bob also co-host, Eve and Fay both wait; Bob rejects Fay's request 6, and its
            // dialog here closes while Eve's is still pending.
            await(manager.setParticipantCoHost(bobId, true));
            waitInReception(guests, "5", "Eve", new ArrayList<>());
            waitInReception(guests, "6", "Fay", new ArrayList<>());
            Dialog fays = receptionRequest(fragments, "6");
            await(bob.receptionReject(bobToken, "6"));
            waitFor(() -> !fays.isShowing());

            tap(activity.getWindow(), activity.inCallBinding.participantsMenuButton);
            ParticipantsFragment participants = (ParticipantsFragment) fragments.findFragmentById(R.id.settings_fragment_container);
            RecyclerView list = participants.requireView().findViewById(R.id.recycler_participant_menu);
            // Cy is in the participants' list; Dee is not, which rowNamed reports with an
            // AssertionError.
            assertTrue(rowNamed(list, "Cy").isShown());
            assertThrows(AssertionError.class, () -> rowNamed(list, "Dee"));
        } finally {
            for (GssClient guest : guests)
                guest.stop();
        }
    }

    /** A guest admitted by access code on a plain call-session client who asks to join from the reception room; it notes the pushes it hears. */
    private GssClient waitInReception(List<GssClient> guests, String userId, String name, List<Object[]> heard) throws Throwable {
        // The guest is admitted with code- plus the name as access code, e.g. code-Cy, then asks
        // to join from the reception room instead of joining.
        servers.gss.admit("code-" + name, "call-1", userId, name);
        GssClient guest = clientNoting(heard);
        guests.add(guest);
        Access access = await(guest.authenticate("gss://127.0.0.1", "code-" + name, ""));
        await(guest.receptionJoin(access.getToken(), access.getParticipantId(), name));
        return guest;
    }

    /** The request dialog, once it shows the user's request. */
    private static Dialog receptionRequest(FragmentManager fragments, String userId) throws InterruptedException {
        // A one-element array lets the lambda hand back the fragment; the wait also requires this
        // user id, since an earlier request's dialog may still be found under the same tag.
        HLDialogFragment[] shown = new HLDialogFragment[1];
        waitFor(() -> {
            shown[0] = (HLDialogFragment) fragments.findFragmentByTag(HLDialogFragment.RECEPTION_REQUEST_TAG);
            return shown[0] != null && userId.equals(shown[0].getUserId());
        });
        return shown[0].getDialog();
    }

    /** The reception_cancelled push that the guest heard: name, call id, user id, request id. */
    private static Object[] receptionCancelled(List<Object[]> heard) throws InterruptedException {
        // Returns the first reception_cancelled push heard, locking the list while it is streamed.
        Object[][] found = new Object[1][];
        waitFor(() -> {
            synchronized (heard) {
                heard.stream().filter(call -> call[0].equals("gssReceptionCancelled")).findFirst().ifPresent(call -> found[0] = call);
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void libraryPhotoSharedOnTheOthersVideoShowsAsSuchInTheShareMenu() throws Throwable {
        InCallActivity activity = screen.get();
        helpOnBobsVideo(activity);

        pickFromLibrary(activity, greenPhoto());
        // Share mode LibraryPhoto on the GHOP task field shows the photo went onto Bob's video;
        // the share menu then marks the library option selected.
        waitFor(() -> manager.getGssSessionState().getTaskFieldType() == TaskFieldType.GHOP
                && manager.getGssSessionState().getShareMode() == ShareMode.LibraryPhoto);

        tap(activity.getWindow(), activity.inCallBinding.shareButtonLayout);
        Dialog share = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("share")).getDialog();
        assertTrue(share.findViewById(R.id.photo_from_library_option).isSelected());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void libraryPhotoThatCantBeReadShowsTheErrorAndTheNextPickIsShared() throws Throwable {
        InCallActivity activity = screen.get();
        helpOnBobsVideo(activity);

        // A file uri that does not exist: a toast, the screen stays open, and the photo mode stays
        // off.
        pickFromLibrary(activity, Uri.fromFile(new File("target/no-such-photo.png").getAbsoluteFile()));
        assertEquals(activity.getString(R.string.ERROR_LOADING_RESOURCE), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(PhotoMode.PHOTO_MODE_OFF, manager.getPhotoMode().getValue());

        String photo = "role/params/photo_resource";
        pickFromLibrary(activity, greenPhoto());
        // The next pick is pushed once use_photo is 2; its photo_uri's last segment is the
        // resource id Bob fetches, whose middle pixel must be green.
        waitFor(() -> bobsLastValue(photo) instanceof Map
                && Integer.valueOf(2).equals(((Map<?, ?>) bobsLastValue(photo)).get("use_photo")));
        String uri = ((Map<?, ?>) bobsLastValue(photo)).get("photo_uri").toString();
        Bitmap shared = BitmapFactory.decodeStream(await(bob.getResource(bobToken, uri.substring(uri.lastIndexOf('/') + 1), null)));
        int middle = shared.getPixel(shared.getWidth() / 2, shared.getHeight() / 2);
        assertTrue(Color.green(middle) > 200 && Color.red(middle) < 50 && Color.blue(middle) < 50);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoSentFromTheChatBoxShowsAsAnImageRowAndOneFromTheOtherParticipantShowsToo() throws Throwable {
        InCallActivity activity = screen.get();
        View box = chatBoxWithBob(activity);
        RecyclerView list = box.findViewById(R.id.chat_list);

        // Attach, Picture, the user's pick, Send.
        tap(activity.getWindow(), box.findViewById(R.id.btn_upload_file));
        tap(activity.getWindow(), box.findViewById(R.id.btn_add_picture));
        // The picker hands back a content uri, as a gallery app does.
        File picked = new File(activity.getCacheDir(), "valve.png");
        // The PNG is copied into the app's cache folder so FileProvider can serve it under the
        // SDK's authority.
        Files.copy(new File(greenPhoto().getPath()).toPath(), picked.toPath());
        picked(activity, FileProvider.getUriForFile(activity, "com.renvevex.lime.hlsdk.hl.fileprovider", picked));
        tap(activity.getWindow(), box.findViewById(R.id.btn_send_message));
        // The image row shows once the message is sent; Bob then reads the chats, takes the
        // attachment from the message's markdown and fetches it.
        waitFor(() -> imageRowsShown(list).contains("valve.png"));

        waitFor(() -> !bobsChats().isEmpty());
        MessageAttachment sent = HLMarkdownUtils.INSTANCE.getAttachmentsFromMessage(bobsChats().get(0).getBody());
        Bitmap received = BitmapFactory.decodeStream(await(bob.getResource(bobToken, sent.getResourceId(), null)));
        // The pixel at 0,0 equals Color.GREEN exactly, since the PNG keeps colours unchanged.
        assertEquals(Color.GREEN, received.getPixel(0, 0));

        // Bob sends back the green PNG that greenPhoto wrote to target/library-photo.png; the rows
        // show in sending order.
        bobSends("gauge.png", "image/png", Files.readAllBytes(new File("target/library-photo.png").toPath()));
        waitFor(() -> imageRowsShown(list).equals(List.of("valve.png", "gauge.png")));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfTheOtherSendsInTheChatOpensFullScreenWithItsPageDrawn() throws Throwable {
        InCallActivity activity = screen.get();
        View box = chatBoxWithBob(activity);
        RecyclerView list = box.findViewById(R.id.chat_list);
        // A document of two A4 pages, both blue.
        bobSends("manual.pdf", "application/pdf", Files.readAllBytes(new File(pdf(null, PDRectangle.A4, PDRectangle.A4).getPath()).toPath()));
        waitFor(() -> imageRowsShown(list).equals(List.of("manual.pdf")));

        // The viewer fetches the file and draws its first page, which is blue.
        tap(activity.getWindow(), list.getChildAt(0).findViewById(R.id.chat_image));
        PDFView full = box.findViewById(R.id.full_screen_pdf);
        // Each poll idles the looper, waits for the viewer to show both pages, renders it and
        // looks for blue a quarter of the way down its middle.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            if (!full.isShown() || full.getPageCount() != 2)
                return false;
            Bitmap shown = Bitmap.createBitmap(full.getWidth(), full.getHeight(), Bitmap.Config.ARGB_8888);
            full.draw(new Canvas(shown));
            return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4) == Color.BLUE;
        });
    }

    /** Bob joins, Ann is made a co-host, who has the chat, and opens the chat box. */
    private View chatBoxWithBob(InCallActivity activity) throws Throwable {
        // Android starts the providers that the manifest declares as the app starts; Robolectric, once their authority is asked for.
        activity.getContentResolver().acquireContentProviderClient("com.renvevex.lime.hlsdk.com.squareup.picasso").close();
        joinBob();
        // As co-host Ann has the chat button; tapping it adds the ChatBoxFragment whose view is
        // returned.
        await(manager.setParticipantCoHost(manager.getLocalParticipantId(), true));
        waitFor(() -> activity.inCallBinding.chatButtonLayout.isShown());
        tap(activity.getWindow(), activity.inCallBinding.chatButtonLayout);
        return activity.getSupportFragmentManager().findFragmentByTag("ChatBoxFragment").requireView();
    }

    /** Bob uploads the file and sends it in the chat as an attachment. */
    private void bobSends(String name, String mimeType, byte[] content) throws Throwable {
        // The id is generated for the mime type, name and byte length, the bytes are uploaded
        // under it, and the chat message then carries it as an attachment.
        String id = await(bob.generateResourceId(bobToken, mimeType, name, content.length));
        await(bob.uploadResourceWithId(bobToken, id, new ByteArrayInputStream(content), 1, null));
        await(bob.sendChat(bobToken, "call-1", HLMarkdownUtils.INSTANCE.generateAttachMessage("gss", name, id, null, mimeType)));
    }

    private List<ChatMessage> bobsChats() {
        // Failures are rethrown as AssertionError, so callers such as waitFor lambdas need not
        // handle Throwable.
        try {
            return ReplacementServersTest.<Chat>await(bob.getChats(bobToken)).getMessages();
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }

    /** The file names that the chat list's image rows show, top to bottom. */
    private static List<String> imageRowsShown(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only laid-out children are scanned, and rows without a shown chat_image, such as text
        // messages, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View image = list.getChildAt(i).findViewById(R.id.chat_image);
            if (image != null && image.isShown())
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.resource_name)).getText().toString());
        }
        return names;
    }

    /** A picture in a local file, filled green. */
    private static Uri greenPhoto() throws Exception {
        // Always the same file under target, overwritten on each call; 64 by 48 pixels.
        File photo = new File("target/library-photo.png").getAbsoluteFile();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(photo);
    }

    /** Share, Photo from library, and the user's pick as the picker hands it back. */
    private static void pickFromLibrary(InCallActivity activity, Uri picked) {
        tap(activity.getWindow(), activity.inCallBinding.shareButtonLayout);
        Dialog share = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("share")).getDialog();
        tap(share.getWindow(), share.findViewById(R.id.photo_from_library_option));
        picked(activity, picked);
    }

    /** The picker that the screen opened hands back the user's pick. */
    private static void picked(InCallActivity activity, Uri picked) {
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Activities started for result before the picker are skipped until the content picker is
        // found.
        while (!Intent.ACTION_GET_CONTENT.equals(asked.intent.getAction()))
            asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Bob joins, and Ann helps on his video, chosen in the share menu. */
    private void helpOnBobsVideo(InCallActivity activity) throws Throwable {
        joinBob();
        tap(activity.getWindow(), activity.inCallBinding.shareButtonLayout);
        Dialog share = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("share")).getDialog();
        tap(share.getWindow(), rowNamed(share.findViewById(R.id.video_feed_list), "Bob"));
        // The local role becomes HELPER once Ann helps on Bob's video.
        waitFor(() -> manager.getLocalRoleType().getValue() == RoleType.HELPER);
    }

    /** The screen as it is drawn, saved as a PNG to look at. */
    private static void saveRender(Activity activity, String file) throws Exception {
        // Draws the decor view into a bitmap of its size; every test that calls it runs in native
        // graphics mode.
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A finger's tap on the middle of the view, given to its window as the touch screen gives it. */
    private static void tap(Window window, View view) {
        tap(window.getDecorView(), view);
    }

    /** A finger's tap on the middle of the view, given to the root of its window. */
    private static void tap(View root, View view) {
        // The view must be shown; the tap is a DOWN and an UP 50 ms apart at its centre in window
        // coordinates, dispatched to the root and followed by idling the main looper.
        assertTrue(view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the view shows the drawable. */
    private static boolean shows(ImageView view, int drawable) {
        // Compares the drawables' constant states, which match when both come from the same
        // resource.
        return view.getDrawable().getConstantState().equals(view.getContext().getDrawable(drawable).getConstantState());
    }

    /** The list's row that shows the name. */
    private static View rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches text that contains the name, ignoring case, so "Bob"
            // also finds "Bob Jones"; only laid-out rows are checked, and no match throws
            // AssertionError.
            list.getChildAt(i).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty())
                return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + name);
    }

    private Map<?, ?> entryOf(String participantId) {
        // Ann's or another participant's entry in the server's participants map, read under the
        // call object's monitor.
        synchronized (servers.gss.calls.get("call-1")) {
            return (Map<?, ?>) ((Map<?, ?>) servers.gss.calls.get("call-1").state.get("participants")).get(participantId);
        }
    }
}
