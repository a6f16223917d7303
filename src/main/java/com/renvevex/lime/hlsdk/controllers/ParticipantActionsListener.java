/*
 * Extends DismissListener with callbacks for muting, ending the call, flipping the camera, showing
 * or hiding participants, selecting or adding one, and sharing knowledge.
 */
package com.renvevex.lime.hlsdk.controllers;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

public interface ParticipantActionsListener extends DismissListener {
    void onMuteClicked();
    void onEndCall();
    void onFlipCamera();
    void onShowParticipants();
    void onHideParticipants();
    void onParticipantSelected(StateParticipant participant);
    void onAddParticipant();
    void onShareKnowledge();
}
