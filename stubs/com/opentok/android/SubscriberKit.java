// Stand-in for the video service SDK (com.opentok.android): a subscription to another participant's stream; its renderer gets that stream's frames.
package com.opentok.android;

import android.content.Context;

public class SubscriberKit {
    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        /**
         * This and onVideoDisableWarningLifted are never called here; the SDK sends them when
         * network quality drops.
         */
        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    /** Counts since the subscription started; timeStamp in milliseconds. */
    public static class SubscriberVideoStats {
        public int videoPacketsLost;
        public int videoPacketsReceived;
        public int videoBytesReceived;
        public double timeStamp;
    }

    public static class SubscriberAudioStats {
        public int audioPacketsLost;
        public int audioPacketsReceived;
        public int audioBytesReceived;
        public double timeStamp;
    }

    final Context context;
    private final Stream stream;
    private final BaseVideoRenderer renderer;
    Session session;
    private SubscriberListener subscriberListener;
    private VideoListener videoListener;
    private VideoStatsListener videoStatsListener;
    private AudioStatsListener audioStatsListener;
    private volatile boolean subscribeToVideo = true;
    private volatile boolean subscribeToAudio = true;
    private VideoUtils.Size preferredResolution;
    private boolean dataReceived;
    private final SubscriberVideoStats videoStats = new SubscriberVideoStats();
    private final SubscriberAudioStats audioStats = new SubscriberAudioStats();
    private long lastStatsMs;

    SubscriberKit(Context context, Stream stream, BaseVideoRenderer renderer) {
        this.context = context;
        this.stream = stream;
        this.renderer = renderer;
    }

    public Stream getStream() {
        return stream;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        subscriberListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        videoStatsListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        audioStatsListener = listener;
    }

    public boolean getSubscribeToVideo() {
        return subscribeToVideo;
    }

    public void setSubscribeToVideo(boolean subscribeToVideo) {
        boolean changed = this.subscribeToVideo != subscribeToVideo;
        this.subscribeToVideo = subscribeToVideo;
        if (changed && session != null) {
            onVideoSwitched(subscribeToVideo, "subscribeToVideo");
        }
    }

    public boolean getSubscribeToAudio() {
        return subscribeToAudio;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    public VideoUtils.Size getPreferredResolution() {
        return preferredResolution;
    }

    /**
     * Stored and returned only; frames still arrive at the publisher's size, whereas the SDK asks
     * the server for this resolution in routed sessions.
     */
    public void setPreferredResolution(VideoUtils.Size preferredResolution) {
        this.preferredResolution = preferredResolution;
    }

    public void destroy() {
        Session current = session;
        if (current != null) {
            current.unsubscribe(this);
        }
        subscriberListener = null;
        videoListener = null;
        videoStatsListener = null;
        audioStatsListener = null;
    }

    void onSubscribed(Session session) {
        this.session = session;
        synchronized (this) {
            videoStats.videoBytesReceived = videoStats.videoPacketsReceived = 0;
            audioStats.audioBytesReceived = audioStats.audioPacketsReceived = 0;
            lastStatsMs = 0;
        }
        AudioDeviceManager.renderUsed(true);
        Session.post(() -> {
            SubscriberListener listener = subscriberListener;
            if (listener != null) {
                listener.onConnected(this);
            }
        });
    }

    void onUnsubscribed() {
        session = null;
        dataReceived = false;
        AudioDeviceManager.renderUsed(false);
        Session.post(() -> {
            SubscriberListener listener = subscriberListener;
            if (listener != null) {
                listener.onDisconnected(this);
            }
        });
    }

    void onError(OpentokError error) {
        Session.post(() -> {
            SubscriberListener listener = subscriberListener;
            if (listener != null) {
                listener.onError(this, error);
            }
        });
    }

    void onVideoSwitched(boolean enabled, String reason) {
        Session.post(() -> {
            VideoListener listener = videoListener;
            if (listener != null) {
                if (enabled) {
                    listener.onVideoEnabled(this, reason);
                } else {
                    listener.onVideoDisabled(this, reason);
                }
            }
        });
    }

    /** Each renderer gets its own frame over the shared picture. */
    void receiveFrame(byte[] i420, int width, int height) {
        if (session == null || !subscribeToVideo) {
            return;
        }
        // Packets are 1200-byte chunks of the frame and loss stays zero here; the SDK counts
        // packets that actually arrive and measures loss.
        synchronized (this) {
            videoStats.videoBytesReceived += i420.length;
            videoStats.videoPacketsReceived += (i420.length + PublisherKit.PACKET_BYTES - 1) / PublisherKit.PACKET_BYTES;
        }
        // The frame wraps the publisher's own array, with nothing decoded as in the SDK.
        if (renderer != null) {
            renderer.onFrame(new BaseVideoRenderer.Frame(java.nio.ByteBuffer.wrap(i420), width, height));
        }
        if (!dataReceived) {
            dataReceived = true;
            Session.post(() -> {
                VideoListener listener = videoListener;
                if (listener != null) {
                    listener.onVideoDataReceived(this);
                }
            });
        }
        reportStats();
    }

    void receiveAudio(int bytes) {
        synchronized (this) {
            audioStats.audioBytesReceived += bytes;
            audioStats.audioPacketsReceived += (bytes + PublisherKit.PACKET_BYTES - 1) / PublisherKit.PACKET_BYTES;
        }
        reportStats();
    }

    private void reportStats() {
        long now = System.currentTimeMillis();
        SubscriberVideoStats video = null;
        SubscriberAudioStats audio = null;
        synchronized (this) {
            if (now - lastStatsMs >= PublisherKit.STATS_PERIOD_MS) {
                lastStatsMs = now;
                video = new SubscriberVideoStats();
                video.timeStamp = now;
                video.videoBytesReceived = videoStats.videoBytesReceived;
                video.videoPacketsReceived = videoStats.videoPacketsReceived;
                audio = new SubscriberAudioStats();
                audio.timeStamp = now;
                audio.audioBytesReceived = audioStats.audioBytesReceived;
                audio.audioPacketsReceived = audioStats.audioPacketsReceived;
            }
        }
        VideoStatsListener videoListener = videoStatsListener;
        if (video != null && videoListener != null) {
            videoListener.onVideoStats(this, video);
        }
        AudioStatsListener audioListener = audioStatsListener;
        if (audio != null && audioListener != null) {
            audioListener.onAudioStats(this, audio);
        }
    }
}
