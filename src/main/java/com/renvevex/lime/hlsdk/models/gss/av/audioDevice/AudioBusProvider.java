package com.renvevex.lime.hlsdk.models.gss.av.audioDevice;

import com.opentok.android.BaseAudioDevice;

/**
 * Provides the SDK's {@link BaseAudioDevice.AudioBus}.
 */
public interface AudioBusProvider {

    /**
     * Handed to audio parts through setAudioBusProvider.
     */
    BaseAudioDevice.AudioBus getAudioBus2();
}
