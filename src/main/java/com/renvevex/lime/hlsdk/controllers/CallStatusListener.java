/*
 * Extends DismissListener with callbacks to show controls, set video and audio flags, and report
 * call quality.
 */
package com.renvevex.lime.hlsdk.controllers;

import com.renvevex.libballyhooj.gss.models.state.HLCallQuality;

public interface CallStatusListener extends DismissListener  {
    void showControls();
    void setVideoOn(boolean toggle);
    void setAudioOn(boolean toggle);
    void onCallQualityChanged(HLCallQuality.Status status);
}
