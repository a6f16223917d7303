/*
 * Audio device control that takes an audio bus provider, initializes, starts, stops and releases,
 * and reports running state, buffer size, capture delay and settings.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice;

import com.opentok.android.BaseAudioDevice;

public interface AudioDeviceControl {

    void setAudioBusProvider(AudioBusProvider provider);

    void initialize();

    void release();

    void start();

    void stop();

    boolean isRunning();

    int getBufferSize();

    int estimatedCaptureDelay();

    BaseAudioDevice.AudioSettings getAudioSettings();
}
