// Stand-in for the video service SDK (com.opentok.android): base of a custom audio device; the media engine drives its lifecycle.
package com.opentok.android;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public abstract class BaseAudioDevice {
    public enum OutputMode { SpeakerPhone, Handset }

    public enum BluetoothState { Connected, Disconnected }

    public static class AudioSettings {
        private final int sampleRate;
        /**
         * The channel count is stored but never read, and this stub has no getter for it, unlike
         * the SDK's settings, which also report the number of channels.
         */
        private final int numChannels;

        public AudioSettings(int sampleRate, int numChannels) {
            this.sampleRate = sampleRate;
            this.numChannels = numChannels;
        }

        public int getSampleRate() {
            return sampleRate;
        }
    }

    /**
     * Carries 16-bit mono audio between the device and the engine. Captured audio that some
     * subscriber in this process hears comes back out of the render side.
     */
    public static class AudioBus {
        private static final int MAX_QUEUED = 100;
        private final ArrayDeque<byte[]> heard = new ArrayDeque<>();
        private int headOffset;

        public void writeCaptureData(ByteBuffer data, int numberOfSamples) {
            ByteBuffer source = data.duplicate();
            source.clear();
            byte[] pcm = new byte[Math.min(numberOfSamples * 2, source.remaining())];
            source.get(pcm);
            if (Session.routeAudio(pcm)) {
                synchronized (this) {
                    heard.addLast(pcm);
                    while (heard.size() > MAX_QUEUED) {
                        heard.removeFirst();
                        headOffset = 0;
                    }
                }
            }
        }

        /** Fills numberOfSamples samples, silence where nothing was heard; returns the samples heard. */
        public synchronized int readRenderData(ByteBuffer data, int numberOfSamples) {
            int wanted = numberOfSamples * 2;
            int filled = 0;
            data.clear();
            while (filled < wanted && !heard.isEmpty()) {
                byte[] head = heard.peekFirst();
                int n = Math.min(wanted - filled, head.length - headOffset);
                data.put(head, headOffset, n);
                filled += n;
                headOffset += n;
                if (headOffset == head.length) {
                    heard.removeFirst();
                    headOffset = 0;
                }
            }
            for (int i = filled; i < wanted; i++) {
                data.put((byte) 0);
            }
            data.flip();
            return filled / 2;
        }
    }

    protected final AudioBus audioBus = new AudioBus();
    private OutputMode outputMode = OutputMode.SpeakerPhone;

    public abstract boolean initCapturer();

    public abstract boolean startCapturer();

    public abstract boolean stopCapturer();

    public abstract boolean destroyCapturer();

    public abstract boolean initRenderer();

    public abstract boolean startRenderer();

    public abstract boolean stopRenderer();

    public abstract boolean destroyRenderer();

    public abstract int getEstimatedCaptureDelay();

    public abstract int getEstimatedRenderDelay();

    public abstract AudioSettings getCaptureSettings();

    public abstract AudioSettings getRenderSettings();

    public abstract void onPause();

    public abstract void onResume();

    public boolean setOutputMode(OutputMode mode) {
        outputMode = mode;
        return true;
    }

    public BluetoothState getBluetoothState() {
        return BluetoothState.Disconnected;
    }

    public AudioBus getAudioBus() {
        return audioBus;
    }
}
