/*
 * Audio capture source that is opened with a context and SDK settings, then started, read into
 * byte arrays, stopped and released.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice;

import android.content.Context;

import com.opentok.android.BaseAudioDevice;

public interface AudioCaptureSource {

    void start();

    void stop();

    void release();

    int read(byte[] buf, int offset, int len);

    boolean isReady();

    void open(Context context, BaseAudioDevice.AudioSettings audioSettings);
}
