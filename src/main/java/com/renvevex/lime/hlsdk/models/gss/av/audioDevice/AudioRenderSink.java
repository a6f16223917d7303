/*
 * Audio output sink that is set up from SDK renderer settings, then played, written with byte
 * arrays, stopped and released, and reports readiness and playback position.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice;

import com.opentok.android.BaseAudioDevice;

public interface AudioRenderSink {

    void initRenderer(BaseAudioDevice.AudioSettings rendererSettings);

    void play();

    void stop();

    void release();

    int write(byte[] buf, int offset, int len);

    boolean isReady();

    int playbackPosition();
}
