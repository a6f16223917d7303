/*
 * Drives the SDK's account client, HLGaldrClient, against StubServers set up from Properties
 * holding three users, one workspace and one contact. Ann signs in through the SDK; Bob or Cy,
 * when a test needs them, sign in on plain GaldrClients built by other, whose delegate proxy
 * records each push they receive in bobPushes. Every event the SDK posts on EventBus lands in
 * events through onEvent, and push, event and find poll these lists with waitFor until a match
 * appears, so deliveries from other threads can arrive in any order. tearDown resets the singleton
 * state the tests change (HLClient fields, the video manager, client state, theme colour) because
 * those objects outlive each test.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import static com.renvevex.libballyhooj.comm.ReplacementServersTest.await;
import static com.renvevex.libballyhooj.comm.ReplacementServersTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.HLLink;
import com.renvevex.libballyhooj.client.models.LinkInfo;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.ReplacementServersTest;
import com.renvevex.libballyhooj.comm.ShadowSSLCertificateSocketFactory;
import com.renvevex.libballyhooj.comm.TestTls;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.events.RecentCallsRefreshedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.WorkboxMessageUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.WorkboxUpdatedEvent;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.client.workbox.WorkboxManager;
import com.renvevex.lime.hlsdk.client.workbox.WorkboxMessageApi;
import com.renvevex.lime.hlsdk.di.SdkComponent;
import com.renvevex.lime.hlsdk.di.SdkComponentHolder;
import com.renvevex.lime.hlsdk.message.ChatMessageUi;
import com.renvevex.lime.hlsdk.message.galdr.GaldrAttachmentSender;
import com.renvevex.lime.hlsdk.message.galdr.GaldrChatViewModel;
import com.renvevex.lime.hlsdk.message.galdr.GaldrResourceManager;
import com.renvevex.lime.hlsdk.misc.Environment;
import com.renvevex.lime.hlsdk.misc.Foreground;
import com.renvevex.lime.hlsdk.misc.MediaUtils;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DisclaimerRequiredEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem;
import com.renvevex.stubs.server.AccountServer;
import com.renvevex.stubs.server.StubServers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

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
import org.robolectric.annotation.Config;

/**
 * The SDK's account layer, signed in at the in-process account server, with a second user on a plain
 * client: sign-in, workspaces, contacts, video requests, messages, profile, links, post-call data,
 * workboxes and diagnostics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
public class AccountLayerTest {
    /**
     * The only key in the servers' api_keys; it is passed to startUp and, in call tests, to
     * HLClient.
     */
    private static final String API_KEY = "test-key";

    private StubServers servers;
    /**
     * The SDK's singleton account client, started again in each setUp.
     */
    private HLGaldrClient galdr;
    /**
     * Filled from EventBus threads; find locks it while iterating.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each entry holds the method name, then that push's arguments.
     */
    private final List<Object[]> bobPushes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every client built by other, stopped in tearDown.
     */
    private final List<GaldrClient> others = new ArrayList<>();
    private int annId;
    private int bobId;
    /**
     * Acme's workspace id, taken as the number of workspaces the server holds after set-up; the
     * workspace test uses 1 as the personal one.
     */
    private int acme;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("api_keys", API_KEY);
        // Each user line holds email, password, then display name.
        settings.setProperty("user.1", "ann@example.com secret Ann Smith");
        settings.setProperty("user.2", "bob@example.com secret Bob Jones");
        settings.setProperty("user.3", "cy@example.com secret Cy Lee");
        // Workspace name followed by its members' emails.
        settings.setProperty("workspace.1", "Acme ann@example.com bob@example.com");
        // Ann starts with Bob as a contact.
        settings.setProperty("contacts.ann@example.com", "bob@example.com");
        // The servers use a TLS context trusted by this run, which the shadowed socket factory
        // accepts.
        servers = new StubServers(settings, TestTls.serverContextTrustedByThisRun());
        annId = userId("ann@example.com");
        bobId = userId("bob@example.com");
        acme = servers.account.workspaces.size();
        // Registered before startUp, so no event from the start is missed.
        EventBus.getDefault().register(this);
        Context context = RuntimeEnvironment.getApplication();
        // The host and port are saved before startUp, so the client reaches the local account
        // server; the datacenter host and port 443 are still passed below.
        SharedPrefsUtil.Companion.saveSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST, "127.0.0.1");
        SharedPrefsUtil.Companion.saveSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST_PORT,
                servers.account.getPort());
        galdr = HLClient.INSTANCE.getHlGaldrClient();
        galdr.startUp(context, Environment.ENVIRONMENT_CONFIG.get(Environment.DEFAULT_DATACENTER.getLabel())
                .get("ballyhoo_host"), 443, API_KEY);
    }

    @After
    public void tearDown() {
        // Unregistering first keeps events raised during teardown out of the list.
        EventBus.getDefault().unregister(this);
        for (GaldrClient c : others)
            c.stop();
        HLClient.INSTANCE.stopCurrentCall();
        if (HLGssVideoManager.INSTANCE.isActive())
            HLGssVideoManager.INSTANCE.leaveVideoSession(CallEndReason.LOCAL_HUNGUP);
        // Lets work posted by stopping the call run before the state below is reset.
        shadowOf(Looper.getMainLooper()).idle();
        HLClient.INSTANCE.setHelpLightningApiKey(null);
        HLClient.INSTANCE.setDeferredObject(null);
        HLClient.INSTANCE.setHlCall(null);
        galdr.setActiveGaldrCallEntryInfo(null);
        galdr.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
        ThemeManager.getInstance().setMainColor(RuntimeEnvironment.getApplication(), null, false);
        // Closed last, after every client that talks to it has stopped.
        servers.close();
    }

    /**
     * Subscribing to Object receives every event type the bus posts.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Test
    public void signInStopsAtTheDisclaimerUntilAcceptedAndRefreshesAnExpiredToken() throws Throwable {
        // With the disclaimer enabled, sign-in stops at AUTHENTICATED instead of passing on.
        servers.account.enterprises.get(acme).put("disclaimer_enabled", true);
        galdr.authManager.authenticate("ann@example.com", "secret");
        event(DisclaimerRequiredEvent.class);
        assertEquals(AuthenticationStatus.AUTHENTICATED, galdr.authManager.getAuthenticationStatus());

        await(galdr.disclaimerAccept(true));
        waitFor(() -> galdr.authManager.isPassedDisclaimerCheck());

        String expired = galdr.getCurrentUser().getAuthToken();
        // Ann's tokens are expired at the server; the contact fetch is expected to still succeed
        // and to leave her with a new token.
        servers.account.expireTokens(annId);
        PaginatedResult<BriefContact> contacts = await(galdr.updateUserContacts());
        assertEquals("Bob Jones", contacts.getEntries().get(0).getName());
        assertNotEquals(expired, galdr.getCurrentUser().getAuthToken());
    }

    @Test
    public void anonymousUserSignsInAndPassesTheDisclaimerCheck() throws Throwable {
        // No credentials are given; the guest is expected to clear the disclaimer check on its
        // own.
        galdr.authManager.anonymousAuthenticate();
        waitFor(() -> galdr.authManager.isPassedDisclaimerCheck());
        assertTrue(galdr.getCurrentUser().isAnonymous());
        assertEquals("Guest", galdr.getCurrentUser().getName());
        // The guest signs out, or the next sign-in would go on as the guest.
        await(galdr.logout());
    }

    @Test
    public void switchingWorkspaceSignsInThereAndLoadsItsEnterprise() throws Throwable {
        signIn();
        // The personal workspace has id 1.
        int personal = 1;
        await(galdr.authManager.switchToWorkspace(personal));
        // Runs what the switch posted, so the current workspace id has been updated before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(personal, galdr.authManager.getCurrentWorkspaceId());
        // The server's grant for the new token records which workspace it was issued for.
        assertEquals(personal, servers.account.grants.get(galdr.getCurrentUser().getAuthToken()).workspaceId);

        await(galdr.authManager.switchToWorkspace(acme));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(acme, galdr.authManager.getCurrentWorkspaceId());
        assertEquals(acme, servers.account.grants.get(galdr.getCurrentUser().getAuthToken()).workspaceId);
        assertEquals("Acme", galdr.getEnterpriseName());
        // Ann belongs to her personal workspace and Acme.
        assertEquals(2, galdr.authManager.getWorkspaces().size());
    }

    @Test
    public void contactIsFoundAndAnotherUsersContactRequestArrivesAsItsEvent() throws Throwable {
        signIn();
        // Page 1 of at most 10 results.
        PaginatedResult<BriefContact> found = await(galdr.searchAllContacts("bob", 1, 10));
        assertEquals(1, found.getTotalEntries());
        assertEquals("Bob Jones", found.getEntries().get(0).getName());

        GaldrClient cy = other(userId("cy@example.com"));
        // The first element of the sign-in result is Cy's token.
        String cyToken = (String) ReplacementServersTest.<Object[]>await(cy.userAuthenticate("cy@example.com", "secret", "device-2"))[0];
        await(cy.contactRequestCreate(cyToken, "ann@example.com", "Hello Ann"));

        // Cy's request reaches Ann's client as an event with Cy's name.
        ContactRequestAddedEvent added = event(ContactRequestAddedEvent.class);
        assertEquals("Cy Lee", added.getContactRequest().getName());
        assertTrue(galdr.getIncomingContactRequests().containsKey(added.getContactRequest().getId().toString()));
    }

    @Test
    public void videoRequestToAContactWhoAcceptsStartsTheCallWithTheSessionAuth() throws Throwable {
        GaldrClient bob = other(bobId);
        // Element 2 of the returned push is the session token and element 3 the request id.
        Object[] requested = callBob(bob);
        String annToken = galdr.getCurrentUser().getAuthToken();
        GssSessionAuth bobAuth = await(bob.sessionAcceptVideoRequest((String) requested[2], (String) requested[3]));

        waitFor(() -> HLClient.INSTANCE.getHlCall() != null && HLGssVideoManager.INSTANCE.isActive());
        HLCall call = HLClient.INSTANCE.getHlCall();
        // The SDK's call is expected to use the first room token the server issued for that
        // session.
        String room = servers.account.roomTokens.get((String) requested[2])[0].toString();
        assertEquals(room, call.getSessionId());
        assertEquals(servers.account.gssUrl, call.getGssUrl());
        // The session token the call gets starts "gss-" and is not Bob's, so each side joins with
        // its own.
        assertTrue(call.getSessionToken().startsWith("gss-"));
        assertNotEquals(bobAuth.getToken(), call.getSessionToken());
        assertEquals(annToken, call.getUserToken());
        assertEquals(API_KEY, call.getHelplightningAPIKey());
    }

    @Test
    public void videoRequestDeclinedByTheContactReachesTheCallerWithItsReason() throws Throwable {
        GaldrClient bob = other(bobId);
        Object[] requested = callBob(bob);
        // The call is already starting for Ann when Bob declines.
        waitFor(() -> HLClient.INSTANCE.getHlCall() != null && HLGssVideoManager.INSTANCE.isActive());
        // As the SDK declines: session token, request id, reason code, message.
        await(bob.sessionDeclineVideoRequest((String) requested[2], (String) requested[3],
                NoAnswerReason.CALL_DECLINED.getCode(), "In a meeting"));

        OnSessionVideoRequestDeclinedBallyhooEvent declined = event(OnSessionVideoRequestDeclinedBallyhooEvent.class);
        assertEquals(NoAnswerReason.CALL_DECLINED, declined.reason);
        assertEquals("In a meeting", declined.message);
        // Ann's client goes back to having no session.
        assertEquals(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState(), galdr.getClientState());
        // The call that was starting for the request is left, and its screen doesn't open.
        waitFor(() -> !HLGssVideoManager.INSTANCE.isActive());
        // No activity was started for the call.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void videoRequestToAContactTheServerNoLongerKnowsReachesTheCallerAsAFailure() throws Throwable {
        signIn();
        BriefContact gone = await(galdr.getContact(bobId));
        // An id the server doesn't know, so the video request fails at the server.
        gone.setId(9999);
        galdr.getClientState().startVideoSession(new StartVideoSessionEvent(gone));

        OnSessionVideoRequestedBallyhooEvent failed = event(OnSessionVideoRequestedBallyhooEvent.class);
        // A failed request posts the same event type, with no entry info and the server's error.
        assertNull(failed.galdrVideoEntryInfo);
        assertTrue(failed.error.getMessage().contains("unknown user 9999"));
        assertEquals(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState(), galdr.getClientState());
    }

    @Test
    public void incomingVideoRequestPostsItsEventAndAcceptingItStartsTheCall() throws Throwable {
        signIn();
        GaldrClient bob = other(bobId);
        // Bob signs in on his own client and starts a session with Ann.
        String bobToken = (String) ReplacementServersTest.<Object[]>await(bob.userAuthenticate("bob@example.com", "secret", "device-2"))[0];
        GaldrSession session = await(bob.sessionCreateWithContact(bobToken, annId));
        RequestInfo sent = await(bob.sessionSendVideoRequest(session.getToken()));

        HLVideoEntryInfo request = event(OnSessionVideoRequestedBallyhooEvent.class).galdrVideoEntryInfo;
        assertEquals(session.getId(), request.getSessionId());
        assertEquals(String.valueOf(bobId), request.getContactId().toString());
        assertArrayEquals(sent.getRequestIds(), request.getGaldrRequestArray().getRequestIds());
        // Ann's client moves into the received-request state.
        assertEquals(HLGaldrClientState.States.RECEIVED_VIDEO_REQUEST.getState(), galdr.getClientState());

        HLClient.INSTANCE.setHelpLightningApiKey(API_KEY);
        // Accepting tells Bob's client, whose accepted push carries the request id as element 3.
        galdr.getClientState().acceptVideoRequest(new AcceptVideoRequestEvent(request));
        assertEquals(sent.getRequestIds()[0], push("clientSessionVideoRequestAccepted")[3]);
        waitFor(() -> HLClient.INSTANCE.getHlCall() != null && HLGssVideoManager.INSTANCE.isActive());
        // The call joins the session Bob created.
        assertEquals(session.getId(), HLClient.INSTANCE.getHlCall().getSessionId());
    }

    @Test
    public void sessionMessageReachesTheOtherAndTheirReplyArrives() throws Throwable {
        signIn();
        GaldrClient bob = other(bobId);
        String bobToken = (String) ReplacementServersTest.<Object[]>await(bob.userAuthenticate("bob@example.com", "secret", "device-2"))[0];
        GaldrSession session = await(galdr.createSessionWithContact(bobId));

        await(galdr.sendSessionMessage(session.getToken(), "Hello Bob"));
        // Element 2 of Bob's push is the message.
        SessionMessage received = (SessionMessage) push("clientSessionMessageReceived")[2];
        assertEquals("Hello Bob", received.getBody());

        GaldrSession bobSide = await(bob.sessionGetById(bobToken, session.getId()));
        await(bob.sessionSendMessage(bobSide.getToken(), "Hi Ann"));
        // Ann's client keeps the latest message per session and counts it as unread.
        waitFor(() -> galdr.sessionManager.sessionEvents.latestMessages.containsKey(session.getId())
                && "Hi Ann".equals(galdr.sessionManager.sessionEvents.latestMessages.get(session.getId()).getBody()));
        assertEquals(1, (int) galdr.sessionManager.sessionEvents.unreadCounts.get(session.getId()));
    }

    @Test
    public void profileChangesAreReadBackAndSignInTakesTheEnterpriseBrandColour() throws Throwable {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> branding = (HashMap<String, Object>) servers.account.enterprises.get(acme).get("branding");
        // Branding is turned on with an accent colour before sign-in, so it applies at sign-in.
        branding.put("enabled", true);
        branding.put("accent_color", "#E53935");
        signIn();
        // The theme's main colour is taken from the accent colour.
        assertEquals(Color.parseColor("#E53935"), (int) ThemeManager.getInstance().getMainColor());
        BrandingV421 served = await(galdr.getUserBranding(acme));
        assertEquals(Color.parseColor("#E53935"), (int) served.getAccentColor());

        await(galdr.setUserTitle("Field engineer"));
        await(galdr.setUserLocation("Oslo"));
        // Reading the account back shows the title and location set above.
        Account account = await(galdr.updateUserInfo(galdr.getCurrentUser()));
        assertEquals("Field engineer", account.getTitle());
        assertEquals("Oslo", account.getLocation());
    }

    @Test
    public void userRefreshPushRefreshesTheNameWhileTheHostIsInTheForeground() throws Throwable {
        // Robolectric makes a new application for each test; the SDK registers with the first it is given.
        Foreground.instance = null;
        // Initialising HLClient with this test's application lets it track whether the host is in
        // the foreground.
        HLClient.INSTANCE.init(RuntimeEnvironment.getApplication());
        signIn();
        // A started activity puts the host in the foreground, so the push below is acted on.
        Robolectric.buildActivity(Activity.class).setup();

        servers.account.users.get(annId).put("name", "Ann Brown");
        // Sent only to connections owned by Ann's user id.
        servers.account.push(s -> galdr.getCurrentUser().getId().equals(s.owner), "user_refresh", annId);
        waitFor(() -> "Ann Brown".equals(HLClient.INSTANCE.getCurrentUser().getName()));
    }

    @Test
    public void createdLinkResolvesToItsCreatorsSessionAndTheHelpSpaceUrlUsesTheAppLinkHost() throws Throwable {
        signIn();
        HLLink link = await(galdr.createLink(LinkType.ONE_TIME_USE, "Bob Jones"));
        LinkInfo info = await(galdr.getLinkInfo(link.getSignature()));
        // The link's creator is Ann, and its session is a room on the server.
        assertEquals(annId, ((Number) info.linkCreator.getId()).intValue());
        assertTrue(servers.account.rooms.containsKey(info.session.getId()));

        await(galdr.getUserHelpSpaceUrl());
        String host = Environment.ENVIRONMENT_CONFIG.get(Environment.DEFAULT_DATACENTER.getLabel())
                .get(Environment.APP_LINK_HOST);
        assertTrue(galdr.getCurrentUser().getHelpSpaceUrlForGaldr().startsWith("https://" + host + "/"));
        assertTrue(servers.account.rooms.containsKey(galdr.getCurrentUser().getHelpSpaceSessionId()));
    }

    @Test
    public void linkSentToAnAddressComesBackAsTheResultTheSdkPosts() throws Throwable {
        signIn();
        HLLink link = await(galdr.createLink(LinkType.ONE_TIME_USE, "Bob Jones"));
        // The link goes to Bob's email only; the SMS field is empty.
        galdr.sendLink(link.getSignature(), "bob@example.com", "", "Join me", "Bob Jones", "Ann Smith");
        OneTimeUseLinkInviteResultEvent sent = event(OneTimeUseLinkInviteResultEvent.class);
        assertTrue(sent.wasSuccessful());
        // Bob is a registered user, so the email invite succeeds and the SMS invite is ignored.
        assertTrue(sent.getResult().isRegisteredUser());
        assertEquals(OneTimeUseLinkInviteResult.SUCCEEDED, sent.getResult().getEmailInviteStatus());
        assertEquals(OneTimeUseLinkInviteResult.IGNORED, sent.getResult().getSmsInviteStatus());
        assertEquals("bob@example.com", sent.getCurrentInviteDestination());
        // The server sent the link's short URL.
        assertEquals(link.getShortLink(), servers.account.sentLinks.get(0).get("url"));

        // Clears the first result, so event returns the one for the unknown link.
        events.clear();
        galdr.sendLink("no-such-link", "bob@example.com", "", "Join me", "Bob Jones", "Ann Smith");
        // An unknown link signature comes back with the server's invalid-parameter code.
        assertEquals(AccountServer.INVALID_METHOD_PARAMETER, event(OneTimeUseLinkInviteResultEvent.class).getErrorCode());
    }

    @Test
    public void thirdPartyInviteSendsALinkToTheSessionAndComesBackAsTheResultTheSdkPosts() throws Throwable {
        signIn();
        GaldrSession session = await(galdr.createSessionWithContact(bobId));
        // Dee has no account, so both email and SMS invites go out.
        galdr.sendThirdPartyInvite(session.getToken(), "Dee", "dee@example.com", "+15550100", "Join our call");
        OneTimeUseLinkInviteResult invite = event(OneTimeUseLinkInviteResultEvent.class).getResult();
        assertFalse(invite.isRegisteredUser());
        assertEquals("dee@example.com", invite.getEmail());
        assertEquals("+15550100", invite.getPhoneNumber());
        assertEquals(OneTimeUseLinkInviteResult.SUCCEEDED, invite.getEmailInviteStatus());
        assertEquals(OneTimeUseLinkInviteResult.SUCCEEDED, invite.getSmsInviteStatus());

        String url = (String) servers.account.sentLinks.get(0).get("url");
        // The link key is the URL's last path segment; the server's link points at the session's
        // room.
        HashMap<String, Object> link = servers.account.links.get(url.substring(url.lastIndexOf('/') + 1));
        assertEquals(session.getId(), link.get("room"));
    }

    @Test
    public void ratingTagsAndCommentsOfACallAreStoredAndTheRecentCallsCarryThem() throws Throwable {
        signIn();
        GaldrClient bob = other(bobId);
        await(bob.userAuthenticate("bob@example.com", "secret", "device-2"));
        GaldrSession session = await(galdr.createSessionWithContact(bobId));
        RequestInfo sent = await(galdr.getClient().sessionSendVideoRequest(session.getToken()));
        // Bob accepts Ann's request, so the session counts as a call in the recent calls.
        await(bob.sessionAcceptVideoRequest((String) push("clientSessionVideoRequested")[2], sent.getRequestIds()[0]));

        await(galdr.updateRecentCalls());
        event(RecentCallsRefreshedEvent.class);
        // The latest call is first in the list.
        String callId = galdr.getRecentCalls().get(0).getCallId();

        await(galdr.setCallRating(callId, 4));
        await(galdr.addCallComment(callId, "Pump replaced"));
        // Clears the earlier refresh event, so the wait below is for the refresh after the tag
        // change.
        events.clear();
        await(galdr.setCallTags(callId, new String[] {"repair", "install"}));
        event(RecentCallsRefreshedEvent.class);

        // The server keeps the rating as a list of values.
        assertEquals(List.of(4), servers.account.callNotes.get(callId).get("rating"));
        // The tags come back sorted, not in the order they were set.
        assertArrayEquals(new String[] {"install", "repair"}, await(galdr.getCallTags(callId)));
        CallComment[] comments = await(galdr.getCallComments(callId));
        assertEquals("Pump replaced", comments[0].getComment());
        assertEquals("Ann Smith", comments[0].getAuthorName());
        RecentCall call = galdr.getRecentCalls().get(0);
        assertEquals(callId, call.getCallId());
        // The refreshed recent call carries both tags.
        assertEquals(2, call.getTags().length);
    }

    @Test
    public void workboxMessageReachesTheOtherParticipantAndTheirReplyAndClosingArriveAsEvents() throws Throwable {
        signIn();
        GaldrClient bob = other(bobId);
        String bobToken = (String) ReplacementServersTest.<Object[]>await(bob.userAuthenticate("bob@example.com", "secret", "device-2"))[0];
        // A workbox titled "Leak", with Bob as participant.
        Map<String, Object> box = await(galdr.createWorkbox(new Integer[] {bobId}, "Leak"));
        await(galdr.sendWorkboxMessage((String) box.get("token"), "pipe fixed", "", new Date(), 0, "", false));
        // Element 5 of Bob's push is the message map.
        assertEquals("pipe fixed", ((Map<?, ?>) push("remoteWorkboxMessageUpdated")[5]).get("body"));

        Map<String, Object> bobBox = await(bob.getWorkboxById(bobToken, (Integer) box.get("id")));
        await(bob.sendWorkboxMessage((String) bobBox.get("token"), "text", "thanks", "", new Date(), 0, "", false));
        // Bob's reply arrives at Ann's client as an update event with one unread message.
        WorkboxMessageUpdatedEvent reply = event(WorkboxMessageUpdatedEvent.class);
        assertEquals(box.get("id"), reply.getWorkboxId());
        assertEquals("thanks", reply.getRawMessage().get("body"));
        assertEquals(1, reply.getUnreadMessagesCount());

        await(bob.closeWorkbox((String) bobBox.get("token")));
        // Bob closing the workbox reaches Ann as an update with the action "closed", and the
        // server reports it closed.
        assertEquals("closed", event(WorkboxUpdatedEvent.class).getAction());
        assertEquals("closed", ReplacementServersTest.<Map<?, ?>>await(galdr.getWorkboxById((Integer) box.get("id"))).get("status"));
    }

    @Test
    public void diagnosticEventsReachTheServerAndItsLogRequestUploadsTheLog() throws Throwable {
        signIn();
        galdr.sendUserLogEvent(LogLevel.INFO, "entered in call screen.");
        // Stopping the stats reporter is expected to send the call network stats as an analytics
        // event.
        HLGssVideoManager.INSTANCE.getStatsReporter().stopReporting();
        Map<String, Object> log = find(servers.account.analytics, e -> "user.log".equals(e.get("Type")));
        assertEquals("entered in call screen.", log.get("Log"));
        assertEquals(galdr.getCurrentUser().getId(), log.get("UserId"));
        find(servers.account.analytics, e -> "call.network".equals(e.get("Type")));

        // A line written to the log now, so the upload below can be checked for it.
        Log.i("AccountLayerTest", "a line of this run's log");
        // The server asks for the logs with a timestamp that comes back as the uploaded file's
        // message.
        servers.account.push(s -> galdr.getCurrentUser().getId().equals(s.owner), "diagnostic_get_logs", "1500000000.123000");
        HashMap<String, Object> file = find(servers.account.logFiles, f -> true);
        assertEquals("1500000000.123000", file.get("message"));
        assertTrue(new String((byte[]) file.get("bytes"), StandardCharsets.UTF_8).contains("a line of this run's log"));
    }

    /** Signs in and waits for the user refresh that sign-in starts on its own. */
    private void signIn() throws InterruptedException {
        galdr.authManager.authenticate("ann@example.com", "secret");
        // Sign-in is complete once the disclaimer check has passed.
        waitFor(() -> galdr.authManager.getAuthenticationStatus() == AuthenticationStatus.PASSED_DISCLAIMER_CHECK);
        // The user refresh that sign-in starts must succeed; the event list is then cleared so
        // tests see only their own events.
        assertTrue(event(RefreshUserEvent.class).success);
        events.clear();
    }

    /** Signs in and calls Bob, signed in on his own client, as the host does; returns the request Bob is told of. */
    private Object[] callBob(GaldrClient bob) throws Throwable {
        signIn();
        await(bob.userAuthenticate("bob@example.com", "secret", "device-2"));
        BriefContact bobContact = await(galdr.getContact(bobId));
        // As the host app does: the API key its calls go out with.
        HLClient.INSTANCE.setHelpLightningApiKey(API_KEY);
        galdr.getClientState().startVideoSession(new StartVideoSessionEvent(bobContact));
        // The video-request push Bob's client gets; element 2 is the session token and element 3
        // the request id.
        return push("clientSessionVideoRequested");
    }

    private int userId(String email) {
        // A linear scan of the server's users; an unknown email fails the test.
        for (Object id : servers.account.users.keySet()) {
            if (servers.account.users.get(id).get("email").equals(email))
                return (Integer) id;
        }
        throw new AssertionError(email);
    }

    /** A plain account client of this user, whose pushes are noted, by method name, in bobPushes. */
    private GaldrClient other(int userId) {
        GaldrClient c = new GaldrClient(new ConnectionConfiguration("127.0.0.1", servers.account.getPort(), true,
                "401", "429", API_KEY));
        c.setDelegate((GaldrClientDelegate) Proxy.newProxyInstance(GaldrClientDelegate.class.getClassLoader(),
                new Class<?>[] {GaldrClientDelegate.class}, (proxy, method, args) -> {
                    // Object methods such as equals and hashCode run on the test instance and are
                    // not recorded as pushes.
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(this, args);
                    // Element 0 is the method name, followed by the arguments; methods without
                    // arguments give a one-element array.
                    Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                    call[0] = method.getName();
                    if (args != null)
                        System.arraycopy(args, 0, call, 1, args.length);
                    bobPushes.add(call);
                    // Delegate methods returning boolean get true, all others null.
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        // The user id is set directly on the client.
        c.setUserId(userId);
        others.add(c);
        return c;
    }

    private Object[] push(String name) throws InterruptedException {
        // Returns the latest push of that name, waiting until there is one.
        return find(bobPushes, c -> c[0].equals(name));
    }

    private <T> T event(Class<T> type) throws InterruptedException {
        // Returns the latest event of that type, waiting until there is one.
        return type.cast(find(events, type::isInstance));
    }

    private static <T> T find(List<T> list, Predicate<T> match) throws InterruptedException {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            // Iterating a synchronized list needs its lock, or a concurrent add can break the
            // loop.
            synchronized (list) {
                for (T t : list) {
                    if (match.test(t))
                        found.set(t);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    @Test
    public void outOfCallChatBuiltFromTheComponentSendsTextBothWaysAndAnImageThatIsFetchedBack() throws Throwable {
        signIn();
        GaldrClient bob = other(bobId);
        String bobToken = (String) ReplacementServersTest.<Object[]>await(bob.userAuthenticate("bob@example.com", "secret", "device-2"))[0];
        GaldrSession session = await(galdr.createSessionWithContact(bobId));
        // The session has to be among the recent sessions before the chat view model is built over
        // it.
        waitFor(() -> galdr.getRecentGaldrSessions().containsKey(session.getId()));
        Context context = RuntimeEnvironment.getApplication();
        // Initialising HLClient builds the SDK component the chat parts are taken from.
        HLClient.INSTANCE.init(context);
        SdkComponent sdk = SdkComponentHolder.INSTANCE.getSdkComponent();
        GaldrResourceManager resources = new GaldrResourceManager(session.getToken(), sdk.getGaldrMessageFacade(),
                sdk.getUtilities(), Dispatchers.getIO());
        GaldrChatViewModel chat = new GaldrChatViewModel(session.getId(), "", session.getUsers(), resources,
                sdk.getGaldrMessageService(), sdk.getGaldrModel());
        // Runs for the whole test, collecting the session's messages into the view model until it
        // is cancelled in the finally block.
        Job collecting = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> chat.refreshMessages(c));
        try {
            // Starts from an empty chat.
            suspended((s, c) -> chat.clearMessages(c));
            suspended((s, c) -> chat.submitText("Hello Bob", c));
            assertEquals("Hello Bob", ((SessionMessage) push("clientSessionMessageReceived")[2]).getBody());
            // The sent text shows up in the view model as the current user's.
            assertTrue(shown(chat, m -> m.getChatMessage().equals("Hello Bob")).isFromCurrentUser());

            GaldrSession bobSide = await(bob.sessionGetById(bobToken, session.getId()));
            await(bob.sessionSendMessage(bobSide.getToken(), "Hi Ann"));
            // Bob's reply is shown with his name.
            assertEquals("Bob Jones", shown(chat, m -> m.getChatMessage().equals("Hi Ann")).getParticipant().getName());

            File photo = new File(context.getCacheDir(), "photo.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // A small 8 by 8 PNG to send as an image.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            GaldrAttachmentSender sender = new GaldrAttachmentSender(session.getToken(), sdk.getGaldrMessageFacade(),
                    sdk.getSettingsStore(), sdk.getUtilities(), Dispatchers.getIO());
            AttachItem item = new AttachItem("a1", "image/png", Uri.fromFile(photo), (int) photo.length(), "photo.png");
            // Attachment only, no text.
            suspended((s, c) -> sender.sendMessages(List.of(item), null, c));
            String resourceId = shown(chat, m -> m.getMessageAttachment() != null)
                    .getMessageAttachment().getResourceId();
            // Deleting the cached copy forces the download below to fetch the resource from the
            // server; the assertion also checks the copy existed.
            assertTrue(MediaUtils.getInstance().getResourceCacheFile(context, resourceId).delete());
            Uri fetched = suspended((s, c) -> resources.downloadAttachment(resourceId, "image/png", true, c));
            // The fetched file holds exactly the bytes the server stored.
            assertArrayEquals((byte[]) servers.account.sessionResources.get(resourceId).get("bytes"),
                    Files.readAllBytes(new File(fetched.getPath()).toPath()));
        } finally {
            // Stops the collecting coroutine even when an assertion fails.
            collecting.cancel((CancellationException) null);
        }
    }

    @Test
    public void workboxPartsOfTheComponentChangeTheWorkboxAtTheServerAndAMessageReachesTheOtherParticipant() throws Throwable {
        signIn();
        GaldrClient bob = other(bobId);
        String bobToken = (String) ReplacementServersTest.<Object[]>await(bob.userAuthenticate("bob@example.com", "secret", "device-2"))[0];
        HLClient.INSTANCE.init(RuntimeEnvironment.getApplication());
        WorkboxManager workboxes = SdkComponentHolder.INSTANCE.getSdkComponent().getWorkboxManager();
        WorkboxMessageApi messages = SdkComponentHolder.INSTANCE.getSdkComponent().getWorkboxClient();

        // Created with no participants; Bob is added next.
        Map<String, Object> box = promised(workboxes.createWorkbox("Leak", List.of()));
        String token = (String) box.get("token");
        promised(workboxes.addWorkboxParticipant(token, bobId));
        promised(workboxes.setWorkboxTitle(token, "Leak in hall"));
        promised(messages.sendWorkboxMessage(token, "pipe fixed", "", new Date(), 0, "", false));
        assertEquals("pipe fixed", ((Map<?, ?>) push("remoteWorkboxMessageUpdated")[5]).get("body"));
        promised(workboxes.closeWorkbox(token));

        Map<String, Object> held = await(bob.getWorkboxById(bobToken, (Integer) box.get("id")));
        // Bob's view shows the new title, the closed status and two participants.
        assertEquals("Leak in hall", held.get("title"));
        assertEquals("closed", held.get("status"));
        assertEquals(2, ((Object[]) held.get("participants")).length);
    }

    /** Runs a suspending call on a background thread while the main looper turns; its result. */
    private static <T> T suspended(Function2<CoroutineScope, Continuation<? super T>, Object> call) throws InterruptedException {
        // Started on the IO dispatcher, so the test thread stays free to poll.
        kotlinx.coroutines.Deferred<T> result = BuildersKt.async(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, call);
        waitFor(result::isCompleted);
        // Throws the call's exception if it failed.
        return result.getCompleted();
    }

    /** The first message of the chat's list that matches, once there is one. */
    private static ChatMessageUi shown(GaldrChatViewModel chat, Predicate<ChatMessageUi> match) throws InterruptedException {
        AtomicReference<ChatMessageUi> found = new AtomicReference<>();
        waitFor(() -> {
            // The list is read afresh at each poll; the first match is kept.
            chat.observeMessages().getValue().stream().filter(match).findFirst().ifPresent(found::set);
            return found.get() != null;
        });
        return found.get();
    }

    private static <T> T promised(Promise<T, Throwable, Void> promise) throws Throwable {
        // Waits until the promise has settled.
        waitFor(() -> !promise.isPending());
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        // The promise has settled, so done or fail runs straight away and sets value or error
        // before the check.
        promise.done(value::set).fail(error::set);
        if (error.get() != null)
            throw error.get();
        return value.get();
    }
}
