package com.renvevex.lime.hlsdk.client;

import static com.renvevex.libballyhooj.comm.ReplacementServersTest.await;
import static com.renvevex.libballyhooj.comm.ReplacementServersTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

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
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.events.KnowledgeType;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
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

/** What the host app hands the SDK during a call, and what it hears back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
public class HostHooksJobTest {
    static final String API_KEY = "test-key";
    static final String PHOTO = "role/params/photo_resource";

    final Application app = RuntimeEnvironment.getApplication();
    final HLClient client = HLClient.INSTANCE;
    final List<com.renvevex.libballyhooj.comm.Client> others = new ArrayList<>();
    final List<HLConnectionStatus> statuses = Collections.synchronizedList(new ArrayList<>());
    /** The state changes that reach Bob, the second participant: path and value. */
    final List<Object[]> bobSees = Collections.synchronizedList(new ArrayList<>());
    StubServers servers;
    String annToken;
    GssClient bob;
    String bobToken;
    ActivityController<InCallActivity> screen;
    ServiceController<DefaultInCallService> service;

    @Subscribe
    public void on(HLFullClientConnection event) { statuses.add(event.getStatus()); }

    @Before
    public void setUp() throws Throwable {
        Properties settings = new Properties();
        settings.setProperty("api_keys", API_KEY);
        settings.setProperty("user.1", "ann@example.com secret Ann Smith");
        servers = new StubServers(settings, TestTls.serverContextTrustedByThisRun());
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST, "127.0.0.1");
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST_PORT, servers.account.getPort());
        SharedPrefsUtil.Companion.saveSharedSetting(app, SharedPrefsUtil.SHARED_PREFS_FERMATA_HOST, servers.rest.getUrl());
        GaldrClient signIn = new GaldrClient(new ConnectionConfiguration("127.0.0.1", servers.account.getPort(), true,
                "401", "429", API_KEY));
        signIn.setDelegate(quiet(GaldrClientDelegate.class));
        others.add(signIn);
        annToken = (String) ReplacementServersTest.<Object[]>await(signIn.userAuthenticate("ann@example.com", "secret", "device-1"))[0];
        servers.gss.admit("code-ann", "call-1", "1", "Ann Smith");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (screen != null)
            screen.pause().stop().destroy();
        if (service != null)
            service.destroy();
        if (HLGssVideoManager.INSTANCE.isActive())
            client.stopCurrentCall();
        client.setDeferredObject(null);
        client.setHLClientDelegate(null);
        client.stopGaldrClient();
        for (com.renvevex.libballyhooj.comm.Client c : others)
            c.stop();
        servers.close();
    }

    static <T> T quiet(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null));
    }

    /** Ann's call started by the host app, as CallStartTest starts it. */
    @SuppressWarnings("unchecked")
    private void startAnnsCall(boolean startInMiniView) throws Throwable {
        client.init(app);
        HLCall call = new HLCall.Builder().sessionId("call-1").sessionToken("code-ann").userToken(annToken)
                .gssUrl("gss://127.0.0.1:" + servers.gss.getPort()).helplightningAPIKey(API_KEY)
                .localUserDisplayName("Ann").startInMiniView(startInMiniView).build();
        List<Object> settled = Collections.synchronizedList(new ArrayList<>());
        ((Promise<Object, Object, Object>) client.startCall(call, app)).then(settled::add).fail(settled::add);
        waitFor(() -> !settled.isEmpty());
        if (settled.get(0) instanceof Throwable)
            throw (Throwable) settled.get(0);
    }

    /** Bob joins on a plain call-session client that notes the state changes pushed to him. */
    private void joinAsBob() throws Throwable {
        servers.gss.admit("code-bob", "call-1", "2", "Bob Jones");
        bob = new GssClient(new ConnectionConfiguration("127.0.0.1", servers.gss.getPort(), false, "401", "116", API_KEY));
        bob.setGssClientDelegate((GssClientDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GssClientDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("gssClientStateChanged")) {
                        GssStateCommand command = (GssStateCommand) args[3];
                        bobSees.add(new Object[] {command.getPath(), command.getParameters()});
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        others.add(bob);
        Access access = await(bob.authenticate("gss://127.0.0.1", "code-bob", ""));
        bobToken = access.getToken();
        await(bob.join(bobToken, "call-1", new Integer[] {10, 11, 12, 13, 14, 15}, "Bob", new HashMap<String, Object>(),
                "", "", "", "android"));
        waitFor(() -> HLGssVideoManager.INSTANCE.getRemoteParticipants().size() == 1);
    }

    /** The newest value Bob was told of under the path. */
    private Object seen(String path) {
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
        Intent bind = new Intent(app, client.getInCallService());
        service = Robolectric.buildService(DefaultInCallService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DefaultInCallService.class), service.get().onBind(bind));
        screen = Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        joinAsBob();
    }

    /** A picture the host app has in a local file, 64 pixels wide. */
    private Uri picture() throws Exception {
        File file = new File(app.getCacheDir(), "valve.png");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private int widthOfResource(String resourceId) throws Throwable {
        byte[] bytes = ReplacementServersTest.<InputStream>await(bob.getResource(bobToken, resourceId, null)).readAllBytes();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth();
    }

    @Test
    public void knowledgeTheHostHandsInIsUploadedAndSharedAsThePhoto() throws Throwable {
        openTheCallScreenWithBob();

        client.onKnowledgeSelected(picture(), KnowledgeType.PHOTO);

        waitFor(() -> seen(PHOTO) instanceof Map && Integer.valueOf(2).equals(((Map<?, ?>) seen(PHOTO)).get("use_photo")));
        Map<?, ?> shared = (Map<?, ?>) seen(PHOTO);
        assertEquals(PhotoMode.PHOTO_MODE_GHOP.ordinal(), shared.get("use_mode"));
        String resourceId = shared.get("photo_uri").toString().substring(shared.get("photo_uri").toString().lastIndexOf('/') + 1);
        assertEquals(64, widthOfResource(resourceId));
    }

    @Test
    public void quickKnowledgeTheHostHandsInIsUploadedAndOverlaidOnTheDrawing() throws Throwable {
        openTheCallScreenWithBob();

        client.onQuickKnowledgeOverlaySelected(picture());

        waitFor(() -> !HLGssVideoManager.INSTANCE.getGssSessionState().getTelestration().getOverlayImages().isEmpty());
        OverlayImage overlay = HLGssVideoManager.INSTANCE.getGssSessionState().getTelestration().getOverlayImages().iterator().next();
        waitFor(() -> seen("telestration/overlay_images/" + overlay.getId()) != null);
        Map<?, ?> bobsOverlay = (Map<?, ?>) ((Map<?, ?>) seen("telestration/overlay_images/" + overlay.getId())).get(overlay.getId());
        assertEquals(HLGssVideoManager.INSTANCE.getLocalParticipantId(), bobsOverlay.get("owner"));
        assertEquals(overlay.getResourceUri(), bobsOverlay.get("resource_uri"));
        assertEquals(64, widthOfResource(overlay.getResourceId()));
    }

    @Test
    public void callStartedInTheMiniViewIsMinimisedUntilTheHostReturnsToIt() throws Throwable {
        startAnnsCall(true);
        service = Robolectric.buildService(DefaultInCallService.class, shadowOf(app).getNextStartedService()).create();

        service.startCommand(0, 1);

        waitFor(client::isCallMinimized);
        assertEquals(app.getString(R.string.waiting_for_participant_join, app.getString(R.string.guest)),
                client.getMinimizedCall().getValue().getCallTitle());
        client.returnToActiveCall();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void hostHearsTheConnectionOverTheEventBusAndReadsTheCallId() throws Throwable {
        startAnnsCall(false);

        assertEquals(HLConnectionStatus.CONNECTED, statuses.get(statuses.size() - 1));
        assertEquals(HLConnectionStatus.CONNECTED, client.getHlConnectionStatus());
        assertEquals("call-1", client.getHLCallId());
        servers.account.close();
        waitFor(() -> client.getHlConnectionStatus() != HLConnectionStatus.CONNECTED);
        assertTrue(statuses.contains(HLConnectionStatus.CONNECTING));
    }
}
