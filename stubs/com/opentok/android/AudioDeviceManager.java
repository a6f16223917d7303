// Stand-in for the video service SDK (com.opentok.android): the process's audio device, started while sessions publish or subscribe.
package com.opentok.android;

public class AudioDeviceManager {
    private static BaseAudioDevice audioDevice;
    private static int capturers;
    private static int renderers;

    public static synchronized BaseAudioDevice getAudioDevice() {
        return audioDevice;
    }

    public static synchronized void setAudioDevice(BaseAudioDevice device) {
        audioDevice = device;
        capturers = 0;
        renderers = 0;
    }

    /** A publisher sending audio opens the capture side; the first one starts it. */
    static synchronized void captureUsed(boolean used) {
        if (audioDevice == null) {
            return;
        }
        if (used && capturers++ == 0) {
            audioDevice.initCapturer();
            audioDevice.startCapturer();
        } else if (!used && capturers > 0 && --capturers == 0) {
            audioDevice.stopCapturer();
            audioDevice.destroyCapturer();
        }
    }

    /** A subscriber opens the render side; the last one to leave stops it. */
    static synchronized void renderUsed(boolean used) {
        if (audioDevice == null) {
            return;
        }
        if (used && renderers++ == 0) {
            audioDevice.initRenderer();
            audioDevice.startRenderer();
        } else if (!used && renderers > 0 && --renderers == 0) {
            audioDevice.stopRenderer();
            audioDevice.destroyRenderer();
        }
    }
}
