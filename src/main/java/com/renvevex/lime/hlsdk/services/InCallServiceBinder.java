/*
 * Binder handed to clients of the in-call service; it holds the current service and a weak link to
 * the in-call screen, so hang-up requests reach whichever of the two is available.
 */
package com.renvevex.lime.hlsdk.services;

import android.os.Binder;

import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

/**
 * Service Binder
 */
public class InCallServiceBinder extends Binder {
    public InCallService service;
    /**
     * Weak, so the binder does not keep a finished activity alive; it stays empty until
     * setInCallActivity is called.
     */
    public WeakReference<InCallActivity> inCallActivity = new WeakReference<>(null);

    public InCallServiceBinder(InCallService service) {
        this.service = service;
    }

    @Nullable
    public InCallService getService() {
        return service;
    }

    public void setService(InCallService service) {
        this.service = service;
    }

    public void setInCallActivity(InCallActivity inCallActivity) {
        this.inCallActivity = new WeakReference<>(inCallActivity);
    }

    public void hangUp(boolean isEndForAll) {
        // While the activity is alive it ends the call itself; otherwise the video manager leaves
        // the session directly, both with a local hang-up reason.
        if (this.inCallActivity.get() != null){
            this.inCallActivity.get().endCall(CallEndReason.LOCAL_HUNGUP, isEndForAll);
        } else {
            HLGssVideoManager.INSTANCE.leaveVideoSessionFromInCallActivity(CallEndReason.LOCAL_HUNGUP, isEndForAll);
        }
    }
}
