package com.renvevex.lime.hlsdk.models.gss.av.audioDevice;

/**
 * Start and stop, with a listener told of each change.
 */
public interface AudioDeviceLifecycle {

    void start();

    void stop();

    void setListener(LifecycleListener listener);


    interface LifecycleListener {
        void onStarted();
        void onStopped();
    }
}
