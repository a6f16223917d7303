package com.renvevex.lime.hlsdk.client;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.TaskStackBuilder;

import com.renvevex.libballyhooj.fermata.FermataClient;
import com.renvevex.lime.hlsdk.HLConstants;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.lime.hlsdk.models.gss.CallEventListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Forwards call events to the client delegate and the running in-call service, and launches the
 * call UI.
 */
public class HLCallDelegateImpl implements CallEventListener {

    public final HLClientBase clientBase;
    /**
     * Held weakly so this listener does not keep the client's delegate alive. Every forward treats
     * a missing or collected delegate as absent.
     */
    public WeakReference<HLClientDelegate> delegate;
    /** The running in-call service, which hears the call events too. */
    public WeakReference<HLClientDelegate> service = new WeakReference<>(null);


    public HLCallDelegateImpl(HLClientBase clientBase) {
        this.clientBase = clientBase;
    }

    /**
     * With no delegate, or one that has been collected, the feature reports false.
     */
    @Override
    public boolean isMinimizeCallEnabled() {
        return delegate != null && delegate.get() != null ? delegate.get().isMinimizeCallEnabled() : false;
    }

    @Override
    public boolean isShareQuickKnowledgeEnabled() {
        return delegate != null && delegate.get() != null ? delegate.get().isShareQuickKnowledgeEnabled() : false;
    }

    @Override
    public boolean isShareKnowledgeEnabled() {
        return delegate != null && delegate.get() != null ? delegate.get().isShareKnowledgeEnabled() : false;
    }

    /**
     * The delegate and the service are told the call ended only if the deferred was resolved, meaning the call UI
     * was launched. The deferred is then cleared for the next call.
     */
    @Override
    public void onCallEnded(CallFinishedEvent callFinishedEvent) {

        clientBase.stopGaldrClient();
        clientBase.getTaskStackIntents().clear();
        if (clientBase.getDeferredObject() != null && clientBase.getDeferredObject().isResolved()) {
            listeners().forEach(l -> l.onCallEnded(clientBase.getHlCall(), callFinishedEvent.getCallEndReason().toString()));
        }
        clientBase.setDeferredObject(null);
    }

    @Override
    public void onCallFailed(String callId) {
        clientBase.stopGaldrClient();
        if (clientBase.getDeferredObject() != null && clientBase.getDeferredObject().isPending()) {
            clientBase.getDeferredObject().reject(new Exception(callId));
        }
        listeners().forEach(l -> l.onCallEnded(clientBase.getHlCall(), callId));
    }

    @Override
    public void onCallReady(String callId, boolean startInMiniView) {
        // The first readiness for this call loads the user's permissions before any UI opens. If
        // they fail to load, the pending deferred is rejected.
        if (clientBase.getDeferredObject() != null && clientBase.getDeferredObject().isPending()) {
            FermataClient
                    .getInstance()
                    .getUserPermissions(clientBase.getHlCall().getUserToken())
                    .addBlocks(
                            (List<String> permissions) -> {
                                // Cleared first so permissions from an earlier call or user do not
                                // carry over.
                                HLPermissions.reset();
                                for (String permission : permissions) {
                                    HLPermissions.enable(permission);
                                }
                                launchCallUi(callId, startInMiniView);
                                return null;
                            },
                            error -> {
                                clientBase.getDeferredObject().reject(error);
                                return error;
                            }
                    );
        } else {
            // Reached once the deferred is no longer pending, or cleared. launchCallUi then does
            // nothing.
            clientBase.getHlGaldrClient().getClientState().onCallReady();
            launchCallUi(callId, startInMiniView);
        }
    }

    /**
     * Opens the call UI at most once per deferred: the pending check blocks a second launch. The
     * call id is stored in the call info before resolving, so the resolved value carries it.
     */
    public final void launchCallUi(String callId, boolean startInMiniView) {
        if (clientBase.getDeferredObject() != null && clientBase.getDeferredObject().isPending()) {

            if (startInMiniView) {
                Intent miniintent = new Intent(clientBase.getContext(), HLClient.INSTANCE.getInCallService());
                miniintent.putExtra(HLConstants.ACTION_START_MINI_VIEW, true);
                clientBase.getContext().startService(miniintent);
            } else {
                Intent intent = new Intent(clientBase.getContext(), InCallActivity.class);
                intent.putExtra("call_id", callId);
                // The activity is started from a context that may not be an Activity, which
                // requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                //if multiple tasks are pending, add them to the stack or start a new task with the call activity
                TaskStackBuilder taskStackBuilderForCaller = TaskStackBuilder.create(clientBase.getContext());
                // Queued intents go below the call activity, so navigating back from the call
                // returns through them. Each queued intent also receives the call id.
                if (clientBase.getTaskStackIntents().size() > 0) {
                    for (Intent taskIntent : clientBase.getTaskStackIntents()) {
                        taskIntent.putExtra("call_id", callId);
                        taskStackBuilderForCaller.addNextIntent(taskIntent);
                    }
                    taskStackBuilderForCaller.addNextIntent(intent);
                    taskStackBuilderForCaller.startActivities();
                } else {
                    clientBase.getContext().startActivity(intent);
                }
            }

            clientBase.getCallInfo().put("HLCallInfoCallID", callId);
            clientBase.getDeferredObject().resolve(clientBase.getCallInfo());
        }
    }

    @Override
    public void onInviteThirdParticipant() {
        listeners().forEach(l -> l.onInviteThirdParticipant());
    }

    @Override
    public void onScreenCaptured(Bitmap uncompressedBitmap) {
        listeners().forEach(l -> l.onScreenCaptured(clientBase.getHlCall(), uncompressedBitmap));
    }

    @Override
    public void onSelectQuickKnowledgeOverlay() {
        listeners().forEach(l -> l.onSelectKnowledgeQuickOverlay());
    }

    @Override
    public void onShareKnowledge() {
        listeners().forEach(l -> l.onShareKnowledge());
    }

    /** The host's delegate and the running in-call service, those that are there. */
    private List<HLClientDelegate> listeners() {
        return Stream.of(delegate, service).filter(Objects::nonNull).map(WeakReference::get)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Passing null stores a reference whose get() returns null, which every forward treats as no
     * delegate.
     */
    public void setDelegate(HLClientDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }
}
