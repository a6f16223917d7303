/*
 * Runs the SDK end to end in Robolectric against local replacement servers. It reads users and
 * keys from a properties file, points the SDK's stored hosts at those servers, signs in and calls
 * the first contact. A second account client and a call-session client play the contact's side,
 * then the call screen is shown, printed and saved as a PNG before hanging up. Results go to
 * standard output and a file, not to assertions; a refused sign-in or an empty contact list ends
 * the run early without failing. Between the asynchronous steps the run waits with waitFor and
 * await.
 */
package com.renvevex.lime.hlsdk.example;

import static com.renvevex.libballyhooj.comm.ReplacementServersTest.await;
import static com.renvevex.libballyhooj.comm.ReplacementServersTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.ShadowSSLCertificateSocketFactory;
import com.renvevex.libballyhooj.comm.TestTls;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.HLClientDelegate;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.misc.Environment;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.services.DefaultInCallService;
import com.renvevex.stubs.server.StubServers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * What a host app does with the SDK, against the replacement servers: set it up, sign a user in, call
 * the user's first contact (who answers on a device of their own), show the call screen, hang up.
 * Arguments: user, password, settings file (default: the file's first user, stubs/servers.properties).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowSSLCertificateSocketFactory.class)
public class ExampleCall {
    /** The host's delegate: prints what the SDK tells the host. */
    static class Host implements HLClientDelegate {
        /**
         * A synchronized list, so the waitFor poll in run can read it while the delegate callback
         * adds to it, whichever thread that runs on.
         */
        final List<String> ended = Collections.synchronizedList(new ArrayList<>());
        @Override public void onCallEnded(HLCall call, String reason) {
            System.out.println("Host heard: the call " + call.getSessionId() + " ended (" + reason + ")");
            ended.add(reason);
        }
        @Override public void onScreenCaptured(HLCall call, Bitmap image) { System.out.println("Host heard: screen captured"); }
        @Override public void onInviteThirdParticipant() { System.out.println("Host heard: invite a third participant"); }
        @Override public void onShareKnowledge() { System.out.println("Host heard: share knowledge"); }
        @Override public void onSelectKnowledgeQuickOverlay() { System.out.println("Host heard: select a quick overlay"); }
        /**
         * These three flags return false, so the host reports those features as off.
         */
        @Override public boolean isMinimizeCallEnabled() { return false; }
        @Override public boolean isShareKnowledgeEnabled() { return false; }
        @Override public boolean isShareQuickKnowledgeEnabled() { return false; }
    }

    @Test
    public void run() throws Throwable {
        Properties settings = new Properties();
        // The example.settings system property overrides the file path; the default path is
        // relative to the working directory.
        try (Reader in = new FileReader(System.getProperty("example.settings", "stubs/servers.properties"))) {
            settings.load(in);
        }
        List<String[]> users = new ArrayList<>();
        // Names are sorted so the first user is stable; the sort is by string, so "user.10" comes
        // before "user.2".
        for (String name : settings.stringPropertyNames().stream().sorted().toArray(String[]::new)) {
            if (name.startsWith("user."))
                users.add(settings.getProperty(name).trim().split("\\s+", 3));
        }
        // users.get(0) is evaluated even when the property is set, so the file needs at least one
        // user line.
        String email = System.getProperty("example.user", users.get(0)[0]);
        String password = System.getProperty("example.password", users.get(0)[1]);
        // Only the first of the api_keys is used, split on commas or whitespace; "k1, k2" gives
        // "k1".
        String apiKey = settings.getProperty("api_keys", "local-api-key").trim().split("[,\\s]+")[0];
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();

        // try-with-resources closes the servers at the end, the early returns included.
        try (StubServers servers = new StubServers(settings, TestTls.serverContextTrustedByThisRun())) {
            System.out.println("Replacement servers: account 127.0.0.1:" + servers.account.getPort() + " (TLS), call-session "
                    + servers.account.gssUrl + ", REST " + servers.rest.getUrl());
            // The account host, its port and the REST URL of the replacement servers are stored
            // before the client is set up.
            SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST, "127.0.0.1");
            SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST_PORT, servers.account.getPort());
            SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_FERMATA_HOST, servers.rest.getUrl());

            HLClient client = HLClient.INSTANCE;
            client.init(app);
            client.setHLClientDelegate(host);
            client.setHelpLightningApiKey(apiKey);
            HLGaldrClient galdr = client.getHlGaldrClient();
            galdr.startUp(app, Environment.ENVIRONMENT_CONFIG.get(Environment.DEFAULT_DATACENTER.getLabel()).get("ballyhoo_host"),
                    443, apiKey);

            AtomicReference<Object> refused = new AtomicReference<>();
            // Both callbacks record a failure, either a success value that is a Throwable or the
            // error branch's value, and each passes its value on unchanged.
            galdr.authManager.authenticate(email, password).addBlocks(r -> {
                if (r instanceof Throwable)
                    refused.set(r);
                return r;
            }, e -> {
                refused.set(e);
                return e;
            });
            // The wait ends on a refusal or on the status reaching PASSED_DISCLAIMER_CHECK, so a
            // refused sign-in does not hang the run.
            waitFor(() -> refused.get() != null
                    || galdr.authManager.getAuthenticationStatus() == AuthenticationStatus.PASSED_DISCLAIMER_CHECK);
            if (refused.get() != null) {
                System.out.println("Sign-in of " + email + " refused: " + ((Throwable) refused.get()).getMessage());
                client.stopGaldrClient();
                return;
            }
            System.out.println("Signed in as " + galdr.getCurrentUser().getName() + " (" + email + ")");

            PaginatedResult<BriefContact> contacts = await(galdr.updateUserContacts());
            if (contacts.getEntries().isEmpty()) {
                System.out.println(email + " has no contacts to call");
                client.stopGaldrClient();
                return;
            }
            BriefContact contact = contacts.getEntries().get(0);
            // The file's users are matched by username or display name, and the last match wins.
            // The contact must be one of them, or other stays null and the device sign-in below
            // cannot run.
            String[] other = null;
            for (String[] u : users) {
                if (u[0].equals(contact.getUsername()) || u[2].equals(contact.getName()))
                    other = u;
            }

            // The contact's own device, which answers: an account client of theirs that notes the request.
            AtomicReference<Object[]> request = new AtomicReference<>();
            GaldrClient device = new GaldrClient(new ConnectionConfiguration("127.0.0.1", servers.account.getPort(), true,
                    "401", "429", apiKey));
            // A dynamic proxy implements the whole delegate interface. It keeps the arguments of
            // clientSessionVideoRequested, answers true to any boolean method and null to
            // everything else.
            device.setDelegate((GaldrClientDelegate) Proxy.newProxyInstance(GaldrClientDelegate.class.getClassLoader(),
                    new Class<?>[] {GaldrClientDelegate.class}, (proxy, method, a) -> {
                        if (method.getName().equals("clientSessionVideoRequested"))
                            request.set(a);
                        return method.getReturnType() == boolean.class ? true : null;
                    }));
            device.setUserId(contact.getId());
            await(device.userAuthenticate(other[0], other[1], "contact-device"));

            System.out.println("Calling " + contact.getName());
            // The call is started through the SDK's client state, and the contact's proxy should
            // then see the request.
            galdr.getClientState().startVideoSession(new StartVideoSessionEvent(contact));
            waitFor(() -> request.get() != null);
            // Arguments 1 and 2 of the recorded request go to the accept call. The answer carries
            // the call-session server and the token used further down.
            GssSessionAuth answer = await(device.sessionAcceptVideoRequest((String) request.get()[1], (String) request.get()[2]));
            System.out.println(contact.getName() + " answered");
            // Waits for both the SDK's current call and the video manager's in-call flag.
            waitFor(() -> client.getHlCall() != null && HLGssVideoManager.INSTANCE.isInCall());
            HLCall call = client.getHlCall();
            System.out.println("Joined the call " + call.getSessionId() + " at " + call.getGssUrl());

            // The screen and the service that the SDK asked the system for.
            Intent screenIntent = shadowOf(app).getNextStartedActivity();
            Intent bind = new Intent(app, client.getInCallService());
            ServiceController<DefaultInCallService> service = Robolectric.buildService(DefaultInCallService.class, bind).create();
            // Registers the built service's binder, so a bindService with this intent gets this
            // service instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, DefaultInCallService.class), service.get().onBind(bind));
            // setup drives the activity through create, start, resume and visible, after the
            // binding is registered.
            ActivityController<InCallActivity> screen = Robolectric.buildActivity(InCallActivity.class, screenIntent).setup();

            // The contact's device joins the call with the access it was given.
            URI gssUrl = URI.create(answer.getGssServer());
            GssClient contactCall = new GssClient(new ConnectionConfiguration(gssUrl.getHost(), gssUrl.getPort(), false,
                    "401", "116", apiKey));
            contactCall.setGssClientDelegate((GssClientDelegate) Proxy.newProxyInstance(GssClientDelegate.class.getClassLoader(),
                    new Class<?>[] {GssClientDelegate.class}, (proxy, method, a) -> method.getReturnType() == boolean.class ? true : null));
            Access access = await(contactCall.authenticate("gss://" + gssUrl.getHost(), answer.getToken(), ""));
            // The join uses the access token from authenticate and the SDK call's own session id.
            await(contactCall.join(access.getToken(), call.getSessionId(), new Integer[] {10, 11, 12, 13, 14, 15},
                    contact.getName(), new HashMap<String, Object>(), "", "", "", "android"));
            // Waits until the SDK sees exactly one remote participant, then waits one more second
            // of wall time before reading the screen.
            waitFor(() -> HLGssVideoManager.INSTANCE.getRemoteParticipants().size() == 1);
            System.out.println(contact.getName() + " joined the call");
            long shown = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > shown);

            // The qualifiers give a 360x640 dp screen at xhdpi, which is 720x1280 px; the decor
            // view's own size is what gets printed.
            View root = screen.get().getWindow().getDecorView();
            System.out.println("The call screen (" + root.getWidth() + "x" + root.getHeight() + " px) shows:");
            print(root, "  ");
            // createBitmap throws if the width or height is zero, so the screen must already be
            // laid out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The example.out system property overrides the output directory, and parent
            // directories are created as needed.
            File png = new File(System.getProperty("example.out", "target/example"), "call-screen.png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getPath());

            System.out.println("Hanging up");
            // After the hang-up, the wait needs both the host's onCallEnded and the video manager
            // becoming inactive.
            client.stopCurrentCall();
            waitFor(() -> !host.ended.isEmpty() && !HLGssVideoManager.INSTANCE.isActive());
            // Teardown takes the screen down through its lifecycle, then the service, then both of
            // the contact's clients.
            screen.pause().stop().destroy();
            service.destroy();
            contactCall.stop();
            device.stop();
        }
    }

    /** Each shown view with a text or a click handler: its kind, id, text and place. */
    private static void print(View v, String indent) {
        // A view that isn't VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        // Only views with text or a click listener are printed, but children are visited either
        // way.
        if (!text.isEmpty() || v.hasOnClickListeners()) {
            String id = "";
            try {
                // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for
                // NO_ID or unknown ids, and the id then stays blank.
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                // a view without a resource id
            }
            int[] at = new int[2];
            // Coordinates are relative to the window, so a line reads like TextView "Ann" at 0,48
            // 720x96.
            v.getLocationInWindow(at);
            System.out.println(indent + v.getClass().getSimpleName() + id + (text.isEmpty() ? "" : " \"" + text + "\"")
                    + (v.hasOnClickListeners() ? " (taps)" : "") + " at " + at[0] + "," + at[1]
                    + " " + v.getWidth() + "x" + v.getHeight());
        }
        if (v instanceof ViewGroup) {
            // Children keep the same indent, so the printout is a flat list rather than a nested
            // tree.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
