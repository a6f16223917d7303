/*
 * Contract with onResume2 and onPause2 callbacks, named apart from Android's own methods.
 */
package com.renvevex.lime.hlsdk.controllers;

public interface ScreenLifecycle {
    void onResume2();

    void onPause2();
}
