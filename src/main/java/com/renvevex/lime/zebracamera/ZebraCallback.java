package com.renvevex.lime.zebracamera;

import androidx.appcompat.app.AppCompatActivity;

import hl.zebracamera.hud.CameraListener;

/**
 * Listener handed to the headset streamer; it holds the camera wrapper and activity it was created
 * with and overrides nothing from its base class.
 */
public final class ZebraCallback extends CameraListener {
    public final HLZebraCamera client;
    public final AppCompatActivity activity;
    public ZebraCallback(HLZebraCamera camera, AppCompatActivity activity) {
        super();
        this.client = camera;
        this.activity = activity;

    }

}
