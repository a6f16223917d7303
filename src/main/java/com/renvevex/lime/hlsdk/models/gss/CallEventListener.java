/*
 * Declares the callbacks a call screen host receives: screen captures, call end, failure and
 * readiness, yes/no feature queries for sharing and minimizing, and hooks for sharing, overlays
 * and inviting a third participant.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;

public interface CallEventListener {
    void onScreenCaptured(Bitmap bitmap);
    void onCallEnded(CallFinishedEvent result);
    void onCallFailed(@Nullable String reason);

    boolean isShareKnowledgeEnabled();
    void onShareKnowledge();

    boolean isShareQuickKnowledgeEnabled();
    void onSelectQuickKnowledgeOverlay();

    boolean isMinimizeCallEnabled();
    void onCallReady(@Nullable String sessionId, boolean isInitialCall);
    void onInviteThirdParticipant();
}
