/*
 * Supplies fallback in-call callbacks that only log a warning telling the integrator to supply
 * their own service. Its feature checks report knowledge sharing, quick knowledge sharing and call
 * minimizing as disabled by returning false.
 */
package com.renvevex.lime.hlsdk.services;

import android.graphics.Bitmap;

import com.renvevex.lime.hlsdk.client.HLCall;

import timber.log.Timber;

/**
 * Default InCall service. Used when no override service is set.
 */
public class DefaultInCallService extends InCallService {
    @Override
    public void onShareKnowledge() {
        Timber.w("Default service shareKnowledge. Override InCallService and set in HLClient");
    }

    @Override
    public void onSelectKnowledgeQuickOverlay() {
        Timber.w("Default service onSelectKnowledgeQuickOverlay. Override InCallService and set in HLClient");
    }

    @Override
    public void onInviteThirdParticipant() {
        Timber.w("Default service onInviteThirdParticipant. Override InCallService and set in HLClient");
    }

    @Override
    public void onScreenCaptured(HLCall call, Bitmap bitmap) {
        Timber.w("Default service onScreenCaptured. Override InCallService and set in HLClient");
    }

    @Override
    public void onCallEnded(HLCall call, String reason) {
        // The base class handling runs first; the warning is only added after it.
        super.onCallEnded(call, reason);
        Timber.w("Default service onCallEnded. Override InCallService and set in HLClient");
    }

    @Override
    public boolean isShareKnowledgeEnabled() {
        Timber.w("Default service isShareKnowledgeEnabled. Override InCallService and set in HLClient");
        // False keeps the share-knowledge feature off while no override is installed.
        return false;
    }

    @Override
    public boolean isShareQuickKnowledgeEnabled() {
        Timber.w("Default service isShareQuickKnowledgeEnabled. Override InCallService and set in HLClient");
        return false;
    }

    @Override
    public boolean isMinimizeCallEnabled() {
        // Unlike the other flags, this one returns false without logging anything.
        return false;
    }
}
