/*
 * Audio device link that takes an audio bus provider, can be enabled, disabled, started and
 * stopped, and reports channel count, render delay and settings.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice;

import com.opentok.android.BaseAudioDevice;

public interface AudioDeviceLink {

    void setAudioBusProvider(AudioBusProvider provider);

    void enable();

    void disable();

    void start();

    void stop();

    boolean isRunning();

    int getChannelCount();

    int estimatedRenderDelay();

    BaseAudioDevice.AudioSettings getAudioSettings();
}
