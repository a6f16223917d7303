/*
 * Bridges the Galdr client library and the app in two directions. As the delegate, it receives
 * server pushes, checks them against the signed-in user, updates the cached user model and posts
 * EventBus events. As the app-facing facade, it sends requests whose Deferred results update that
 * same model before callers see them. Most requests go through AuthenticatedCallable with the
 * current or login user's auth token, and session work goes to GaldrSessionService. Diagnostic
 * events and log files wait in a bounded deque that a scheduled worker drains. The expected order
 * is construction, then startUp (which creates the real client, starts the worker and restores
 * cached stores), then refreshUser; shutdown and logout undo that state.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.common.util.CollectionUtils;
import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.GaldrClientInterface;
import com.renvevex.libballyhooj.client.NullClient;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest;
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.HLConstants;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.AccountInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.AvatarChangedEvent;
import com.renvevex.lime.hlsdk.client.events.CallableInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestRemovedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.EnterpriseContactRefreshEvent;
import com.renvevex.lime.hlsdk.client.events.FriendInvitedEvent;
import com.renvevex.lime.hlsdk.client.events.LocationChangedEvent;
import com.renvevex.lime.hlsdk.client.events.NamedChangedEvent;
import com.renvevex.lime.hlsdk.client.events.OnEnterpriseUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.OnGlobalRefreshFinishedEvent;
import com.renvevex.lime.hlsdk.client.events.OnGlobalRefreshStartedEvent;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordChangedEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordPolicyRetrievedEvent;
import com.renvevex.lime.hlsdk.client.events.PersonalContactsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.PhoneChangedEvent;
import com.renvevex.lime.hlsdk.client.events.RecentCallsRefreshedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshEnterpriseEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserHelpSpaceUrlEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent;
import com.renvevex.lime.hlsdk.client.events.TitleChangedEvent;
import com.renvevex.lime.hlsdk.client.events.UpdateUserInfoEvent;
import com.renvevex.lime.hlsdk.client.events.WorkboxMessageUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.WorkboxUpdatedEvent;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.misc.Foreground;
import com.renvevex.lime.hlsdk.misc.LogFileReader;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.Direction;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.HLUser;
import com.renvevex.lime.hlsdk.models.UserInterface;
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.CallIntent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientStateManager;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.GssSessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.jdeferred2.impl.DeferredObject;

import timber.log.Timber;

/**
 * Also serves as a CallLogSink, so call logging elsewhere can route log lines into the diagnostic
 * queue through sendCallLogEvent.
 */
public class HLGaldrClient implements GaldrClientDelegate, CallLogSink {

    /**
     * Only NO_CONNECTION, CONNECTING and CONNECTED are ever stored by setConnectionStatus;
     * GAINED_NETWORK and LOST_NETWORK pass through it without changing the stored value.
     */
    public enum ConnectionStatus {
        CONNECTING, GAINED_NETWORK, LOST_NETWORK, NO_CONNECTION, CONNECTED;

        /**
         * Builds a new array on every call, listing the five constants in declaration order, so
         * callers may change the result without affecting later calls.
         */
        public static ConnectionStatus[] getAll() {
            return new ConnectionStatus[]{
                    CONNECTING, GAINED_NETWORK, LOST_NETWORK, NO_CONNECTION, CONNECTED
            };
        }
    }

    /**
     * Holds the shared NullClient until startUp builds a real GaldrClient, and shutdown puts the
     * NullClient back. startUp tests for NullClient to decide whether to build a client, so this
     * reset is what lets a later startUp connect again.
     */
    public GaldrClientInterface client = NullClient.getInstance();
    /**
     * Created during field initialisation, before the constructor body runs, because the
     * constructor's setClientState call already delegates to it.
     */
    public final HLGaldrClientStateManager stateManager = new HLGaldrClientStateManager(this);
    /**
     * Written by setConnectionStatus, which filters transitions, and directly by shutdown, which
     * skips the onLostConnection side effect.
     */
    public ConnectionStatus connectionStatus = ConnectionStatus.NO_CONNECTION;
    public final GaldrAuthenticationManager authManager;
    public final GaldrSessionService sessionManager;
    /**
     * The user whose data the UI shows and whose token most requests use. It is never left null by
     * the setters here: setCurrentUser and shutdown both substitute HLUser.NULL_USER, which other
     * code compares by identity.
     */
    public UserInterface currentUser;
    /**
     * Starts as the same NULL_USER object as currentUser. Connection registration, password, push
     * id, workspace and language calls use this user's token instead of currentUser's.
     */
    public UserInterface loginUser;
    /**
     * Weak, so holding the client does not keep an Activity or Context alive. It stays null until
     * startUp or setContext runs, and getContext dereferences it without a null check.
     */
    public WeakReference<Context> contextRef;
    public Handler mainHandler;
    /**
     * Created lazily by initializeStores. Until then notifyUserChanged and clearStores find it
     * null and do nothing.
     */
    public GaldrCurrentUserStore userCache;
    /**
     * Also created lazily by initializeStores. updateUserPermissions writes to it only when it is
     * non-null, so permissions fetched before startUp are not persisted.
     */
    public GaldrPermissionsStore permissionsCache;
    /**
     * A single-thread pool that runs only DiagnosticQueueWorker. stopDiagnosticExecutor shuts it
     * down and nulls it, and startUp creates a fresh pool when it finds it null or shut down.
     */
    public ScheduledExecutorService scheduler;
    /**
     * At most one pending foreground hook for a deferred user refresh. It is non-null only while
     * such a refresh is waiting for the app to come to the foreground.
     */
    public Foreground.Listener foregroundListener = null;
    /**
     * Starts with a null value until the first invalidateRecentActiveSessions call. It is updated
     * with postValue, so the recompute may run on any thread.
     */
    public final MutableLiveData<List<GaldrSession>> activeSessions  = new MutableLiveData<>(null);
    /**
     * Recorded by setJoiningActiveSessionId and read back by getJoiningActiveSessionId.
     */
    public String joiningSessionId = null;

    /**
     * Starts with no user and an empty diagnostic queue. The scheduler exists but runs nothing
     * until startUp submits the worker.
     */
    public HLGaldrClient() {
        this.currentUser = HLUser.NULL_USER;
        this.loginUser = currentUser;
        // The deque is capped at 128 entries. When it is full, queueDiagnosticEvent and
        // queueDiagnosticFile drop new entries instead of blocking.
        this.diagnosticQueue = new LinkedBlockingDeque<>(128);
        this.scheduler = Executors.newScheduledThreadPool(1);
        // Runs before the managers below are built, so the state manager holds NO_ACTIVE_SESSION
        // from the start.
        this.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
        this.authManager = new GaldrAuthenticationManager(this);
        this.sessionManager = new GaldrSessionService(this);
    }

    /**
     * The stored shared-preference host and port win over the galdrHost and galdrPort arguments,
     * which act only as defaults when nothing is stored. The cookie is passed through to the
     * connection configuration unchanged.
     */
    public void startUp(final Context context,
                        final String galdrHost,
                        final int galdrPort,
                        final String safariTPCookie) {
        // Building only while the client is still NullClient makes repeated startUp calls keep the
        // existing connection. The context reference is also set only on this first pass.
        if(this.client instanceof NullClient) {
            ConnectionConfiguration cConfig = new ConnectionConfiguration(
                    SharedPrefsUtil.Companion.readSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST, galdrHost),
                    SharedPrefsUtil.Companion.readSharedSetting(context, SharedPrefsUtil.SHARED_PREFS_BALLYHOO_HOST_PORT, galdrPort),
                    true,
                    "401",
                    "429",
                    safariTPCookie
            );
            this.client = new GaldrClient(cConfig);
            // Registering this object as delegate is what routes every client* and remote*
            // callback below back into this class.
            this.client.setDelegate(this);
            this.contextRef = new WeakReference<>(context);
        }

        // After logout or shutdown the pool is null or shut down, and submitting work to a
        // shut-down executor would be rejected, so a new pool is made first.
        if (this.scheduler == null || this.scheduler.isShutdown()) {
            this.scheduler = Executors.newScheduledThreadPool(1);
        }
        // One submission is enough to keep draining, because DiagnosticQueueWorker reschedules
        // itself on this scheduler after each pass.
        this.scheduler.submit(new DiagnosticQueueWorker());

