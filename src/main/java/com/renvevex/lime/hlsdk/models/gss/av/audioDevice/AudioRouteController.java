/*
 * Routes audio output: it is started, stopped, activated and deactivated, exposes the possible
 * outputs as a StateFlow, sets an output type or SDK output mode, takes a mode-change listener
 * returning a Boolean, and reports Bluetooth state.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice;

import com.opentok.android.BaseAudioDevice;

import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.flow.StateFlow;

public interface AudioRouteController {

    void start();

    void stop();

    StateFlow<List<PossibleAudioOutputType>> getAudioDeviceFlow();

    void setAudioOutput(AudioOutputType output);

    void activate();

    void setOutputMode(BaseAudioDevice.OutputMode outputMode);

    void setOutputModeChangeListener(Function1<? super BaseAudioDevice.OutputMode, Boolean> listener);

    void deactivate();

    BaseAudioDevice.BluetoothState getBluetoothState();
}
