/*
 * Registers and unregisters a phone state listener, and takes a listener for call started and call
 * ended events.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice;

public interface AudioDeviceLifecycle {

    void registerPhoneStateListener();

    void unregisterPhoneStateListener();

    void setLifecycleListener(LifecycleListener listener);


    interface LifecycleListener {
        void onCallStarted();
        void onCallEnded();
    }
}