        // Runs on every startUp, but its restore steps only fill in state that is still empty, so
        // calling it again does not overwrite a live user or live permissions.
        initializeStores(context);
    }

    /**
     * Restores the last persisted user and permission set so the UI has data before any network
     * refresh. It then posts the permission, user-info and enterprise events whether or not
     * anything was restored, so subscribers always re-read.
     */
    public final void initializeStores(final Context context) {
        if (this.userCache == null) {
            this.userCache = new GaldrCurrentUserStore(new WeakReference<Context>(context));
        }
        // The identity check means a user already set by login or refresh is never replaced by the
        // cached copy.
        if (this.currentUser == HLUser.NULL_USER) {
            UserInterface cachedUser = userCache.get();
            if (cachedUser != null) {
                this.currentUser = cachedUser;
                // The restored user carries its own recent sessions, so the active-session
                // LiveData is rebuilt from them straight away.
                invalidateRecentActiveSessions();
            }
        }

        if (this.permissionsCache == null) {
            this.permissionsCache = new GaldrPermissionsStore(new WeakReference<Context>(context));
        }
        // Saved permissions are merged in only when none are enabled yet. That keeps permissions
        // fetched during this run from being mixed with stale saved ones.
        if (HLPermissions.getPermissions().isEmpty()) {
            Set<String> savedPermissions = permissionsCache.get();
            // CollectionUtils.isEmpty treats a null set the same as an empty one, so a store with
            // nothing saved skips the loop.
            if (!CollectionUtils.isEmpty(savedPermissions)) {
                for (String p : savedPermissions) {
                    HLPermissions.enable(p);
                }
            }
        }

        // Restores the workspace id from the context so workspace-scoped calls after startup use
        // the last selected workspace.
        this.authManager.workspaceManager.restoreWorkspaceId(context);

        EventBus.getDefault().post(new UserPermissionsUpdatedEvent()); // update anyone who needs permissions
        EventBus.getDefault().post(new UpdateUserInfoEvent());
        EventBus.getDefault().post(new OnEnterpriseUpdatedEvent());
    }

    public final void doNothing() {}

    /**
     * Stops the diagnostic pool first and waits for it, so the worker cannot send with a client
     * that is being torn down. It then drops the client and user. Unlike logout, it leaves the
     * persisted user and permissions in place for the next initializeStores.
     */
    public void shutdown() {
        stopDiagnosticExecutor();

        if(this.client != null) {
            this.client.stop();
            this.client = NullClient.getInstance();
        }
        this.currentUser = HLUser.NULL_USER;
        this.connectionStatus = ConnectionStatus.NO_CONNECTION;
        // Resets authentication directly; the connectionStatus write above bypasses
        // setConnectionStatus, so onLostConnection is not what clears it here.
        this.authManager.resetAuthenticationStatus();
    }

    /**
     * Downgrades authentication only once the disclaimer check has passed, so losing the
     * connection earlier in sign-in leaves that flow's status alone.
     */
    public final void onLostConnection() {
        if (this.authManager.isPassedDisclaimerCheck()) {
            Timber.d("onLostConnection");
            this.authManager.setAuthenticationStatus(AuthenticationStatus.NOT_AUTHENTICATED);
        }
    }

    // Galdr default implementations
    @Override
    public void onGaldrClientConnected() {
        // The SDK-wide status on HLClient is updated alongside the local status so both layers
        // report the same state.
        Timber.d("onGaldrClientConnected");
        this.setConnectionStatus(ConnectionStatus.CONNECTED);
        HLClient.INSTANCE.setHlConnectionStatus(HLConnectionStatus.CONNECTED);
    }

    @Override
    public void onGaldrClientConnecting() {
        Timber.d("onGaldrClientConnecting");
        HLClient.INSTANCE.setHlConnectionStatus(HLConnectionStatus.CONNECTING);
        // HLClient is told CONNECTING unconditionally, while setConnectionStatus may ignore
        // CONNECTING when the stored state is CONNECTED. The two can therefore briefly differ.
        this.setConnectionStatus(ConnectionStatus.CONNECTING);
    }

    /**
     * Any protocol error tears the whole client down to NullClient. Reconnecting needs a new
     * startUp, because the automatic paths never rebuild the client.
     */
    @Override
    public void onGaldrClientProtocolError(String errorString) {
        Timber.e("onGaldrClientProtocolError");
        HLClient.INSTANCE.setHlConnectionStatus(HLConnectionStatus.ERROR);
        this.shutdown();
    }


    /**
     * Handles a server request to reload one user's data. It returns true only when the refresh
     * starts right away in the foreground. In the background it returns false and arranges for the
     * refresh to run when the app next comes forward, provided the disclaimer has been passed by
     * then.
     */
    @Override
    public boolean clientUserRefresh(Serializable userId) {
        Timber.d("clientUserRefresh");
        // Pushes for any user other than the one signed in are declined by returning false.
        if (this.currentUser == null ||
            !this.currentUser.getId().equals(userId)) {
            return false;
        }

        Callback successCallback = new Callback() {
            @Override
            public Object cb(Object o) throws Exception {
                Timber.d("successfully refreshed everything");
                // Posted sticky so a screen that subscribes after the refresh finishes still sees
                // that it happened.
                EventBus.getDefault().postSticky(new RefreshUserInfoEvent());
                return true;
            }
        };

        Errback failureErrback = new Errback() {
            @Override
            public Object eb(Throwable err) throws Exception {
                Timber.e(err, "Error refreshing user");
                return false;
            }
        };

        // only refresh user if foregrounded
        if (Foreground.get().isForeground()) {
            // Refreshes currentUser as it is at this moment; the background path below instead
            // reads currentUser when the listener fires.
            refreshUser(this.currentUser)
                    .addBlocks(successCallback, failureErrback);
            return true;
        }
        // Only one listener is registered however many background refresh requests arrive, so
        // coming to the foreground triggers a single refresh.
        if (foregroundListener == null) {
            foregroundListener = new Foreground.Listener() {
                @Override
                public void onBecameForeground() {
                    if (authManager.isPassedDisclaimerCheck()) {
                        refreshUser(currentUser).addBlocks(successCallback, failureErrback);
                    }
                    // Clearing the field lets the next background request register a new listener.
                    // Paired with shouldAutoRemove returning true, the hook is treated as
                    // one-shot.
                    foregroundListener = null;
                }

                @Override
                public void onBecameBackground() {
                }

                @Override
                public boolean shouldAutoRemove() {
                    return true;
                }
            };
            Foreground.get().addListener(foregroundListener);
        }

        return false;
    }

    /**
     * Skipped before the disclaimer check passes and during an active video call, returning false.
     * Otherwise it re-authenticates with the refresh token saved in shared preferences and posts
     * started and finished events around the attempt. It returns true as soon as the attempt
     * begins, not when it completes.
     */
    @Override
    public boolean clientGlobalRefresh() {
        boolean clientNeedsRefresh = false;
        Timber.d("clientGlobalRefresh");
        if (this.authManager.isPassedDisclaimerCheck() &&
            !HLGssVideoManager.INSTANCE.isActive()) { // if we are in an active call, do not refresh globally.
            Timber.d("clientGlobalRefresh will call clientUserRefresh");
            EventBus.getDefault().post(new OnGlobalRefreshStartedEvent());
            // Reads the token straight from preferences rather than from loginUser; when the key
            // is absent the empty default is passed to authenticateWithRefreshToken.
            String s = SharedPrefsUtil.Companion.readSharedSetting(getContext(), "pref_refreshToken", "");
            DeferredObject deferred = new DeferredObject<>();
            this.getAuthenticationManager().authenticateWithRefreshToken(s).addBlocks(new Callback() {
                public Object cb(Object object) {
                    deferred.resolve(new HLAuthenticatedUser(getLoginUser().getId().toString(), getLoginUser().getRefreshToken(), getLoginUser().inEnterprise()));
                    // The finished event is posted on both the success and failure paths, so a
                    // listener that showed a refresh indicator can always clear it.
                    EventBus.getDefault().post(new OnGlobalRefreshFinishedEvent());
                    return object;
                }
            }, new Errback() {
                public Object eb(Throwable th) {
                    deferred.reject(th);
                    EventBus.getDefault().post(new OnGlobalRefreshFinishedEvent());
                    return th;
                }
            });
            clientNeedsRefresh = true;
        }
        return clientNeedsRefresh;
    }

    /**
     * Copies the pushed account onto currentUser only when the ids match, then announces it.
     * Pushes for other accounts are still answered true once the disclaimer check has passed.
     */
    @Override
    public boolean clientAccountChanged(Account account) {
        Timber.v("clientAccountChanged");
        if (!this.authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        // The id comparison uses equals on the stored id, so the ids must be the same type and
        // value. For example an Integer 7 does not equal a String "7".
        if (this.currentUser != null) {
            if (this.currentUser.getId().equals(account.getId())) {
                this.currentUser.setFromAccount(account);
                if (Util.userIdsAreEqual(account.getId(), this.currentUser.getId())) {
                    EventBus.getDefault().post(new AccountInfoChangedEvent(account));
                }
            }
        }

        return true;
    }

    /**
     * The contact object is not merged locally. A sticky PersonalContactsUpdatedEvent tells
     * contact screens to reload, and both the add and remove pushes produce the same event.
     */
    @Override
    public boolean clientContactAdded(Serializable userId, BriefContact contact) {
        if (!this.authManager.isPassedDisclaimerCheck()) {
            return false;
        }
        if (Util.userIdsAreEqual(this.currentUser.getId(), userId)) {
            EventBus.getDefault().postSticky(new PersonalContactsUpdatedEvent());
        }

        return true;
    }

    @Override
    public boolean clientContactRemoved(Serializable userId, Serializable contactId) {
        if (!this.authManager.isPassedDisclaimerCheck()) {
            return false;
        }
        if (Util.userIdsAreEqual(this.currentUser.getId(), userId)) {
            EventBus.getDefault().postSticky(new PersonalContactsUpdatedEvent());
        }
        return true;
    }

    /**
     * Unlike add and remove, the changed contact travels inside a non-sticky
     * CallableInfoChangedEvent, so only subscribers registered at that moment receive the data.
     */
    @Override
    public boolean clientContactChanged(final Serializable userId,
                                        final BriefContact contact) {
        if (!this.authManager.isPassedDisclaimerCheck()) {
            return false;
        }
        Timber.v("client contact info changed.");
        if (Util.userIdsAreEqual(this.currentUser.getId(), userId)) {
            EventBus.getDefault().post(new CallableInfoChangedEvent(contact));
        }

        return true;
    }

    /**
     * For the signed-in user, this starts updateUserContacts with its default empty query, page 1
     * and page size 100; the fetched page is not stored here.
     */
    @Override
    public boolean clientContactRefresh(Serializable userId) {
        Timber.d("clientContactRefresh");
        if (!this.authManager.isPassedDisclaimerCheck()) {
            return false;
        }
        if (Util.userIdsAreEqual(this.currentUser.getId(), userId)) {
            updateUserContacts();
        }
        return true;
    }

    /**
     * Wraps the group in a CallableInfoChangedEvent, the same event type used for contact changes.
     */
    @Override
    public boolean clientGroupChanged(final Serializable userId,
                                      final Group group) {
        Timber.v("clientGroupChanged");
        if (!this.authManager.isPassedDisclaimerCheck()) {
            return false;
        }
        if (Util.userIdsAreEqual(this.currentUser.getId(), userId)) {
            // A NullPointerException raised while building or posting the event is logged and
            // swallowed, so the callback still returns true.
            try {
                EventBus.getDefault().post(new CallableInfoChangedEvent(group));
            } catch (NullPointerException e){
                Timber.e(e, "user was null");
            }
        }

        return true;
    }

    /**
     * For the signed-in user, stores the pushed enterprise in the user's enterprise map under its
     * id, replacing any entry with that id, and posts a sticky RefreshEnterpriseEvent. Pushes for
     * other users return true without changes.
     */
    @Override
    public boolean clientEnterpriseChanged(Serializable userId, Enterprise enterprise) {
        if (!this.authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (!Util.userIdsAreEqual(this.currentUser.getId(), userId)) {
            return true;
        }
        this.currentUser.getEnterprises().put(enterprise.getId(), enterprise);
        EventBus.getDefault().postSticky(new RefreshEnterpriseEvent());
        return true;
    }

    @Override
    public boolean clientEnterpriseRefresh(Serializable userId) {
        Timber.d("clientEnterpriseRefresh");
        if (!this.authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(this.currentUser.getId(), userId)) {
            // The RefreshEnterpriseEvent below is posted right after the fetch starts, not after
            // it finishes. Completion is signalled separately by the OnEnterpriseUpdatedEvent that
            // updateUserEnterprises posts.
            updateUserEnterprises();
            EventBus.getDefault().post(new RefreshEnterpriseEvent());
        }
        return true;
    }

    /**
     * Reacts only when the refreshed enterprise is the user's default one. For example, with
     * default enterprise id 12, a push for id 12 posts EnterpriseContactRefreshEvent and a push
     * for id 30 does nothing.
     */
    @Override
    public boolean clientEnterpriseContactRefresh(Serializable userId, Integer enterpriseId) {
        Timber.d("clientEnterpriseContactRefresh");
        if (!this.authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(this.currentUser.getId(), userId)) {

            if (this.currentUser.getDefaultEnterprise() != null &&
                    this.currentUser.getDefaultEnterprise().getId().equals(enterpriseId)) {
                EventBus.getDefault().post(new EnterpriseContactRefreshEvent());
            }
        }
        return true;
    }

    /**
     * Files the new request into the incoming or outgoing map by its direction, keyed by the
     * request id as a string, then posts ContactRequestAddedEvent. The userId argument is not
     * compared with the signed-in user here.
     */
    @Override
    public boolean clientContactRequestAdded(Serializable userId,
                                             ContactRequest request) {
        Timber.d("clientContactRequestAdded");
        if (!this.authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        // The direction text is upper-cased before Direction.valueOf, so "incoming" maps to
        // INCOMING. Text that names no constant makes valueOf throw IllegalArgumentException.
        Direction direction = Direction.valueOf(request.getDirection().toUpperCase());

        switch (direction) {
            case INCOMING:
                this.currentUser
                    .getIncomingContactRequests()
                    .put(request.getId().toString(), request);
                break;
            case OUTGOING:
                this.currentUser
                    .getOutgoingContactRequests()
                    .put(request.getId().toString(), request);
                break;
        }
        EventBus.getDefault().post(new ContactRequestAddedEvent(request, direction));

        return true;
    }

    /**
     * The push carries only an id, so both maps are checked. A request found in either map is
     * removed and announced with its direction; an id found in neither is ignored but still
     * answered true.
     */
    @Override
    public boolean clientContactRequestRemoved(Serializable userId, Serializable requestId) {
        Timber.d("clientContactRequestRemoved");
        if (!this.authManager.isPassedDisclaimerCheck()) {
            return false;
        }

        ContactRequest incomingRequest = this.currentUser
                                             .getIncomingContactRequests()
                                             .get(requestId.toString());

        ContactRequest outgoingRequest = this.currentUser
                                             .getOutgoingContactRequests()
                                             .get(requestId.toString());
        if (outgoingRequest != null) {
            this.currentUser.getOutgoingContactRequests().remove(requestId.toString());
            EventBus.getDefault().post(new ContactRequestRemovedEvent(outgoingRequest, Direction.OUTGOING));
        }
        if (incomingRequest != null) {
            this.currentUser.getIncomingContactRequests().remove(requestId.toString());
            EventBus.getDefault().post(new ContactRequestRemovedEvent(incomingRequest, Direction.INCOMING));
        }

        return true;
    }

    /**
     * For the signed-in user, reloads both request lists; each update replaces its map wholesale
     * and posts its own ContactRequestsUpdatedEvent.
     */
    @Override
    public boolean clientContactRequestRefresh(Serializable userId) {
        Timber.d("clientContactRequestRefresh");

        if(!this.authManager.isPassedDisclaimerCheck()){
            return false;
        }

        if(Util.userIdsAreEqual(this.currentUser.getId(), userId)){
            updateIncomingContactRequests();
            updateOutgoingContactRequests();
        }

        return true;
    }

    @Override
    public byte[] clientDiagnosticScreenshot() {
        if(!this.authManager.isPassedDisclaimerCheck()){
            return new byte[0];
        }
        return new byte[0];
    }

    @Override
    public HashMap<String, Object> clientDiagnosticGetSummary() {
        if(!this.authManager.isPassedDisclaimerCheck()){
            return null;
        }

        return null;
    }

    /**
     * Returns true once the upload is handed to a background task; the file only enters the
     * diagnostic queue later, and failures there are only logged.
     */
    @Override
    public boolean clientDiagnosticGetLogs(String timeStamp) {
        if(!this.authManager.isPassedDisclaimerCheck()){
            return false;
        }

        this.uploadLogFile(timeStamp);
        return true;
    }

    /**
     * From here on, session pushes are passed straight to GaldrSessionService, and its boolean
     * becomes this delegate's answer.
     */
    @Override
    public boolean clientSessionCreated(Serializable userId, GaldrSession session) {
        return sessionManager.onClientSessionCreated(userId, session);
    }

    @Override
    public boolean clientSessionUpdated(Serializable userId, GaldrSession session) {
        return sessionManager.onRecentSessionUpdated(userId, session);
    }


    @Override
    public boolean clientSessionBatchMessageFlagUpdated(Serializable userId, String sessionId, int newFlagCount) {
        return sessionManager.onClientSessionUpdated(userId, sessionId, newFlagCount);
    }

    @Override
    public boolean clientSessionChatDeleted(Serializable userId, String sessionId, Serializable sessionChatId) {
        return sessionManager.onClientSessionMemberAdded(userId, sessionId, sessionChatId);
    }

    @Override
    public boolean clientSessionRemoved(Serializable userId, String sessionId) {
        return sessionManager.onClientSessionRemoved(userId, sessionId);
    }

    @Override
    public boolean clientSessionMessageFlagUpdated(String sessionId,
                                                   Serializable userId,
                                                   String messageId,
                                                   Serializable newFlagCount) {
        return sessionManager.onClientSessionMessageFlagUpdated(sessionId, userId, messageId, newFlagCount);
    }

    @Override
    public boolean clientSessionMessageReceived(Serializable userId,
                                                SessionMessage sessionMessage) {
        return sessionManager.onClientSessionMessageCreated(userId, sessionMessage);
    }

    /**
     * The navigator hears about the request before the session service handles it. userId is
     * parsed as an int, so a non-numeric id throws NumberFormatException before anything is
     * forwarded.
     */
    @Override
    public boolean clientSessionVideoRequested(Serializable userId,
                                               String sessionToken,
                                               String sessionVideoRequestId,
                                               String sessionId,
                                               BriefContact contact) {

        authManager.workspaceManager.
                getNavigator().
                onVideoRequested(Integer.parseInt(userId.toString()));
        return sessionManager.onClientSessionVideoRequested(userId, sessionId, sessionToken, sessionVideoRequestId, contact);
    }

    @Override
    public boolean clientSessionVideoRequestDeclined(Serializable userId, String sessionId, String sessionVideoRequestId, String fromUserId, int code, String message) {
        return sessionManager.onClientSessionVideoRequestDeclined(userId, sessionId, fromUserId, sessionVideoRequestId, code, message);
    }

    @Override
    public boolean clientSessionVideoRequestAccepted(Serializable userId, String sessionId, String sessionVideoRequestId) {
        return sessionManager.onClientSessionVideoRequestAccepted(userId, sessionId, sessionVideoRequestId);
    }

    @Override
    public boolean clientSessionVideoRequestCanceled(Serializable userId, String sessionId, String sessionVideoRequestId, String fromUserId) {
        return sessionManager.onClientSessionVideoRequestCanceled(userId, sessionId, sessionVideoRequestId, fromUserId);
    }

    /**
     * Not part of the delegate interface; callers use it directly with the contact supplied as
     * separate strings instead of a BriefContact.
     */
    public void forcedClientSessionVideoRequested(Serializable userId,
                                                  String sessionId,
                                                  String sessionVideoRequestId,
                                                  String fromUserId,
                                                  String contactId,
                                                  String contactName,
                                                  String contactAvatarUrl) {
        sessionManager.onForcedClientSessionVideoRequested(userId, sessionId, contactId, contactName, contactAvatarUrl, sessionVideoRequestId, fromUserId);
    }

    /**
     * Workbox pushes skip the disclaimer and user-id checks used by the other callbacks. They are
     * republished on EventBus unchanged and always answered true.
     */
    @Override
    public boolean remoteWorkboxUpdated(Serializable userId,
                                        Serializable workboxId, String type) {
        EventBus.getDefault().post(new WorkboxUpdatedEvent(userId, workboxId, type));

        return true;
    }

    @Override
    public boolean remoteWorkboxMessageUpdated(Serializable userId,
                                               Serializable workboxId,
                                               Serializable workboxMessageId,
                                               String type,
                                               HashMap<String, Object> messageUpdates,
                                               Serializable unreadMessageCount) {

        EventBus.getDefault().post(new WorkboxMessageUpdatedEvent(userId,
                                                                  workboxId,
                                                                  workboxMessageId,
                                                                  type,
                                                                  messageUpdates,
                                                                  unreadMessageCount));
        return true;
    }

    /**
     * Only CONNECTED counts as connected; CONNECTING and the network-change values all report
     * false.
     */
    public boolean isConnected() {
        Timber.d("andr-2080 mConnectionStatus: %s", connectionStatus);
        return this.connectionStatus == ConnectionStatus.CONNECTED;
    }

    public boolean isConnecting() {
        return this.connectionStatus == ConnectionStatus.CONNECTING;
    }

    public boolean isInCall() {
        return HLGssVideoManager.INSTANCE.isInCall();
    }

    /**
     * Filters status transitions. NO_CONNECTION first runs onLostConnection and then stores the
     * value. CONNECTING is stored only when coming from NO_CONNECTION; for example, while
     * CONNECTED a CONNECTING report leaves CONNECTED in place. CONNECTED is always stored, and the
     * network-change values are never stored.
     */
    public synchronized void setConnectionStatus(final ConnectionStatus connectionStatus) {
        Timber.d("andr-2080 setConnectionStatus: %s", connectionStatus.toString());
        switch (connectionStatus) {
            case NO_CONNECTION:
                this.onLostConnection();
                break;
            case CONNECTING:
                if(this.connectionStatus != ConnectionStatus.NO_CONNECTION) {
                    return;
                }
                break;
            case CONNECTED:
                break;
            default:
                // network gain/loss does not change the stored status
                return;
        }
        this.connectionStatus = connectionStatus;
    }

    // Getters & Setters
    public String getAvatarUrl() {
        return currentUser.getAvatar().getUrl();
    }

    public String getEmail() {
        return currentUser.getEmail();
    }

    public Serializable getId() {
        return currentUser.getId();
    }

    public String getName() {
        return currentUser.getName();
    }

    public Map<String, ContactRequest> getIncomingContactRequests() {
        return currentUser.getIncomingContactRequests();
    }

    /**
     * Returns null once the referenced context has been garbage collected. Before startUp or
     * setContext, contextRef itself is null and this call throws NullPointerException.
     */
    public Context getContext() {
        return this.contextRef.get();
    }

    public IAuthenticationManager getAuthenticationManager() {
        return this.authManager;
    }

    /**
     * Exposes the session service's event repository under this older accessor name.
     */
    public GaldrSessionRepository getGaldrChatManager() {
        return this.sessionManager.getSessionEvents();
    }

    /**
     * Only swaps the weak reference; the client and the stores keep whatever context they were
     * built with.
     */
    public void setContext(final Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public GaldrClientInterface getClient() {
        return this.client;
    }

    public ArrayList<RecentCall> getRecentCalls() {
        return this.currentUser.getRecentCalls();
    }

    public HashMap<String, GaldrSession> getRecentGaldrSessions() {
        return this.currentUser.getRecentGaldrSessions();
    }

    /**
     * These enterprise accessors read the user's default enterprise and fall back when there is
     * none: null for the product name, avatar URL, colour and logo, -1 for the id and an empty
     * string for the name.
     */
    public String getProductName() {
        if (currentUser.getDefaultEnterprise() != null) {
            return currentUser.getDefaultEnterprise().getProductName();
        }
        return null;
    }

    public boolean isEnterpriseFieldbitEnabled() {
        this.currentUser.getDefaultEnterprise();
        return false;
    }

    public String getEnterpriseDefaultAvatarUrl() {
        if (this.currentUser.getDefaultEnterprise() != null) {
            return this.currentUser.getDefaultEnterprise().getDefaultAvatarUrl();
        }
        return null;
    }

    public Integer getEnterpriseColor() {
        if (this.currentUser.getDefaultEnterprise() != null) {
            return this.currentUser.getDefaultEnterprise().getColor();
        }
        return null;
    }

    public String getEnterpriseBigLogo() {
        if (this.currentUser.getDefaultEnterprise() != null &&
            this.currentUser.getDefaultEnterprise().getBranding() != null) {
            return this.currentUser.getDefaultEnterprise().getBranding().getBigLogoUrl();
        }
        return null;
    }

    public Integer getEnterpriseId() {
        if (this.currentUser.getDefaultEnterprise() != null) {
            return this.currentUser.getDefaultEnterprise().getId();
        }
        return -1;
    }

    public String getEnterpriseName() {
        if (this.currentUser.getDefaultEnterprise() != null) {
            return this.currentUser.getDefaultEnterprise().getName();
        }
        return "";
    }

    public Avatar getAvatar() {
        return this.currentUser.getAvatar();
    }

    public UserInterface getLoginUser() {
        return this.loginUser;
    }

    public void setLoginUser(UserInterface userInterface) {
        this.loginUser = userInterface;
    }

    /**
     * A null argument becomes NULL_USER without touching the client's user id or the active
     * sessions. A real user has its id pushed to the client, when the id is non-null, and the
     * active-session list recomputed from that user's sessions.
     */
    public void setCurrentUser(UserInterface currentUser) {
        if (currentUser == null) {
            this.currentUser = HLUser.NULL_USER;
        } else {
            this.currentUser = currentUser;
            if (currentUser.getId() != null) {
                this.client.setUserId(currentUser.getId());
            }
            invalidateRecentActiveSessions();
        }
    }

    public UserInterface getCurrentUser() {
        return this.currentUser;
    }

    /**
     * Enterprise members fetch the policy with their default enterprise's token through
     * AuthenticatedCallable, and returns an error Deferred when no default enterprise exists.
     * Other users call the client directly without a token. Successful fetches post
     * PasswordPolicyRetrievedEvent.
     */
    public Deferred getPasswordPolicy() {
        final Deferred deferred;

        // The early error return below happens before the blocks are attached, so that failure
        // posts no event and logs nothing here.
        if (this.getCurrentUser().inEnterprise()) {
            if (currentUser.getDefaultEnterprise() == null) {
                return client.raiseError(new Exception("no enterprise"));
            }

            deferred = new AuthenticatedCallable(this, this::fetchEnterprisePasswordPolicy, this.currentUser, true).call();
        } else {
            deferred = this.client.userPasswordPolicy();
        }

        deferred.addBlocks(localData -> {
            Timber.d("success getting password policy");
            EventBus.getDefault().post(new PasswordPolicyRetrievedEvent((PasswordPolicy) localData));
            return localData;
        }, localError -> {
            // Rethrowing keeps the failure on the chain, so callers' own errbacks still see it
            // after this log.
            Timber.e((Throwable) localError, "error getting password policy");
            throw (Exception) localError;
        });

        return deferred;
    }

    /**
     * Expects a default enterprise; getPasswordPolicy checks for one before passing this method
     * reference.
     */
    public final Deferred fetchEnterprisePasswordPolicy() throws Exception {
        return client.enterprisePasswordPolicy(currentUser.getDefaultEnterprise().getToken());
    }

    /**
     * Registers this device, identified by Util.getDeviceId, with the login user's auth token.
     */
    public Deferred registerConnection() {
        return new AuthenticatedCallable(this, () -> {
            Timber.d("registerConnection");
            return this.client.connRegister(this.loginUser.getAuthToken(), Util.getDeviceId(this.getContext()));
        }, this.currentUser, false).call();
    }

    /**
     * Called by logout before local state is cleared, so it still has the login user's token to
     * send.
     */
    public final Deferred unregisterConnection() {
        return new AuthenticatedCallable(this, () -> {
            Timber.d("andr-1274 unregisterConnection");
            return this.client.connUnregister(this.loginUser.getAuthToken(), Util.getDeviceId(this.getContext()));
        }, this.currentUser, false).call();
    }

    /**
     * Replaces the call's tags and, on success, reloads recent calls so the list shows the new
     * tags. No errback is attached here, so failures go to whatever the caller adds.
     */
    public Deferred setCallTags(final String id, final String[] tags) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            return this.client.callSetTags(this.currentUser.getAuthToken(), id, tags);
        }, this.currentUser, true).call();

        deferred.addCallback(new Callback<Boolean>() {
            @Override
            public Boolean cb(final Boolean aBoolean) throws Exception {
                Timber.d("setCallTags success: %s", Arrays.toString(tags));
                HLGaldrClient.this.updateRecentCalls();
                return aBoolean;
            }
        });
        return deferred;
    }

    /**
     * Adds tags instead of replacing them. Unlike setCallTags, it attaches an errback that
     * rethrows, so failures stay on the chain.
     */
    public Deferred addCallTags(final String id, final String[] tags) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            return this.client.callAddTags(currentUser.getAuthToken(), id, tags);
        }, this.currentUser, true).call();


        deferred.addBlocks(new Callback<Boolean>() {
            @Override
            public Object cb(final Boolean aBoolean) throws Exception {
                HLGaldrClient.this.updateRecentCalls();
                return aBoolean;
            }
        }, new Errback() {
            @Override
            public Object eb(final Throwable throwable) throws Exception {
                throw (Exception) throwable;
            }
        });

        return deferred;
    }

    /**
     * Both blocks pass their input through unchanged: the String[] on success and the rethrown
     * exception on failure.
     */
    public Deferred getEnterpriseCallTags() {
        Deferred deferred = new AuthenticatedCallable(this, this::fetchEnterpriseCallTags, currentUser, true).call();

        deferred.addBlocks(new Callback<String[]>() {
            @Override
            public Object cb(final String[] strings) throws Exception {
                return strings;
            }
        }, new Errback() {
            @Override
            public Object eb(final Throwable throwable) throws Exception {
                throw (Exception) throwable;
            }
        });

        return deferred;
    }

    /**
     * Users without a default enterprise get an error Deferred instead of a request.
     */
    public final Deferred fetchEnterpriseCallTags() throws Exception {
        if (currentUser.getDefaultEnterprise() == null) {
            return client.raiseError(new Exception("no enterprise"));
        }

        return client.enterpriseGetCallTags(currentUser.getDefaultEnterprise().getToken());
    }

    /**
     * Uses the login user's token. Success and failure each post a PasswordChangedEvent, the
     * failure one carrying the error. The errback returns false instead of rethrowing.
     */
    public Deferred setUserPassword(String oldPassword, String newPassword) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("setUserPassword");
            return this.client.userSetPassword(this.loginUser.getAuthToken(), oldPassword, newPassword);
        }, this.currentUser, true).call();

        deferred.addBlocks(localData -> {
            Timber.v("password changed");
            EventBus.getDefault().post(new PasswordChangedEvent());
            return true;
        }, localError -> {
            Timber.e(localError, "error changing password");
            EventBus.getDefault().post(new PasswordChangedEvent(localError));
            return false;
        });

        return deferred;
    }

    /**
     * The local title changes and is persisted only after the server accepts it. On failure the
     * cached model keeps the old title and a TitleChangedEvent carries the error.
     */
    public Deferred setUserTitle(String newTitle) {
        Deferred deferred = new AuthenticatedCallable(this, new Callable<Deferred>() {
            @Override
            public Deferred call() throws Exception {
                Timber.d("setUserTitle");
                return client.userSetTitle(currentUser.getAuthToken(), newTitle);
            }
        }, currentUser, true).call();


        deferred.addBlocks(value -> {
            currentUser.setTitle(newTitle);
            notifyUserChanged();
            EventBus.getDefault().post(new TitleChangedEvent());
            return true;
        }, error -> {
            Timber.e((Throwable) error, "error changing title");
            EventBus.getDefault().post(new TitleChangedEvent((Throwable) error));
            return false;
        });

        return deferred;
    }

    /**
     * Both outcomes reach listeners as a OneTimeUseLinkInviteResultEvent. On failure a synthetic
     * result is built with false, -1 and -1 plus the email and phone, together with an error code.
     * Both blocks return null.
     */
    public Deferred sendLink(final String linkId,
                             final String email,
                             final String phoneNumber,
                             final String message,
                             final String name,
                             final String fromName) {

        Deferred deferred = new AuthenticatedCallable(this, () -> {
            return this.client.linkSend(this.currentUser.getAuthToken(), linkId, email, phoneNumber, message, name, fromName);
        }, this.currentUser, true).call();

        deferred.addBlocks(new Callback<OneTimeUseLinkInviteResult>() {
            @Override
            public Object cb(final OneTimeUseLinkInviteResult oneTimeUseLinkInviteResult) throws Exception {
                EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(oneTimeUseLinkInviteResult));
                return null;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable cause) throws Exception {
                Timber.e(cause);
                OneTimeUseLinkInviteResult result = new OneTimeUseLinkInviteResult(false, -1, -1, email, phoneNumber);
                // Uses the error code from BallyhooExceptionDB when it is positive, otherwise the
                // generic code. For example, a cause mapped to 0 or -1 is reported with
                // GENERIC_EXCEPTION's code.
                int errorCode = Optional.of(BallyhooExceptionDB.getErrorCode(cause))
                                        .filter(code -> code > 0)
                                        .orElse(BallyhooExceptionDB.GENERIC_EXCEPTION.getCode());
                EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(result, errorCode));
                return null;
            }
        });

        return deferred;
    }

    /**
     * Calls that take a workbox token go to the client directly, without AuthenticatedCallable.
     * Lookups by numeric id, call id or list page use currentUser's auth token instead.
     */
    public Deferred updateWorkboxCustomFields(String token, final List<Map<String, Object>> customFields) {
        return this.client.updateWorkboxCustomFields(token, customFields);
    }

    public Deferred editWorkboxMessage(String workboxToken, final int messageId, final String newBody) {
        return this.client.editWorkboxMessage(workboxToken, messageId, newBody);
    }

    public Deferred getWorkboxById(final int workboxId) {
        return new AuthenticatedCallable(this, () -> this.client.getWorkboxById(this.currentUser.getAuthToken(), workboxId), this.currentUser, false).call();
    }

    public Deferred getWorkboxByToken(final String token) {
        return this.client.getWorkboxByToken(token);
    }

    public Deferred getWorkboxByCallId(final String callId) {
        return new AuthenticatedCallable(this, () -> this.client.getWorkboxByCallId(this.currentUser.getAuthToken(), callId), this.currentUser, false).call();
    }

    public Deferred getWorkboxMessageUpdateSince(String workboxToken, final Date date, int limit) {
        return this.client.getWorkboxMessageUpdateSince(workboxToken, date, limit);
    }

    public Deferred getWorkboxMessagesPaginated(String workboxToken, final int cursor, final Object timestamp) {
        return this.client.getWorkboxMessagesPaginated(workboxToken, cursor, timestamp);
    }

    public Deferred getWorkboxListPaginated(final int cursor, final Object timestamp) {
        return new AuthenticatedCallable(this, () -> this.client.getWorkboxListPaginated(this.currentUser.getAuthToken(), cursor, timestamp), this.currentUser, false).call();
    }

    public Deferred getWorkboxMessageRecentHistory(final String workboxToken, final int limit) {
        return this.client.getWorkboxMessageRecentHistory(workboxToken, limit);
    }

    public Deferred getWorkboxMessageHistoryByDirection(final String workboxToken, final int messageId, final String direction, final int limit) {
        return this.client.getWorkboxMessageHistoryByDirection(workboxToken, messageId, direction, limit);
    }

    public Deferred getWorkboxMessageById(final String workboxToken, final int messageId) {
        return this.client.getWorkboxMessageById(workboxToken, messageId);
    }

    /**
     * The sender is the current user's username, read at call time.
     */
    public Deferred sendWorkboxMessage(final String workboxToken,
                                       final String body,
                                       final String session,
                                       final Date date,
                                       final int contentType,
                                       final String attachmentUrl,
                                       final boolean expectingAttachment) {
        return this.client.sendWorkboxMessage(workboxToken, this.currentUser.getUsername(), body, session, date, contentType, attachmentUrl, expectingAttachment);
    }

    public Deferred deleteWorkboxMessage(final String workboxToken, final int messageId) {
        return new AuthenticatedCallable(this, () -> this.client.deleteWorkboxMessage(workboxToken, messageId), this.currentUser, false).call();
    }

    public Deferred createWorkbox(final Integer[] ids, final String workboxTitle) {
        return new AuthenticatedCallable(this, () -> this.client.createWorkbox(this.currentUser.getAuthToken(), ids, workboxTitle), this.currentUser, false).call();
    }

    public Deferred getLinkInfo(String linkId) {
        return new AuthenticatedCallable(this, () -> this.client.linkGetInfo(this.currentUser.getAuthToken(), linkId), this.currentUser, false).call();
    }

    /**
     * Default contact fetch: empty query, first page, 100 entries.
     */
    public Deferred updateUserContacts() {
        return updateUserContacts("", 1, 100);
    }

    /**
     * The blocks pass the page through and rethrow errors; the fetched contacts are not stored on
     * the user.
     */
    public Deferred updateUserContacts(final String searchQuery, final int page, final int pageSize) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("updateUserContacts");
            return this.client.userGetContacts(this.currentUser.getAuthToken(), searchQuery, page, pageSize);
        }, this.currentUser, true).call();

        deferred.addBlocks(e -> e, Err -> {
            throw (Exception) Err;
        });

        return deferred;
    }

    /**
     * Enterprise contacts default to pages of 50, half the personal-contact default.
     */
    public Deferred updateEnterpriseContacts() {
        return updateEnterpriseContacts("", 1, 50);
    }

    /**
     * Stores the fetched page as the default enterprise's contacts. searchEnterpriseUsers writes
     * to the same place, so whichever of the two finished last decides what is cached.
     */
    public Deferred updateEnterpriseContacts(final String searchQuery, final int page, final int pageSize) {
        Deferred deferred = new AuthenticatedCallable(this, () -> this.client.enterpriseGetContacts(this.currentUser.getAuthToken(), searchQuery, page, pageSize), this.currentUser, true).call();

        deferred.addBlocks(o -> {
            PaginatedResult enterpriseContactsPaginatedResult = (PaginatedResult) o;
            Timber.d("search got our enterprise contacts " + searchQuery + " results: " + enterpriseContactsPaginatedResult.getTotalEntries());
            // With no default enterprise the setter call throws NullPointerException. It is
            // swallowed, so the page is still returned to the caller.
            try {
                this.currentUser.getDefaultEnterprise().setContacts(enterpriseContactsPaginatedResult.getEntries());
            } catch (NullPointerException e) {
                //we didn't set the enterprise contacts -- as they are probably null.
            }
            return enterpriseContactsPaginatedResult;
        }, err -> {
            Timber.e(err, "Error getting enterprise contacts");
            throw (Exception) err;
        });

        return deferred;
    }

    public Deferred searchEnterpriseUsers(final String searchQuery, final int page, final int pageSize) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            // The enterprise check runs inside the callable, when AuthenticatedCallable invokes
            // it, so an enterprise removed in between still yields an IllegalStateException error
            // Deferred instead of a crash.
            if(this.currentUser.getDefaultEnterprise() != null) {
                return this.client.enterpriseSearchUsers(this.currentUser.getDefaultEnterprise().getToken(), this.currentUser.getAuthToken(), searchQuery, page, pageSize);
            } else {
                return this.client.raiseError(new IllegalStateException("User doesn't belong to an enterprise."));
            }
        }, this.currentUser, true).call();

        deferred.addBlocks(o -> {
            PaginatedResult enterpriseContactsPaginatedResult = (PaginatedResult) o;
            Timber.d("search got enterprise users " + searchQuery + " results: " + enterpriseContactsPaginatedResult.getTotalEntries());
            try {
                this.currentUser.getDefaultEnterprise().setContacts(enterpriseContactsPaginatedResult.getEntries());
            } catch (NullPointerException e) {
                //we didn't set the enterprise contacts -- as they are probably null.
            }
            return enterpriseContactsPaginatedResult;
        }, err -> {
            Timber.e(err, "Error getting enterprise users");
            throw (Exception) err;
        });

        return deferred;
    }

    /**
     * Results pass through unchanged; failures are logged and rethrown.
     */
    public Deferred searchAllContacts(final String searchQuery, int page, int pageSize) {
        Deferred deferred = new AuthenticatedCallable(this, () -> this.client.userSearchAllContacts(this.currentUser.getAuthToken(), searchQuery, page, pageSize), this.currentUser, true).call();

        deferred.addBlocks(o -> o, err -> {
            Timber.e(err, "Error searching all contacts");
            throw (Exception) err;
        });

        return deferred;
    }


    /**
     * Sends the supplied address-book entries and turns any success value into true.
     */
    public Deferred recommendSyncAddressBook(final ArrayList<String> addressbook) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("recommendSyncAddressBook");
            return this.client.recommendSyncAddressbook(this.currentUser.getAuthToken(), addressbook);
        }, this.currentUser, false).call();

        deferred.addBlocks(o -> true, err -> {
            throw (Exception) err;
        });

        return deferred;
    }

    /**
     * The favourites and favourite on-call group lookups return the PaginatedResult unchanged and
     * attach no errback.
     */
    public Deferred updateFavoriteContacts(String searchQuery, int page, int pageSize) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("updateFavoriteContacts");
            return this.client.userSearchFavorites(this.currentUser.getAuthToken(), searchQuery, page, pageSize);
        }, this.currentUser, true).call();

        deferred.addCallback(new Callback<PaginatedResult>() {
            @Override
            public Object cb(PaginatedResult result) throws Exception {
                return result;
            }
        });

        return deferred;
    }

    public Deferred updateFavoriteOnCallGroups(String searchQuery, int page, int pageSize) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("updateFavoriteOnCallGroups");
            return this.client.userSearchOnCallGroupFavorites(this.currentUser.getAuthToken(), searchQuery, page, pageSize);
        }, this.currentUser, true).call();

        deferred.addCallback(new Callback<PaginatedResult>() {
            @Override
            public Object cb(PaginatedResult result) throws Exception {
                return result;
            }
        });

        return deferred;
    }

    /**
     * Also called by refreshUser with an empty query, page 1 and size 100 when the user is in an
     * enterprise and has call_rollover.
     */
    public Deferred updateUserOnCallGroups(String searchQuery, int page, int pageSize) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("updateUserOnCallGroups");
            return this.client.userGetOnCallGroups(this.currentUser.getAuthToken(), searchQuery, page, pageSize);
        }, this.currentUser, true).call();

        deferred.addBlocks(value -> (PaginatedResult) value, error -> {
            throw (Exception) error;
        });

        return deferred;
    }

    /**
     * Applies refreshed tokens to whichever user owns the refresh token used. If loginUser's
     * refresh token equals currentRefreshToken, loginUser is updated; otherwise currentUser is.
     * For example, with loginUser holding "A", passing "A" updates loginUser and passing "B"
     * updates currentUser.
     */
    public void updateTokens(final Object[] list, final String currentRefreshToken) {
        final UserInterface matchingUser;
        // TextUtils.equals treats two nulls as equal, so a null token matches a loginUser whose
        // refresh token is also null.
        if (this.loginUser != null &&
            TextUtils.equals(currentRefreshToken, this.loginUser.getRefreshToken())) {
            matchingUser = this.loginUser;
        } else if (this.currentUser != null) {
            matchingUser = this.currentUser;
        } else {
            return;
        }
        matchingUser.updateTokens(list);
    }

    /**
     * Adds or replaces the fetched enterprise in the user's enterprise map under its id; nothing
     * is persisted and no event is posted.
     */
    public Deferred updateEnterpriseInfo(final String enterpriseToken) {
        Deferred deferred = new AuthenticatedCallable(this, () -> this.client.enterpriseGetInfo(this.currentUser.getAuthToken(), enterpriseToken), this.currentUser, true).call();

        deferred.addBlocks(enterprise -> {
            Enterprise ent = (Enterprise) enterprise;
            currentUser.getEnterprises().put(ent.getId(), ent);
            return true;
        }, err -> {
            throw (Exception) err;
        });
        return deferred;
    }

    /**
     * Sends the action to the server, then mirrors locally only a CANCEL by dropping the request
     * from the outgoing map. Other actions leave the maps for later pushes or refreshes to update.
     */
    public Deferred updateContactRequest(final Serializable requestId,
                                         final ContactRequestAction action) {

        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("updateContactRequest");
            return this.client.contactRequestUpdate(this.currentUser.getAuthToken(), requestId, action);
        }, this.currentUser, true).call();

        deferred.addBlocks(o -> {
            switch (action) {
                case CANCEL:
                    this.currentUser
                        .getOutgoingContactRequests()
                        .remove(requestId.toString());
                    break;
                default:
                    break;
            }
            return true;
        }, err -> {
            throw (Exception) err;
        });
        return deferred;
    }

    /**
     * Replaces the cached recent-call list with the server's array and posts
     * RecentCallsRefreshedEvent. Failures resolve to false without logging or rethrowing.
     */
    public Deferred updateRecentCalls() {

        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("updateRecentCalls");
            return this.client.sessionGetRecentCalls(this.currentUser.getAuthToken());
        }, this.currentUser, true).call();

        deferred.addBlocks(obj -> {
            RecentCall[] recentCalls = (RecentCall[]) obj;
            // A null array leaves the previous list in place and posts no event, while still
            // resolving true.
            if (recentCalls != null) {
                ArrayList<RecentCall> callList = new ArrayList<>();
                Collections.addAll(callList, recentCalls);
                this.currentUser.setRecentCalls(callList);

                EventBus.getDefault().post(new RecentCallsRefreshedEvent());
            }
            return true;
        }, err -> {
            // The error is not rethrown, so a refreshUser chain that reaches this step is not
            // failed by a recent-calls error.
            return false;
        });
        return deferred;
    }

    /**
     * Rebuilds the incoming map from scratch, so requests the server no longer lists disappear
     * locally. When ids repeat, the later entry wins.
     */
    public Deferred updateIncomingContactRequests() {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("updateIncomingContactRequests");
            return this.client.contactRequestGetIncoming(this.currentUser.getAuthToken());
        }, this.currentUser, true).call();

        deferred.addBlocks(o -> {
            ContactRequest[] incomingRequests = (ContactRequest[]) o;
            HashMap<String, ContactRequest> incomingRequestsHashMap = new HashMap<>();
            for (ContactRequest request : incomingRequests) {
                incomingRequestsHashMap.put(request.getId().toString(),
                        request);
            }
            this.currentUser.setIncomingContactRequests(incomingRequestsHashMap);
            EventBus.getDefault().post(new ContactRequestsUpdatedEvent(Direction.INCOMING));
            return true;
        }, Err -> {
            throw (Exception) Err;
        });

        return deferred;
    }

    /**
     * The outgoing counterpart of updateIncomingContactRequests; it also logs the error before
     * rethrowing.
     */
    public Deferred updateOutgoingContactRequests() {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("updateOutgoingContactRequests");
            return this.client.contactRequestGetOutgoing(this.currentUser.getAuthToken());
        }, this.currentUser, true).call();

        deferred.addBlocks(o -> {
            ContactRequest[] outgoingRequests = (ContactRequest[]) o;
            HashMap<String, ContactRequest> outgoingRequestsHashMap = new HashMap<>();
            for (ContactRequest request : outgoingRequests) {
                outgoingRequestsHashMap.put(request.getId().toString(),
                        request);
            }
            this.currentUser.setOutgoingContactRequests(outgoingRequestsHashMap);
            EventBus.getDefault().post(new ContactRequestsUpdatedEvent(Direction.OUTGOING));
            return true;
        }, Err -> {
            Timber.e(Err, "Error updating outgoing contact requests");
            throw (Exception) Err;
        });

        return deferred;
    }

    /**
     * Disables all permissions at once, then unregisters the device if someone is signed in. When
     * the unregister chain reaches its callback, the diagnostics pool stops, the user and the
     * client's user id are cleared, and the status becomes NOT_AUTHENTICATED. With no signed-in
     * user it returns an already-resolved false.
     */
    public Deferred logout() {
        HLPermissions.reset();

        // This pre-resolved Deferred is returned only in the no-user case; otherwise it is
        // replaced by the unregister Deferred.
        Deferred deferred = new Deferred();
        deferred.resolve(false);
        if (this.currentUser != HLUser.NULL_USER) {
            deferred = unregisterConnection();
            // The errback logs and returns false instead of rethrowing, so a failed unregister
            // does not leave the caller with a thrown error.
            deferred.addErrback(new Errback() {
                @Override
                public Object eb(Throwable localError) {
                    Timber.e(localError, "couldn't unregister");
                    return false;
                }
            });
            // Clearing currentUser here, after unregisterConnection was issued, keeps the user's
            // token available for that request.
            deferred.addCallback(localObject -> {
                stopDiagnosticExecutor();
                currentUser = HLUser.NULL_USER;
                client.setUserId(null);

                authManager.setAuthenticationStatus(AuthenticationStatus.NOT_AUTHENTICATED);
                return true;
            });
        }
        // stored preferences are removed on logout
        clearStores();
        // clearStores has already run synchronously before this return, so the persisted user and
        // permissions are wiped even when the unregister request is still pending or fails.
        return deferred;
    }

    /**
     * The server's reply is the new Avatar object, which replaces the local one; it is then
     * announced and persisted. Failures post AvatarChangedEvent with the error and return false.
     */
    public Deferred setUserAvatar(byte[] avatar) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("setUserAvatar");
            return this.client.userSetAvatar(this.currentUser.getAuthToken(), avatar);
        }, this.currentUser, true).call();


        deferred.addBlocks(value -> {
            currentUser.setAvatar((Avatar) value);
            EventBus.getDefault().post(new AvatarChangedEvent());
            notifyUserChanged();
            return true;
        }, error -> {
            EventBus.getDefault().post(new AvatarChangedEvent((Throwable) error));
            Timber.e(((Throwable) error), "error changing avatar");
            error.printStackTrace();
            return false;
        });

        return deferred;
    }

    /**
     * The callback only passes the BriefContact through, and errors are rethrown.
     */
    public Deferred getContact(final int id) {
        Deferred deferred = new AuthenticatedCallable(this, () -> this.client.userGetContact(this.currentUser.getAuthToken(), id), this.currentUser, true).call();

        deferred.addBlocks(new Callback<BriefContact>() {
            @Override
            public Object cb(BriefContact contact) throws Exception {
                return contact;
            }
        }, error -> {
            throw (Exception) error;
        });

        return deferred;
    }

    /**
     * Replaces the user's whole enterprise map with what the server returns, which is at most one
     * enterprise. It then persists the user and posts OnEnterpriseUpdatedEvent.
     */
    public Deferred updateUserEnterprises() {
        Deferred deferred = new AuthenticatedCallable(this, new Callable<Deferred>() {
            @Override
            public Deferred call() throws Exception {
                Timber.d("updateUserEnterprises");
                return client.userGetEnterprises(currentUser.getAuthToken());
            }
        }, currentUser, true).call();

        deferred.addBlocks(value -> {
            Map<Integer, Enterprise> enterprises;
            enterprises = new LinkedHashMap<>();
            // Boolean.FALSE, compared by reference, means no enterprise and leaves the new map
            // empty; any other value is cast to Enterprise.
            if (value != Boolean.FALSE) {
                Enterprise enterprise = (Enterprise) value;
                enterprises.put(enterprise.getId(), enterprise);
            }
            currentUser.setEnterprises(enterprises);
            notifyUserChanged();
            EventBus.getDefault().post(new OnEnterpriseUpdatedEvent());
            return true;
        }, errback -> {
            throw (Exception) errback;
        });


        return deferred;
    }

    /**
     * Expects two Strings, the auth token at index 0 and the refresh token at index 1; a shorter
     * array throws ArrayIndexOutOfBoundsException. With no user yet, a new HLUser is installed
     * through setCurrentUser, which also pushes the id and recomputes sessions.
     */
    public final void storeTokens(Object[] arrayObj) {
        if (this.currentUser == HLUser.NULL_USER) {
            setCurrentUser(new HLUser((String) arrayObj[0],
                                      (String) arrayObj[1]));
        } else {
            this.currentUser.setAuthToken((String) arrayObj[0]);
            this.currentUser.setRefreshToken((String) arrayObj[1]);
        }
    }

    /**
     * Uses the first two letters of the device language. Codes found in LANGUAGE_LOCALE_MAP use
     * their own entry; others fall back to the "en" entry. For example, "fr" maps to the "fr"
     * entry if present and "xx" to the "en" entry. setUserLanguage runs only when the result
     * differs from the account's language.
     */
    public void checkAndSaveLanguage(Account account) {
        String deviceLanguage = Locale.getDefault().getLanguage();
        if (deviceLanguage.length() >= 2) {
            // Both the lookup and the fallback go through LANGUAGE_LOCALE_MAP, so the value sent
            // is the map's value, not the two-letter code itself.
            final String locale = HLConstants.LANGUAGE_LOCALE_MAP.get(
                    HLConstants.LANGUAGE_LOCALE_MAP.containsKey(deviceLanguage.substring(0, 2)) ?
                            deviceLanguage.substring(0,2) :
                            "en");
            if (!account.getLanguage().equals(locale)) {
                this.setUserLanguage(locale).addCallback(lang -> lang);
            }
        }

    }

    /**
     * Full reload after sign-in or a refresh push, built as one chain of callbacks in a fixed
     * order: token refresh, user info, permissions, enterprises, help space, on-call groups,
     * sessions, recent calls, session chats, and incoming then outgoing contact requests. A final
     * pair of blocks posts RefreshUserEvent, sticky on success and carrying the error on failure.
     */
    public Deferred refreshUser(UserInterface existingUser) {
        Timber.d("refreshUser");
        // Starts with the existing user's auth and refresh tokens. The resulting token pair is
        // stored before any data request, so later steps use the new token.
        Deferred deferred = this.authManager.refreshUserToken(existingUser.getAuthToken(), existingUser.getRefreshToken());
        // Returns the updateUserInfo Deferred so the language check attached to it receives the
        // Account that modelRefresh returns.
        deferred.addCallback(new Callback<Object[]>() {
            @Override
            public Object cb(Object[] objArr) throws Exception {
                HLGaldrClient.this.storeTokens(objArr);
                Deferred tempDeferred = updateUserInfo(existingUser);
                tempDeferred.addCallback(localObject -> {
                    checkAndSaveLanguage((Account) localObject);
                    return localObject;
                });
                return tempDeferred;
            }
        });

        //handle permissions
        deferred.addCallback(data -> updateUserPermissions());

        //update enterprise
        deferred.addCallback(data -> updateUserEnterprises());

        //get help space
        deferred.addCallback(data -> {
            // The help-space and on-call steps are added after the permission update and read
            // HLPermissions, so they see permissions from this refresh. Users without the help
            // space have it removed locally.
            if (existingUser.inEnterprise() && HLPermissions.check("has_personal_room")) {
                return getUserHelpSpaceUrl();
            }
            existingUser.removeHelpSpace();
            return true;
        });

        //update on call groups
        deferred.addCallback(data -> {
            // Non-enterprise users and users without call_rollover skip the on-call group fetch
            // and pass true on.
            if (existingUser.inEnterprise() && HLPermissions.check("call_rollover")) {
                return updateUserOnCallGroups("", 1, 100);
            }
            return true;
        });

        //update sessions
        deferred.addCallback(this::resumeSessions);

        //update recent calls
        deferred.addCallback(data -> updateRecentCalls());

        //update session events
        deferred.addCallback(data -> getRecentSessionChats());

        //update requests
        deferred.addCallback(data -> updateIncomingContactRequests());

        //update outgoing requests
        deferred.addCallback(data -> updateOutgoingContactRequests());

        //handle the result
        deferred.addBlocks(data -> {
            Timber.d("successfully refreshed everything");
            EventBus.getDefault().postSticky(new RefreshUserEvent());
            return true;
        }, err -> {
            Timber.e(err, "Error refreshing user");
            EventBus.getDefault().post(new RefreshUserEvent(err));
            throw (Exception) err;
        });

        // Applies enterprise branding colour when the chain is built, using whatever enterprise is
        // cached now, not the one the chain will fetch. The colour therefore reflects the previous
        // refresh or the restored cache.
        if (getCurrentUser().getDefaultEnterprise() != null &&
                getCurrentUser().getDefaultEnterprise().getBranding() != null &&
                getCurrentUser().getDefaultEnterprise().getBranding().isEnabled()) {
            ThemeManager.getInstance().setMainColor(getContext(), getEnterpriseColor(), true);
        }
        return deferred;
    }

    /**
     * Fetches the account with the given user's token. On success modelRefresh copies it into the
     * model; on failure UpdateUserInfoEvent carries the error before it is rethrown.
     */
    public Deferred updateUserInfo(final UserInterface userInterface) {
        final Deferred deferred = new AuthenticatedCallable(this, new Callable<Deferred>() {
            @Override
            public Deferred call() throws Exception {
                Timber.d("updateUserInfo");
                return client.userGetInfo(userInterface.getAuthToken());
            }
        }, userInterface, true).call();

        deferred.addBlocks(new Callback() {
            @Override
            public Object cb(Object acc) throws Exception {
                return modelRefresh(userInterface, acc);
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable localErr) throws Exception {
                EventBus.getDefault().post(new UpdateUserInfoEvent(localErr));
                throw (Exception) localErr;
            }
        });

        return deferred;
    }

    /**
     * Copies the account onto both the reference user and currentUser, which may be the same
     * object. It then syncs the client's user id, persists, posts UpdateUserInfoEvent, and returns
     * the Account for the next callback.
     */
    public final Object modelRefresh(UserInterface aReferenceUser,
                                     Object acc) throws Exception {
        Account account = (Account) acc;
        aReferenceUser.setFromAccount(account);
        this.currentUser.setFromAccount(account);
        // A null id is not pushed, so the client keeps any id it already had.
        if(this.currentUser.getId() != null){
            client.setUserId(this.currentUser.getId());
        }
        this.notifyUserChanged();
        EventBus.getDefault().post(new UpdateUserInfoEvent());

        return account;
    }

    /**
     * Uses the login user's token and device id; the log line records the login user's id with the
     * push id.
     */
    public Deferred setDevicePushId(String pushId) {
        Deferred deferred = new AuthenticatedCallable(this, () -> this.client.deviceSetPushId(this.loginUser.getAuthToken(), pushId, Util.getDeviceId(getContext())), this.loginUser, true).call();

        deferred.addBlocks(response -> {
            Timber.d("device push id for contact: " + loginUser.getId() + " set: " + pushId);

            return true;
        }, error -> {
            Timber.e((Throwable) error, "error setting push id: ");
            error.printStackTrace();
            throw (Exception) error;
        });

        return deferred;
    }

    /**
     * Removes the push id under the login user's token. Failures are logged and rethrown so the
     * caller sees them.
     */
    public Deferred deleteDevicePushId(String pushId){
        Timber.d("andr-1274 deleteDevicePushId");
        Deferred deferred = new AuthenticatedCallable(
                this,
                () -> client.deviceDeletePushId(this.loginUser.getAuthToken(), pushId),
                this.loginUser,
                true
        ).call();

        deferred.addBlocks(o -> {
            Timber.d("andr-1274 deleteDevicePushId success");
            return true;
        }, e -> {
            Timber.e(e, "andr-1274 deleteDevicePushId failure");
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Sent straight to the client with no token or AuthenticatedCallable wrapper.
     */
    public Deferred setDeviceState(final String deviceState) {
        return this.client.deviceSetState(deviceState);
    }

    /**
     * Uses the login user's token. The returned Deferred carries the raw client result, with no
     * local workspace state changed here.
     */
    public Deferred switchWorkspace(int workspaceId) {
        return new AuthenticatedCallable(this, () ->
                this.client.workspaceSwitch(this.loginUser.getAuthToken(),
                        workspaceId), this.loginUser, true).call();

    }

    public void setGaldrClientUserId(Serializable userId) {
        this.client.setUserId(userId);
    }

    /**
     * The meeting-room disclaimer calls mirror the account-level ones but pass false as
     * AuthenticatedCallable's final argument where disclaimerGet and disclaimerAccept pass true.
     */
    public Deferred disclaimerAcceptForMeetingRoom(final String srMeetingroomId, final boolean acceptBool) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("disclaimerAcceptForMeetingRoom");
            return this.client.disclaimerAcceptForMeetingRoom(this.currentUser.getAuthToken(), srMeetingroomId, acceptBool);
        }, this.currentUser, false).call();

        deferred.addBlocks(o -> o, Ex -> {
            Timber.e(Ex, "error accepting disclaimer for meeting room");
            throw (Exception) Ex;
        });

        return deferred;
    }

    public Deferred disclaimerGetForMeetingRoom(final String srMeetingroomId) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("disclaimerGetForMeetingRoom");
            return this.client.disclaimerGetForMeetingRoom(this.currentUser.getAuthToken(), srMeetingroomId);
        }, this.currentUser, false).call();

        deferred.addBlocks(resp -> resp, err -> {
            Timber.e(err, "error getting disclaimer for meeting room.");
            throw (Exception) err;
        });

        return deferred;
    }

    /**
     * The callback returns the Disclaimer unchanged; errors are logged and rethrown.
     */
    public Deferred disclaimerGet() {
        Deferred deferred = new AuthenticatedCallable(this, new Callable<Deferred>() {
            @Override
            public Deferred call() throws Exception {
                Timber.d("disclaimerGet");
                return client.disclaimerGet(currentUser.getAuthToken());
            }
        }, this.currentUser, true).call();

        deferred.addBlocks(new Callback<Disclaimer>() {
            @Override
            public Object cb(Disclaimer o) throws Exception {
                return o;
            }
        }, Ex -> {
            Timber.e((Throwable) Ex, "error getting disclaimer");
            throw (Exception) Ex;
        });

        return deferred;
    }

    /**
     * Only a true acceptance calls passDisclaimerCheck(false) on the auth manager. A declined
     * disclaimer returns the server reply without changing the check state.
     */
    public Deferred disclaimerAccept(final boolean acceptBool) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("disclaimerAccept");
            return this.client.disclaimerAccept(this.currentUser.getAuthToken(), acceptBool);
        }, this.currentUser, true).call();

        deferred.addBlocks(o -> {
            if (acceptBool) {
                this.authManager.passDisclaimerCheck(false);
            }
            return o;
        }, Ex -> {
            Timber.e(Ex, "error accepting disclaimer");
            throw (Exception) Ex;
        });

        return deferred;
    }

    /**
     * Reads the log file on an AsyncTask background thread and queues it as a diagnostic file
     * named by the timestamp. The DiagnosticQueueWorker sends it later; read failures are only
     * logged.
     */
    public final void uploadLogFile(final String timeStamp) {
        new AsyncTask<Void, Integer, String>() {
            @Override
            public String doInBackground(Void... params) {
                // Do the expensive calculation in a non-UI thread
                try {
                    // Null log bytes mean nothing is queued, with no error reported.
                    byte[] logData = LogFileReader.readLogBytes(getContext());
                    if (null != logData) {
                        queueDiagnosticFile(timeStamp, logData);
                    }
                } catch (IOException e) {
                    Timber.e(e, "failed to upload file");
                }
                return "done";
            }
        }.execute();
    }

    public final Enterprise getDefaultEnterprise2() {
        return this.currentUser.getDefaultEnterprise();
    }

    /**
     * The client call takes only the timestamp, and any success resolves to true.
     */
    public Deferred getEnterpriseUsers(String timeStamp) {
        Deferred deferred = new AuthenticatedCallable(this, () -> this.client.enterpriseGetUsers(timeStamp), this.currentUser, true).call();

        deferred.addBlocks(response -> true, error -> {
            throw (Exception) error;
        });

        return deferred;
    }

    /**
     * Replaces rather than merges: all permissions are reset before the fetched names are enabled.
     * The fetched array's entries are cast to String. The new set is persisted when the store
     * exists, then UserPermissionsUpdatedEvent is posted.
     */
    public Deferred updateUserPermissions() {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("updateUserPermissions");
            return client.userGetPermissions(currentUser.getAuthToken());
        }, currentUser, true).call();


        deferred.addBlocks(list -> {
            HLPermissions.reset();
            for (Object l : (Object[]) list) {
                HLPermissions.enable((String) l);
            }
            if(this.permissionsCache != null){
                this.permissionsCache.set(HLPermissions.getPermissions());
            }
            EventBus.getDefault().post(new UserPermissionsUpdatedEvent());
            return true;
        }, error -> {
            throw (Exception) error;
        });

        return deferred;
    }

    /**
     * Resolves with the deleted contact's id instead of the server reply, so callers know which
     * entry to drop.
     */
    public Deferred deleteContact(final Integer contactId) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("deleteContact");
            return this.client.contactDelete(this.currentUser.getAuthToken(), contactId);
        }, this.currentUser, true).call();

        deferred.addBlocks(response -> {
            return contactId;
        }, error -> {
            throw (Exception) error;
        });

        return deferred;
    }

    /**
     * No blocks are attached; the caller gets the client's raw result and error.
     */
    public Deferred sendContactInvite(final int id) {

        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("sendContactInvite");
            return this.client.contactSendInvite(this.currentUser.getAuthToken(), id);
        }, this.currentUser, true).call();

        return deferred;
    }

    /**
     * The contact and group favourite toggles resolve to true on success and rethrow failures;
     * neither changes a local cache.
     */
    public Deferred favoriteContact(final Serializable id, final boolean isFav) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("favoriteContact");
            return this.client.contactFavorite(this.currentUser.getAuthToken(), id, isFav);
        }, this.currentUser, true).call();

        deferred.addBlocks(response -> {
            return true;
        }, error -> {
            throw (Exception) error;
        });

        return deferred;
    }

    public Deferred favoriteGroup(final Serializable id, final boolean isFav) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("favoriteGroup");
            return this.client.groupFavorite(this.currentUser.getAuthToken(), id, isFav);
        }, this.currentUser, true).call();

        deferred.addBlocks(response -> {
            return true;
        }, error -> {
            throw (Exception) error;
        });

        return deferred;
    }

    /**
     * These take only an email and call the client directly, without any user token.
     */
    public Deferred resendUserConfirmation(String email) {
        return this.client.userResendConfirmation(email);
    }

    public Deferred resetUserPassword(String email) {
        return this.client.userResetPassword(email);
    }

    public Deferred searchUsers(String query, final int page) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("searchUsers");
            return this.client.searchUser(this.currentUser.getAuthToken(), query, page);
        }, this.currentUser, true).call();

        deferred.addBlocks(value -> value, error -> {
            throw (Exception) error;
        });

        return deferred;
    }

    /**
     * Returns the wrapped client result directly; the local model is not updated here.
     */
    public Deferred setUserOnCall(boolean isUserAvailable) {
        return new AuthenticatedCallable(this, () -> {
            Timber.d("setUserOnCall");
            return this.client.userSetOnCall(this.currentUser.getAuthToken(), isUserAvailable);
        }, this.currentUser, true).call();
    }

    /**
     * Updates the in-memory email after success. Unlike title or phone, it does not call
     * notifyUserChanged, so the persisted copy keeps the old email until something else saves the
     * user.
     */
    public Deferred setUserEmail(String newEmail) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("setUserEmail");
            return this.client.userSetEmail(this.currentUser.getAuthToken(), newEmail);
        }, this.currentUser, true).call();

        deferred.addBlocks(object -> {
            this.currentUser.setEmail(newEmail);
            return true;
        }, error -> {
            throw (Exception) error;
        });

        return deferred;
    }

    /**
     * Uses the login user's token; checkAndSaveLanguage relies on this during refreshUser.
     */
    public Deferred setUserLanguage(final String lang) {
        return new AuthenticatedCallable(this, () -> this.client.userSetLanguage(this.loginUser.getAuthToken(), lang), this.loginUser, true).call();
    }

    public Deferred getUserLanguages() {
        return new AuthenticatedCallable(this, () -> this.client.userGetLanguages(this.currentUser.getAuthToken()), this.currentUser, true).call();
    }

    /**
     * Updates and persists the local phone only after the server accepts it. Failures post
     * PhoneChangedEvent with the error and return false.
     */
    public Deferred setUserPhone(String newPhone) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("setUserPhone");
            return this.client.userSetPhone(this.currentUser.getAuthToken(), newPhone);
        }, this.currentUser, true).call();


        deferred.addBlocks(object -> {
            this.currentUser.setMobilePhone(newPhone);
            notifyUserChanged();
            EventBus.getDefault().post(new PhoneChangedEvent());
            return true;
        }, error -> {
            Timber.e((Throwable) error, "error changing phone");
            EventBus.getDefault().post(new PhoneChangedEvent((Throwable) error));
            return false;
        });

        return deferred;
    }

    /**
     * Stores the new status locally after success without persisting it; failures are rethrown.
     */
    public Deferred setUserStatus(String state) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("setUserStatus");
            return this.client.userSetStatus(this.currentUser.getAuthToken(), state);
        }, this.currentUser, true).call();

        deferred.addBlocks(object -> {
            this.currentUser.setStatus(state);
            return true;
        }, error -> {
            throw (Exception) error;
        });
        return deferred;
    }

    public Deferred setUserUnavailable(int durationMinsInt,
                                       String reason) {

        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("setUserUnavailable");
            return this.client.userSetUnavailable(this.currentUser.getAuthToken(), durationMinsInt, reason);
        }, this.currentUser, true).call();

        // Success and failure become true and false, and the error is neither logged nor rethrown.
        deferred.addBlocks(o -> true, err -> false);

        return deferred;
    }

    public Deferred cancelUserUnavailable() {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("cancelUserUnavailable");
            return this.client.userCancelUnavailable(this.currentUser.getAuthToken());
        }, this.currentUser, true).call();

        deferred.addBlocks(o -> true, err -> {
            Timber.e(err, "Error canceling unavailable");
            return false;
        });

        return deferred;
    }

    /**
     * Posts FriendInvitedEvent either way, with the error on failure. The failure is also
     * rethrown, unlike the profile setters that return false.
     */
    public Deferred createContactRequest(final String email, final String message) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("createContactRequest");
            return this.client.contactRequestCreate(this.currentUser.getAuthToken(), email, message);
        }, this.currentUser, true).call();

        deferred.addBlocks(success -> {
            EventBus.getDefault().post(new FriendInvitedEvent());
            return true;
        }, failure -> {

            EventBus.getDefault().post(new FriendInvitedEvent((Throwable) failure));
            throw (Exception) failure;
        });

        return deferred;
    }

    /**
     * Failures are logged and turned into an empty URL string, so callers can check for an empty
     * string instead of attaching an errback.
     */
    public Deferred getCallSurvey(final String callId) {
        Timber.d("getCallSurvey");
        Deferred deferred = new AuthenticatedCallable(this, () -> this.client.callGetSurvey(this.currentUser.getAuthToken(), callId), this.currentUser, false).call();
        deferred.addBlocks(new Callback<String>() {
            @Override
            public String cb(String surveyUrl) throws Exception {
                Timber.d("gotCallSurvey");
                return surveyUrl;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable cause) throws Exception {
                Timber.e(cause, "error getting survey url");
                return "";
            }
        });

        return deferred;
    }

    /**
     * Only a success callback is attached, so errors reach whatever the caller adds.
     */
    public Deferred setCallRating(final String callId, final int rating) {
        Deferred deferred = new AuthenticatedCallable(this, () -> this.client.callSetRating(this.currentUser.getAuthToken(), callId, rating), this.currentUser, false).call();

        deferred.addCallback(new Callback<Boolean>() {
            @Override
            public Boolean cb(Boolean success) throws Exception {

                Timber.d("setCallRating success");
                return success;
            }
        });

        return deferred;
    }

    /**
     * Sorts the returned tags in place with the default-locale Collator, giving locale-aware
     * ordering rather than plain code-point order.
     */
    public Deferred getCallTags(final String callId) {
        Deferred deferred = new AuthenticatedCallable(this, () -> this.client.callGetTags(this.currentUser.getAuthToken(), callId), this.currentUser, true).call();

        deferred.addCallback(new Callback<String[]>() {
            @Override
            public String[] cb(String[] tags) throws Exception {
                Arrays.sort(tags, Collator.getInstance());
                return tags;
            }
        });

        return deferred;
    }

    /**
     * Arrays.sort on an object array uses natural ordering, so CallComment must be Comparable or
     * the sort throws ClassCastException.
     */
    public Deferred getCallComments(final String callId) {
        Deferred deferred = new AuthenticatedCallable(this, () -> this.client.callGetComments(this.currentUser.getAuthToken(), callId), this.currentUser, true).call();

        deferred.addCallback(new Callback<CallComment[]>() {
            @Override
            public CallComment[] cb(CallComment[] comments) throws Exception {
                Arrays.sort(comments);
                return comments;
            }
        });

        return deferred;
    }

    public Deferred addCallComment(final String callId, final String comment) {
        return new AuthenticatedCallable(this, () -> this.client.callAddComment(this.currentUser.getAuthToken(), callId, comment), this.currentUser, true).call();
    }

    /**
     * Passes the file bytes along with the URL, name, description and content type in one request
     * under the current user's token.
     */
    public Deferred addCallAttachment(final String callId, final String fileUrl, final String fileName, final String attachmentDesc, final int contentType, final byte[] file) {
        return new AuthenticatedCallable(this, () -> {
            Timber.d("addCallAttachment");
            return this.client.callAddAttachment(this.currentUser.getAuthToken(), callId, fileUrl, fileName, attachmentDesc, contentType, file);
        }, this.currentUser, false).call();
    }

    /**
     * Sends one queued log file. Without an auth token it returns an error Deferred at once. With
     * a token, the TokenRefreshErrback is built to re-run this same upload with the same arguments
     * when it handles a failure.
     */
    public final Deferred uploadDiagnosticLogFile(final String timeStamp,
                                                  final byte[] file) {
        if (!TextUtils.isEmpty(currentUser.getAuthToken())) {
            Deferred deferred = client.diagnosticUploadLogFile(
                    currentUser.getAuthToken(),
                    Util.getDeviceId(getContext()),
                    timeStamp,
                    file
            );
            deferred.addErrback(new TokenRefreshErrback(
                    this,
                    () -> {
                        return uploadDiagnosticLogFile(timeStamp, file);
                    },
                    currentUser
            )
            );
            return deferred;
        } else {
            return client.raiseError(new Exception("no user to send diagnostic analytics"));
        }
    }

    /**
     * Video session operations are delegated to GaldrSessionService, which owns session state and
     * requests.
     */
    public Deferred getGssSessionAuth(final String requestId) {
        return sessionManager.getGssSessionAuth(requestId);
    }

    public Deferred leaveSession(final String sessionId) {
        return sessionManager.leaveSession(sessionId);
    }

    /**
     * Takes and ignores an argument so it can be added directly as a callback in refreshUser's
     * chain.
     */
    public final Object resumeSessions(Object devNull) throws Exception {
        return sessionManager.updateRecentSessions();
    }

    public final Deferred updateRecentGaldrSessions() {
        return sessionManager.updateRecentSessions();
    }

    /**
     * Publishes the recent sessions that have video running, leaving out the one this device is
     * currently in. For example, when in a call on session A with A and B both video-active, the
     * list is [B]; when not in a call it is [A, B]. The order follows the session map's iteration.
     */
    public void invalidateRecentActiveSessions() {
        final Collection<GaldrSession> sessions = currentUser.getRecentGaldrSessions().values();
        ArrayList<GaldrSession> activeList = new ArrayList<>();

        for (GaldrSession s : sessions) {
            if (s.isVideoActive() && (!isInCall() || !isGaldrSessionActiveSession(s.getId()))) {
                activeList.add(s);
            }
        }

        // postValue lets this run from network callbacks off the main thread; observers receive
        // the list later on the main thread.
        activeSessions.postValue(activeList);
    }

    public Deferred getRecentSessionChats() {
        return sessionManager.getRecentChats();
    }

    public Deferred getUnreadSessionMessageCount() {
        return sessionManager.getUnreadMessageCount();
    }

    public Deferred getSessionById(final String id) {
        return sessionManager.getSessionById(id);
    }

    public Deferred getSessionMessage(final String sessionId, final String workboxMessageId) {
        return sessionManager.getMessage(sessionId, workboxMessageId);
    }

    public Deferred getSessionResource(final String sessionId, final String messageId) {
        return sessionManager.getResource(sessionId, messageId);
    }

    public Deferred uploadSessionResource(final String sessionId, final String fileName, final InputStream stream) {
        return sessionManager.uploadResource(sessionId, fileName, stream);
    }

    public Deferred setSessionMessageFlag(final String sessionId, final String messageId, final boolean isSending) {
        return sessionManager.setMessageFlag(sessionId, messageId, isSending);
    }

    public Deferred getSessionMessageHistoryByDirection(final String sessionId,
                                                        final String offset,
                                                        final String direction) {
        return sessionManager.getMessageHistoryByDirection(sessionId, offset, direction);
    }

    public Deferred replyToSessionMessage(final String sessionId,
                                          final String messageId,
                                          final String message) {
        return sessionManager.replyToMessage(sessionId, messageId, message);
    }

    public Deferred acceptSessionVideoRequest(final String sessionId,
                                              final String requestId) {
        return sessionManager.acceptVideoRequest(sessionId, requestId);
    }

    public Deferred declineSessionVideoRequest(final String sessionId,
                                               final String requestId,
                                               final NoAnswerReason noAnswerReason,
                                               final String message) {
        return sessionManager.declineVideoRequest(sessionId, requestId, noAnswerReason, message);
    }

    public Deferred sessionVideoInviteWitchContact(final String sessionId,
                                                   final String requestId,
                                                   final int contactId,
                                                   final String message) {
        return sessionManager.videoInviteWithContact(sessionId, requestId, contactId, message);
    }

    public Deferred sendSessionVideoRequest(final String sessionId) {
        return sessionManager.sendVideoRequest(sessionId);
    }

    public Deferred cancelVideoSessionRequest(final String requestId,
                                              final String[] sessionIds) {
        return sessionManager.cancelVideoRequestsFrom(requestId, sessionIds);
    }

    public Deferred deleteSessionChat(final String sessionChatId) {
        return sessionManager.deleteChat(sessionChatId);
    }

    public Deferred searchSessionMessages(final String sessionId,
                                          final int before,
                                          final int after) {
        return sessionManager.searchMessages(sessionId, before, after);
    }

    public Deferred createSession(String userId){
        return sessionManager.createSessionWithUser(userId);
    }

    public Deferred createSession(String[] userIds){
        return sessionManager.createSession(userIds);
    }

    public Deferred sendSessionMessage(final String sessionId, final String message) {
        return this.sessionManager.sendMessage(sessionId, message);
    }

    public Deferred createSessionWithContacts(final Integer[] contactIds) {
        return this.sessionManager.createSessionWithContacts(contactIds);
    }

    public Deferred createSessionWithContact(final int contactId) {
        return this.sessionManager.createSessionWithContact(contactId);
    }

    /**
     * A help-space session is obtained through the session service's personal-room lookup for that
     * URL.
     */
    public Deferred createSessionForHelpSpace(final String helpSpaceUrl) {
        return this.sessionManager.getPersonalRoom(helpSpaceUrl);
    }

    /**
     * The branding request carries only the enterprise id, with no token; the result passes
     * through unchanged.
     */
    public Deferred getUserBranding(final int enterpriseId) {
        Deferred deferred = new AuthenticatedCallable(this, () -> this.client.userGetBranding(enterpriseId), this.currentUser, false).call();

        deferred.addBlocks(new Callback<BrandingV421>() {
            @Override
            public BrandingV421 cb(BrandingV421 branding) throws Exception {
                return branding;
            }
        }, localError -> {
            throw (Exception) localError;
        });

        return deferred;
    }

    public Deferred sessionSendGroupInvite(final String sessionId,
                                           final int position,
                                           final int requestId) {
        return this.sessionManager.sendGroupInvite(sessionId, position, requestId);
    }

    public Deferred sessionGetHelp(final int enterpriseId,
                                   final int qrId) {
        return this.sessionManager.getHelp(enterpriseId, qrId);
    }

    public Deferred sessionAddUser(final String galdrSessionId,
                                   final String helpSpaceUrl) {
        return sessionManager.addSessionUser(galdrSessionId, helpSpaceUrl);
    }

    /**
     * Fetches the personal room URL, stores it on the user, then opens a session for it and
     * records that session's id as the help-space session. A URL fetch failure clears the stored
     * URL to an empty string and posts RefreshUserHelpSpaceUrlEvent with the error.
     */
    public Deferred getUserHelpSpaceUrl() {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("getUserHelpSpaceUrl");
            return this.client.userGetPersonalRoomUrl(this.currentUser.getAuthToken());
        }, this.currentUser, true).call();

        // Returns the nested session Deferred from the callback. A session failure there is logged
        // and turned into false, leaving the previous help-space session id unchanged.
        deferred.addBlocks(o -> {
            currentUser.setHelpSpaceUrl(getContext(), (String) o);
            Deferred getHelpSpaceSessionDeferred = createSessionForHelpSpace(currentUser.getHelpSpaceUrlForGaldr());
            getHelpSpaceSessionDeferred.addBlocks(session -> {
                Timber.d("setting help space session id to: %s", ((GaldrSession) session).getId());
                currentUser.setHelpSpaceSessionId(((GaldrSession) session).getId());
                return session;
            }, error -> {
                Timber.e("Error getting help space session");
                error.printStackTrace();
                return false;
            });
            return getHelpSpaceSessionDeferred;
        }, error -> {
            currentUser.setHelpSpaceUrl(getContext(), "");
            EventBus.getDefault().post(new RefreshUserHelpSpaceUrlEvent((Throwable) error));
            return false;
        });

        // Added after the success and error blocks; it posts a RefreshUserHelpSpaceUrlEvent
        // without error and yields true.
        deferred.addCallback(new Callback() {
            @Override
            public Object cb(Object result) throws Exception {
                EventBus.getDefault().post(new RefreshUserHelpSpaceUrlEvent());
                return true;
            }
        });

        return deferred;
    }

    /**
     * Uses the login user's token. Errors are logged and rethrown wrapped in a new Exception, so
     * callers see the original as its cause.
     */
    public Deferred getUserWorkspaces() {
        Deferred deferred = new AuthenticatedCallable(this, () -> this.client.userGetWorkspaces(this.loginUser.getAuthToken()), this.loginUser, true).call();
        deferred.addCallback(new Callback<List<Workspace>>() {
            @Override
            public List<Workspace> cb(final List<Workspace> inWorkspaces) throws Exception {
                return inWorkspaces;
            }
        });
        deferred.addErrback(new Errback() {
            @Override
            public Object eb(final Throwable error) throws Exception {
                Timber.e(error, "error getting workspaces");
                throw new Exception(error);
            }
        });

        return deferred;
    }

    public Deferred sendThirdPartyInvite(final String selectedId,
                                         final String receiverName,
                                         final String receiverEmail,
                                         final String sessionId,
                                         final String message) {
        return this.sessionManager.sendThirdPartyInvite(selectedId, receiverName, receiverEmail, sessionId, message);
    }

    /**
     * Updates the local location and posts LocationChangedEvent after success without persisting.
     * Failures post the event with the error and return false.
     */
    public Deferred setUserLocation(final String location) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("setUserLocation");
            return this.client.userSetLocation(this.currentUser.getAuthToken(), location);
        }, this.currentUser, true).call();

        deferred.addBlocks(o -> {
            this.currentUser.setLocation(location);
            EventBus.getDefault().post(new LocationChangedEvent());
            return true;
        }, error -> {
            Timber.e((Throwable) error, "error changing location");
            EventBus.getDefault().post(new LocationChangedEvent((Throwable) error));
            return false;
        });

        return deferred;
    }

    /**
     * The name change is announced before notifyUserChanged writes it to the user cache.
     */
    public Deferred setUserName(final String name) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("setUserName");
            return this.client.userSetName(this.currentUser.getAuthToken(), name);
        }, this.currentUser, true).call();
        deferred.addBlocks(o -> {
            this.currentUser.setName(name);
            EventBus.getDefault().post(new NamedChangedEvent());
            this.notifyUserChanged();
            return true;
        }, error -> {
            Timber.e((Throwable) error, "error changing name");
            EventBus.getDefault().post(new NamedChangedEvent((Throwable) error));
            return false;
        });

        return deferred;
    }

    // Session Stuff
    public Deferred workboxStartSession(final int workboxId) {
        return this.sessionManager.startWorkboxCall(workboxId);
    }

    /**
     * Creates a link of the given type for the recipient under the current user's token; no local
     * state changes.
     */
    public Deferred createLink(final LinkType linkType,
                               final String recipientName) {

        return new AuthenticatedCallable(this,
                () -> this.client.linkCreate(this.currentUser.getAuthToken(), linkType, recipientName),
                this.currentUser,
                false)
                .call();
    }

    /**
     * The only link call here that passes the user's token straight to the client without
     * AuthenticatedCallable.
     */
    public Deferred getLinkDataCenter(final String token) {
        return this.client.getLinkDataCenter(this.currentUser.getAuthToken(), token);
    }

    // Workbox / Tracking Items
    public Deferred addProcedureToWorkbox(final AddProcedureToWorkboxRequest request) {
        // Workbox item and workbox management calls go directly to the client with the request or
        // workbox token, with no local caching.
        return this.client.addProcedureToWorkbox(request);
    }

    public Deferred updateProcedureState(final UpdateProcedureStateRequest request) {
        return this.client.updateProcedureState(request);
    }

    public Deferred setWorkboxTitle(String workboxToken, String title) {
        return client.setWorkboxTitle(workboxToken, title);
    }

    public Deferred addWorkboxParticipant(String workboxToken, int userId) {
        return client.addWorkboxParticipant(workboxToken, userId);
    }

    public Deferred removeWorkboxParticipant(String workboxToken, int userId) {
        return client.removeWorkboxParticipant(workboxToken, userId);
    }

    public Deferred closeWorkbox(String workboxToken) {
        return client.closeWorkbox(workboxToken);
    }

    public Deferred reopenWorkbox(String workboxToken) {
        return client.reopenWorkbox(workboxToken);
    }

    public Deferred setWorkboxLastReadMessage(String workboxToken, int messageId) {
        return client.setWorkboxLastReadMessage(workboxToken, messageId);
    }

    /**
     * Persists currentUser. Before initializeStores creates the cache it silently does nothing, so
     * changes made earlier are kept only in memory.
     */
    public final void notifyUserChanged() {
        if (userCache != null) {
            this.userCache.set(currentUser);
        }
    }

    /**
     * Setting null in both stores empties what initializeStores would restore on the next start.
     */
    public final void clearStores() {
        if (this.permissionsCache != null) {
            this.permissionsCache.set(null);
        }

        if (this.userCache != null) {
            this.userCache.set(null);
        }
    }

    /**
     * The synchronized state and call-intent setters lock this object, so they also exclude
     * setConnectionStatus and the call timer starters.
     */
    public synchronized void setClientState(HLGaldrClientState state) {
        stateManager.setClientState(state);
    }

    public synchronized void setCallIntent(final CallIntent callIntent) {
        stateManager.setCallIntent(callIntent);
    }

    public void setActiveGaldrCallEntryInfo(HLVideoEntryInfo entryInfo) {
        stateManager.setActiveGaldrCallEntryInfo(entryInfo);
    }

    public HLGaldrClientState getClientState() {
        return stateManager.getClientState();
    }

    public HLVideoEntryInfo getActiveGaldrCallEntryInfo() {
        return stateManager.getActiveGaldrCallEntryInfo();
    }

    public LiveData<List<GaldrSession>> getActiveSessions() {
        return activeSessions;
    }

    public synchronized void startCallTimerIncoming(final String id) {
        Timber.d("andr-2078 startCallTimerIncoming");
        // Incoming calls get a limit of 60000 for their timer and outgoing calls 40000, both
        // passed to the state manager's startCallTimer.
        stateManager.startCallTimer(id, 60000);
    }

    public synchronized void startCallTimerOutgoing(final String id) {
        stateManager.startCallTimer(id, 40000);
    }

    /**
     * Queues a call.log diagnostic event only while a call id exists and the state manager has a
     * state; otherwise the line is dropped. The event carries the user, the call id as SessionId,
     * the client state, the log line, the level and the network type.
     */
    @Override
    public void sendCallLogEvent(LogLevel logLevel, String s) {
        final GssSessionManager manager = HLGssVideoManager.INSTANCE;
        if (manager.getCallId() == null || stateManager.getClientState() == null) {
            return;
        }
        Map<String, Object> metaData = createEventMap("call.log");
        metaData.put("UserId", this.currentUser.getId());
        metaData.put("SessionId", manager.getCallId());
        metaData.put("GaldrClientState", stateManager.getClientState().toString());
        metaData.put("Log", s);
        metaData.put("LogLevel", logLevel.toString());
        // When the context has gone, Util.getNetworkType receives null instead of a
        // ConnectivityManager.
        metaData.put("NetworkType", Util.getNetworkType(getContext() != null ? (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE) : null));
        queueDiagnosticEvent(metaData);
    }

    /**
     * Unlike sendCallLogEvent, the session id is given by the caller, so it works before the video
     * manager has a call id.
     */
    public void sendCallEnteredEvent(String id, LogLevel logLevel, String s) {
        Timber.d("ANDR-889 sendCallEnteredEvent");
        HashMap<String, Object> metaData = createEventMap("call.entered");
        metaData.put("UserId", this.currentUser.getId());
        metaData.put("SessionId", id);
        metaData.put("Log", s);
        metaData.put("LogLevel", logLevel.toString());
        //DeviceType	DeviceVersion	AppVersion	NetworkType
        addDeviceInfo(metaData);
        queueDiagnosticEvent(metaData);
    }

    /**
     * A user-level log event without session or device fields, queued like the others.
     */
    public void sendUserLogEvent(LogLevel logLevel, String s) {
        Map<String, Object> metaData = createEventMap("user.log");
        metaData.put("UserId", this.currentUser.getId());
        metaData.put("Log", s);
        metaData.put("LogLevel", logLevel.toString());
        queueDiagnosticEvent(metaData);
    }

    /**
     * Compares the user's recorded help-space session id with the session the state manager treats
     * as active.
     */
    public boolean isActiveSessionMyHelpSpace() {

        return isGaldrSessionActiveSession(currentUser.getHelpSpaceSessionId());
    }

    public boolean isGaldrSessionActiveSession(String id) {
        return stateManager.isGaldrSessionActiveSession(id);
    }

    public void onJoinActiveSession(final HLVideoEntryInfo videoEntryInfo) {
        stateManager.onJoinActiveSession(videoEntryInfo);
    }

    /**
     * Recomputes the active-session LiveData after recording the id.
     */
    public void setJoiningActiveSessionId(String id) {
        joiningSessionId = id;
        invalidateRecentActiveSessions();
    }

    public String getJoiningActiveSessionId() {
        return joiningSessionId;
    }

    /**
     * Common header for every diagnostic event: timestamp, type, source "mobile" and a Retry count
     * of 0. Callers add their own fields to the returned map.
     */
    public final HashMap<String, Object> createEventMap(String eventType) {
        HashMap<String, Object> metaData = new HashMap<>();
        double seconds = (double) System.currentTimeMillis() / 1000.0;
        // Locale.ROOT fixes the decimal separator as a dot. For example, 1234567 milliseconds
        // becomes "1234.567000".
        metaData.put("Timestamp", String.format(Locale.ROOT, "%.6f", seconds));
        metaData.put("Type", eventType);
        metaData.put("Source", "mobile");
        metaData.put("Retry", 0);

        return metaData;
    }

    /**
     * Call exit events carry the caller-supplied session id and reason plus device details.
     */
    public void sendCallExitedEvent(String id, String reason) {
        HashMap<String, Object> metaData = createEventMap("call.exited");
        metaData.put("UserId", this.currentUser.getId());
        metaData.put("SessionId", id);
        metaData.put("Reason", reason);
        addDeviceInfo(metaData);
        queueDiagnosticEvent(metaData);
    }

    /**
     * Adds DeviceType as brand, manufacturer and model joined by spaces, the SDK level as a
     * string, a fixed app version string, and the current network type.
     */
    public final void addDeviceInfo(HashMap<String, Object> map) {
        map.put("DeviceType", Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL);
        map.put("DeviceVersion", Integer.toString(Build.VERSION.SDK_INT));
        map.put("AppVersion", "3.0.3");
        map.put("NetworkType", Util.getNetworkType(getContext() != null ? (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE) : null));
    }

    /**
     * The packet-loss and bandwidth lists are stored as given, so they must not be changed after
     * queuing while the event waits to be sent.
     */
    public void sendNetworkEvent(List packetLoss,
                                 List bandwidth,
                                 String sessionId) {
        HashMap<String, Object> metaData = createEventMap("call.network");
        metaData.put("UserId", this.currentUser.getId());
        metaData.put("NetworkType", Util.getNetworkType(getContext() != null ?
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE) :
                null));
        metaData.put("PacketLoss", packetLoss);
        metaData.put("Bandwidth", bandwidth);
        metaData.put("SessionId", sessionId);

        queueDiagnosticEvent(metaData);
    }

    /**
     * Sends a copy of the event map under the current user's token. The TokenRefreshErrback is
     * built to re-run this send with the original map when it handles a failure. Without a token
     * it returns an error Deferred.
     */
    public final Deferred sendDiagnosticAnalytics(final Map<String, Object> metaData) {
        if (!TextUtils.isEmpty(currentUser.getAuthToken())) {
            Deferred deferred = client.diagnosticAnalytics(currentUser.getAuthToken(),
                    new HashMap<>(metaData));
            deferred.addErrback(new TokenRefreshErrback(this, () -> {
                return sendDiagnosticAnalytics(metaData);
            }, currentUser));
            return deferred;
        } else {
            return client.raiseError(new Exception("no user to send diagnostic analytics"));
        }
    }

    /**
     * Stops the worker's pool and waits up to SHUTDOWN_TIMEOUT seconds for it to finish. Nulling
     * the scheduler stops the worker from rescheduling and makes startUp build a new pool. Queued
     * events are kept for the next worker.
     */
    public final void stopDiagnosticExecutor() {
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                // An interrupted wait is ignored and the scheduler is still nulled below.
                if (!scheduler.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.SECONDS)) {
                    Timber.w("^^^^ diagnostic thread pool not done shutting down after " +
                                    "%d seconds",
                            SHUTDOWN_TIMEOUT);
                }
            } catch (InterruptedException e) {
                // do nothing
            }
            scheduler = null;
        }

        // Only reports how many events were left unsent; they stay queued.
        if(diagnosticQueue != null && !diagnosticQueue.isEmpty()) {
            Timber.d("^^^^ diagnostic event queue contains %s events after thread pool shutdown",
                    diagnosticQueue.size());
        }
    }


    /**
     * Tags the event with the user id at the moment of queuing. The worker later drops events
     * whose id no longer matches the signed-in user. When the deque's 128 slots are full, addLast
     * throws IllegalStateException and the event is discarded.
     */
    public final void queueDiagnosticEvent(Map<String, Object> eventMap) {
        Timber.d("sendDiagnosticAnalytics");
        try {
            diagnosticQueue.addLast(new DiagnosticEvent(this.currentUser.getId(), eventMap));
        } catch (IllegalStateException e) {
            // indicates queue full
        }
    }

    /**
     * Same queuing rules as queueDiagnosticEvent, but the entry carries the file name and bytes
     * instead of a map.
     */
    public final void queueDiagnosticFile(final String fileName,
                                          final byte[] file) {
        Timber.d("sendDiagnosticAnalytics");
        try {
            diagnosticQueue.addLast(new DiagnosticEvent(this.currentUser.getId(), fileName, file));
        } catch (IllegalStateException e) {
            // indicates queue full
        }
    }

    /**
     * Upper bound, in seconds, that stopDiagnosticExecutor waits for the worker pool to terminate.
     */
    private final static int SHUTDOWN_TIMEOUT = 2; // seconds to wait during shutdown

    /**
     * Shared between the producers on any thread and the single worker; capacity is fixed at 128
     * by the constructor.
     */
    public final LinkedBlockingDeque<DiagnosticEvent> diagnosticQueue;

    /**
     * Holds either an analytics map or a log file, never both: each constructor nulls the other
     * kind's fields. The worker tells them apart by whether eventMap is null.
     */
    public static final class DiagnosticEvent {
        public final Serializable userId;
        public final Map<String, Object> eventMap;
        public final byte[] fileBytes;
        public final String fileName;

        public DiagnosticEvent(final Serializable id, final String name, final byte[] bytes) {
            this.userId = id;
            this.eventMap = null;
            this.fileBytes = bytes;
            this.fileName = name;
        }

        public DiagnosticEvent(final Serializable id,
                               final Map<String, Object> map) {
            this.userId = id;
            this.eventMap = map;
            this.fileName = null;
            this.fileBytes = null;
        }
    }

    /**
     * Drains the queue and sends each entry whose user id matches the signed-in user. It stops
     * draining when a minute passes without an entry or when there is no usable token, then runs
     * again five seconds later if the pool is still alive. An idle cycle therefore repeats about
     * every 65 seconds.
     */
    public final class DiagnosticQueueWorker implements Runnable {
        @Override
        public void run() {
            try {
                DiagnosticEvent event;
                // poll returns null after a minute with no entry, which ends this pass instead of
                // blocking the thread indefinitely.
                while ((event = diagnosticQueue.poll(1, TimeUnit.MINUTES)) != null) {
                    // Without a token the event cannot be sent, so it is put back at the head,
                    // keeping send order, and the pass ends. If the deque is already full, the
                    // entry is dropped.
                    if (!TextUtils.isEmpty(currentUser.getAuthToken()) && client != null) {
                        // Events queued under another user id are discarded here without being
                        // sent.
                        if (Util.userIdsAreEqual(event.userId, currentUser.getId())) {
                            // Sending only starts the request; the worker moves on without waiting
                            // for the Deferred, and failures are left to the TokenRefreshErrback.
                            if (event.eventMap != null) {
                                sendDiagnosticAnalytics(event.eventMap);
                            } else if (event.fileBytes != null && event.fileName != null) {
                                uploadDiagnosticLogFile(event.fileName, event.fileBytes);
                            }
                        }
                    } else {
                        // can't send diagnostics without a useable token, so stop and try again later
                        try {
                            diagnosticQueue.addFirst(event);
                        } catch (IllegalStateException e) {
                            // indicates queue full
                        }
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // do nothing
            }

            // Self-rescheduling keeps one worker going. Once stopDiagnosticExecutor shuts the pool
            // down or nulls it, the chain ends.
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.schedule(this, 5, TimeUnit.SECONDS);
            }
        }
    }

    public String getUserName() {
        return this.currentUser.getUsername();
    }

    /**
     * The local username changes only after the server accepts it, and it is not persisted here.
     */
    public Deferred setUserUsername(String name) {
        Deferred deferred = new AuthenticatedCallable(this, () -> {
            Timber.d("setUserUsername");
            return this.client.userSetUsername(this.currentUser.getAuthToken(), name);
        }, this.currentUser, true).call();

        deferred.addBlocks(o -> {
            this.currentUser.setUsername(name);
            return true;
        }, error -> {
            throw (Exception) error;
        });

        return deferred;
    }

    /**
     * Runs an arbitrary BasicBlock through the client, with the login user passed to
     * AuthenticatedCallable as the user whose auth applies.
     */
    public Deferred runBlock(final BasicBlock basicBlock) {
        return new AuthenticatedCallable(this, () -> this.client.runBlock(basicBlock), this.loginUser, false).call();
    }
}
