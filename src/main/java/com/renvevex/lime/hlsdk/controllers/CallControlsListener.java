/*
 * Contract for driving call media. It has start, pause, resume, reset, stop and release calls;
 * speaker, video and capture controls; a quality setting; and a Kotlin callback that receives byte
 * arrays with an integer.
 */
package com.renvevex.lime.hlsdk.controllers;

import com.renvevex.libballyhooj.gss.models.state.HLCallQuality;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface CallControlsListener {
    void setSpeakerOn(boolean on);

    void pause();

    void resume();

    void reset();

    void stop();

    void release();

    void start();

    boolean isRunning();

    boolean trySetVideoEnabled(boolean on);

    void stopCapture();

    void setCallQuality(HLCallQuality.Status status);

    void setFrameListener(Function2<? super byte[], ? super Integer, Unit> frameListener);
}
