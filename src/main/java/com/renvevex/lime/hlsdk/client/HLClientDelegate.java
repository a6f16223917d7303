package com.renvevex.lime.hlsdk.client;

import android.graphics.Bitmap;

/**
 * What the host app is told about a call, and which call features it enables.
 */
public interface HLClientDelegate {
    void onCallEnded(HLCall call, String reason);

    void onScreenCaptured(HLCall call, Bitmap image);

    void onInviteThirdParticipant();

    void onShareKnowledge();

    void onSelectKnowledgeQuickOverlay();

    boolean isMinimizeCallEnabled();

    boolean isShareKnowledgeEnabled();

    boolean isShareQuickKnowledgeEnabled();
}
