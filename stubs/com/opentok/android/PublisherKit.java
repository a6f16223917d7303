// Stand-in for the video service SDK (com.opentok.android): the local participant's outgoing stream; its frames reach the subscribers of that stream.
package com.opentok.android;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PublisherKit {
    public enum PublisherKitVideoType { PublisherKitVideoTypeCamera, PublisherKitVideoTypeScreen }

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface VideoStatsListener {
        void onVideoStats(PublisherKit publisher, PublisherVideoStats[] stats);
    }

    public interface AudioStatsListener {
        void onAudioStats(PublisherKit publisher, PublisherAudioStats[] stats);
    }

    /** Counts since the stream was created; timeStamp in milliseconds. */
    public static class PublisherVideoStats {
        public double timeStamp;
        public long videoBytesSent;
        public long videoPacketsLost;
        public long videoPacketsSent;
    }

    public static class PublisherAudioStats {
        public double timeStamp;
        public long audioBytesSent;
        public long audioPacketsLost;
        public long audioPacketsSent;
    }

    static final int PACKET_BYTES = 1200;
    static final long STATS_PERIOD_MS = 1000;

    final Context context;
    final String name;
    final BaseVideoCapturer capturer;
    final BaseVideoRenderer renderer;
    final List<SubscriberKit> subscribers = new CopyOnWriteArrayList<>();
    Session session;
    private volatile Stream stream;
    private PublisherListener publisherListener;
    private VideoStatsListener videoStatsListener;
    private AudioStatsListener audioStatsListener;
    private volatile boolean publishAudio = true;
    private volatile boolean publishVideo = true;
    private PublisherKitVideoType videoType = PublisherKitVideoType.PublisherKitVideoTypeCamera;
    private final PublisherVideoStats videoStats = new PublisherVideoStats();
    private final PublisherAudioStats audioStats = new PublisherAudioStats();
    private long lastStatsMs;

    PublisherKit(Context context, String name, BaseVideoCapturer capturer, BaseVideoRenderer renderer) {
        this.context = context;
        this.name = name;
        this.capturer = capturer;
        this.renderer = renderer;
        if (capturer != null) {
            capturer.publisher = this;
            capturer.init();
        }
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        videoStatsListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        audioStatsListener = listener;
    }

    public Stream getStream() {
        return stream;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishAudio(boolean publishAudio) {
        if (this.publishAudio != publishAudio && stream != null) {
            AudioDeviceManager.captureUsed(publishAudio);
        }
        this.publishAudio = publishAudio;
    }

    /** Subscribers hear of the change through their video listeners. */
    public void setPublishVideo(boolean publishVideo) {
        boolean changed = this.publishVideo != publishVideo;
        this.publishVideo = publishVideo;
        if (changed) {
            for (SubscriberKit subscriber : subscribers) {
                subscriber.onVideoSwitched(publishVideo, "publishVideo");
            }
        }
    }

    public void setPublisherVideoType(PublisherKitVideoType type) {
        videoType = type;
    }

    /**
     * The stream exists at once and no server is involved here; the SDK reports onStreamCreated
     * only after the session's server accepts the stream.
     */
    void onPublished(Stream stream) {
        this.stream = stream;
        synchronized (this) {
            videoStats.timeStamp = audioStats.timeStamp = System.currentTimeMillis();
            videoStats.videoBytesSent = videoStats.videoPacketsSent = 0;
            audioStats.audioBytesSent = audioStats.audioPacketsSent = 0;
            lastStatsMs = 0;
        }
        if (publishAudio) {
            AudioDeviceManager.captureUsed(true);
        }
        if (capturer != null && !capturer.isCaptureStarted()) {
            capturer.startCapture();
        }
        Session.post(() -> {
            PublisherListener listener = publisherListener;
            if (listener != null) {
                listener.onStreamCreated(this, stream);
            }
        });
    }

    void onUnpublished() {
        Stream dropped = stream;
        stream = null;
        session = null;
        subscribers.clear();
        if (publishAudio) {
            AudioDeviceManager.captureUsed(false);
        }
        if (capturer != null) {
            capturer.stopCapture();
        }
        Session.post(() -> {
            PublisherListener listener = publisherListener;
            if (listener != null) {
                listener.onStreamDestroyed(this, dropped);
            }
        });
    }

    void onError(OpentokError error) {
        Session.post(() -> {
            PublisherListener listener = publisherListener;
            if (listener != null) {
                listener.onError(this, error);
            }
        });
    }

    /** The capturer's frame, upright I420: shown locally, and sent while video is published. */
    void sendFrame(byte[] i420, int width, int height) {
        if (renderer != null) {
            renderer.onFrame(new BaseVideoRenderer.Frame(java.nio.ByteBuffer.wrap(i420), width, height));
        }
        if (stream == null || !publishVideo) {
            return;
        }
        // Stats here count frame bytes and 1200-byte chunks, not real packets: a 640x480 frame of
        // 460800 bytes adds 384 packets, and videoPacketsLost stays zero, unlike the SDK, which
        // measures what the network carries.
        synchronized (this) {
            videoStats.videoBytesSent += i420.length;
            videoStats.videoPacketsSent += (i420.length + PACKET_BYTES - 1) / PACKET_BYTES;
        }
        // Subscribers get this same array in process, with no encoding or network in between as
        // the SDK has.
        for (SubscriberKit subscriber : subscribers) {
            subscriber.receiveFrame(i420, width, height);
        }
        reportStats();
    }

    void sendAudio(int bytes) {
        synchronized (this) {
            audioStats.audioBytesSent += bytes;
            audioStats.audioPacketsSent += (bytes + PACKET_BYTES - 1) / PACKET_BYTES;
        }
        reportStats();
    }

    private void reportStats() {
        long now = System.currentTimeMillis();
        PublisherVideoStats video;
        PublisherAudioStats audio;
        synchronized (this) {
            if (now - lastStatsMs < STATS_PERIOD_MS) {
                return;
            }
            lastStatsMs = now;
            video = new PublisherVideoStats();
            video.timeStamp = now;
            video.videoBytesSent = videoStats.videoBytesSent;
            video.videoPacketsSent = videoStats.videoPacketsSent;
            audio = new PublisherAudioStats();
            audio.timeStamp = now;
            audio.audioBytesSent = audioStats.audioBytesSent;
            audio.audioPacketsSent = audioStats.audioPacketsSent;
        }
        VideoStatsListener videoListener = videoStatsListener;
        if (videoListener != null) {
            videoListener.onVideoStats(this, new PublisherVideoStats[]{video});
        }
        AudioStatsListener audioListener = audioStatsListener;
        if (audioListener != null) {
            audioListener.onAudioStats(this, new PublisherAudioStats[]{audio});
        }
    }
}
