/*
 * Read-only view of the state an action bar shows: tool settings, color overlay, and active, torch
 * and mute flags.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

import com.renvevex.lime.hlsdk.views.ColorOption;
import com.renvevex.lime.hlsdk.views.TelestrationTool;

/**
 * Host common actions
 */
public interface ActionBarHost {
    TelestrationTool getSettings();
    ColorOption getOverlay();
    boolean isActive();
    boolean isTorched();
    boolean isMuted();
}
