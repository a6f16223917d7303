/*
 * Adds onStart2, onStop2, onHold and onRetry callbacks to DismissListener's onDismiss.
 */
package com.renvevex.lime.hlsdk.controllers;

public interface ControlsListener extends DismissListener {
    void onStart2();
    void onStop2();
    void onHold();
    void onRetry();
}
