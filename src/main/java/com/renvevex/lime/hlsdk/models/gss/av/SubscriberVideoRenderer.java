/*
 * Receives subscriber frames from the OpenTok SDK and sends each one either to a GL renderer on
 * its own GLSurfaceView or into the BufferManager ring registered under the stream id, as
 * useGlView selects through rebuildView. onFrame also counts frames. When a window of more than
 * ten whole seconds closes, it computes fps and calls publishStats. publishStats merges the
 * previous frame's size with cumulative and windowed loss and bitrate from the CallStatsCollector
 * into a StatsSummary posted to LiveData on the main thread. The stats callbacks feed that
 * collector, and participant state sets mirroring and surface visibility.
 */
package com.renvevex.lime.hlsdk.models.gss.av;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.SubscriberKit;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallQualityAnalyzer;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsCollector;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.StatsSummary;
import com.renvevex.lime.hlsdk.models.gss.av.callstats.StreamStatsSnapshot;
import com.renvevex.lime.hlsdk.models.renderer.BufferManager;

import timber.log.Timber;

/**
 * Renders subscriber video into a GL surface or a buffer ring and collects the stream's stats.
 */
public class SubscriberVideoRenderer extends BaseVideoRenderer implements SubscriberKit.VideoStatsListener, SubscriberKit.AudioStatsListener {
    /**
     * Last summary built by publishStats; null until the first fps window closes with both recent
     * diffs available.
     */
    public StatsSummary callStats;

    // FPS reporting
    public long lastFpsTimeMs = 0;
    public double fpsSample = 0;
    public int frameCount = 0;
    /**
     * Last computed frame rate, returned by getFps and copied into each summary; it keeps this
     * starting value until the first window closes.
     */
    public double fps = 11;
    /**
     * Written only through mainHandler, since LiveData.setValue must run on the main thread.
     */
    public MutableLiveData<StatsSummary> statsLiveData = new MutableLiveData<>();
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public String streamId;
    public CallStatsCollector statsSource;
    public Frame lastFrame;

    /**
     * After this amount of seconds, we will calculate and post subscriber video stats
     */
    public static final int STATS_INTERVAL_SECONDS = 10;

    public LiveData<StatsSummary> getStatsLiveData() {
        return statsLiveData;
    }

    public final void publishStats() {
        // onFrame calls publishStats before it updates lastFrame, so the size comes from the
        // previous frame; with none yet it reads 0 x 0.
        String resolution = String.format("%s x %s", lastFrame != null ? lastFrame.getWidth() : 0, lastFrame != null ? lastFrame.getHeight(): 0);
        StreamStatsSnapshot videoStats = statsSource.subscriberVideoStats.get(streamId);
        // Cumulative loss for this stream, e.g. 5 lost of 1000 sent gives "5 / 0.5%"; empty when
        // the collector holds no entry for streamId.
        String totalPacketLoss = videoStats != null ? String.format("%s / %s%%", videoStats.packetsLost, ((float) videoStats.packetsLost / videoStats.packetsSent) * 100f) : "";
        // Differences over the last STATS_INTERVAL_SECONDS; if either the video or the audio diff
        // is null, no summary is built and only a warning is logged.
        StreamStatsSnapshot recentVideoStats = statsSource.getSubscriberVideoDiff(STATS_INTERVAL_SECONDS, streamId);
        StreamStatsSnapshot recentAudioStats = statsSource.getSubscriberAudioDiff(STATS_INTERVAL_SECONDS, streamId);

        if (recentVideoStats != null && recentAudioStats != null) {
            // A NaN loss ratio is shown as 0%; otherwise a ratio of 0.02 shows as 2.0%.
            String recentPacketLoss = String.format("%s / %s%%", recentVideoStats.packetsLost, Float.isNaN(CallQualityAnalyzer.Companion.getPacketLossRatio(recentVideoStats)) ? 0F : CallQualityAnalyzer.Companion.getPacketLossRatio(recentVideoStats) * 100);

            long videoKbps = CallQualityAnalyzer.Companion.getKbps(recentVideoStats);
            long audioKbps = CallQualityAnalyzer.Companion.getKbps(recentAudioStats);
            Timber.d(">>>>andrsdk-204 videoKbps: %s, audioKbps: %s", videoKbps, audioKbps);
            // Video and audio kbps are summed, and the total goes into the summary field that the
            // log below prints as video kbps.
            long kbps = videoKbps + audioKbps;
            StatsSummary summary = new StatsSummary("Subscriber: " + getStreamId(), resolution, String.valueOf(fps), totalPacketLoss, recentPacketLoss, String.valueOf(kbps));
            Timber.d("andrsdk-163 stats\n" +
                    "id: %s\n" +
                    "resolution: %s\n" +
                    "fps: %s\n" +
                    "totalPacketLoss: %s\n" +
                    "recentPacketLoss: %s\n" +
                    "video kbps: %s", streamId, summary.resolution, summary.fps, summary.totalPacketLoss, summary.recentPacketLoss, summary.recentVideoKbps);
            callStats = summary;
            // publishStats is reached from onFrame, so the LiveData update is posted to the main
            // looper instead of set directly.
            mainHandler.post(() -> statsLiveData.setValue(summary));
        } else {
            Timber.w("null stats");
        }
    }

    public StateParticipant participant;

    /**
     * Applies the state at once when a GL renderer exists; otherwise rebuildView applies the
     * stored participant when it creates one. participant must be non-null here whenever
     * glRenderer exists.
     */
    public void setParticipant(StateParticipant participant) {
        this.participant = participant;
        if (glRenderer != null) {
            applyParticipantState(glRenderer, participant);
        }
    }

    public void setUseGlView(boolean useGlView) {
        this.useGlView = useGlView;
        rebuildView();
    }

    /**
     * A GL view that does not stay visible before its renderer is ready: whenever it turns VISIBLE
     * while glRenderer.isReady is false, it sets itself back to INVISIBLE.
     */
    public class SubscriberSurfaceView extends GLSurfaceView {
        public SubscriberSurfaceView(Context context) {
            super(context);
        }

        @Override
        public void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            if (visibility == View.VISIBLE) {
                if (glRenderer != null && !glRenderer.isReady) {
                    setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Precondition: participant is non-null. The local participant is mirrored on Y and not on X;
     * a remote one takes mirrorY as reported and the inverse of mirrorX, so isMirrorX false gives
     * setMirrorX(true). With the camera off the surface gets one more render request and is then
     * hidden.
     */
    public final void applyParticipantState(GlFrameRenderer glRenderer, StateParticipant participant) {
        if (participant.equals(HLGssVideoManager.INSTANCE.getLocalParticipant())) {
            glRenderer.setMirrorY(true);
            glRenderer.setMirrorX(false);
        } else {
            glRenderer.setMirrorY(participant.isMirrorY());
            glRenderer.setMirrorX(!participant.isMirrorX());
        }
        glRenderer.setCameraOn(participant.isCameraOn());
        if (surfaceView != null) {
            if (!participant.isCameraOn()) {
                surfaceView.requestRender();
                surfaceView.setVisibility(View.INVISIBLE);
            } else {
                surfaceView.setVisibility(View.VISIBLE);
            }
        }
    }

    public SubscriberSurfaceView surfaceView;
    public GlFrameRenderer glRenderer;
    public boolean useGlView;

    /**
     * setUseGlView runs rebuildView here, which in buffer mode registers the ring under streamId,
     * so streamId must be assigned first; statsSource is not read there.
     */
    public SubscriberVideoRenderer(String streamId, CallStatsCollector statsSource, boolean useGlView) {
        this.streamId = streamId;
        setUseGlView(useGlView);
        this.statsSource = statsSource;
    }

    public GlFrameRenderer getGlRenderer() {
        return glRenderer;
    }

    public StatsSummary getStats() {
        return callStats;
    }

    public double getFps() {
        return fps;
    }

    public String getStreamId() {
        return streamId;
    }

    public boolean isUseGlView() {
        return useGlView;
    }

    /**
     * Video styles are not used; ignored.
     * @param key video style key
     * @param value video style value
     */
    @Override
    public void setStyle(String key, String value) {
    }

    @Override
    public View getView() {
        return surfaceView != null ? surfaceView : null;
    }

    /**
     * Drops the reference to the current surface view.
     */
    public void clearSurface() {
        // glRenderer is kept, so onFrame still queues frames to it but no longer requests renders.
        surfaceView = null;
    }

    /**
     * Pauses the GL surface, if there is one.
     */
    @Override
    public void onPause() {
        if (surfaceView != null) {
            surfaceView.onPause();
        }
    }

    /**
     * Resumes the GL surface, if there is one.
     */
    @Override
    public void onResume() {
        if (surfaceView != null) {
            surfaceView.onResume();
        }
    }

    public final void rebuildView() {
        if (useGlView) {
            surfaceView = new SubscriberSurfaceView(HLGssVideoManager.INSTANCE.getContext());
            surfaceView.setId(View.generateViewId());
            surfaceView.setEGLContextClientVersion(2);
            glRenderer = new GlFrameRenderer();
            surfaceView.setRenderer(glRenderer);
            // Draws only on requestRender, which onFrame calls for each queued frame and
            // applyParticipantState calls before hiding.
            surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            if (participant != null) {
                applyParticipantState(glRenderer, participant);
            } else {
                // No participant yet: use the local participant
                setParticipant(HLGssVideoManager.INSTANCE.getLocalParticipant());
            }
        } else {
            BufferManager.INSTANCE.addRemoteBuffer(streamId);
        }
    }

    @Override
    public void onFrame(Frame frame) {
        if (lastFpsTimeMs == 0) {
            lastFpsTimeMs = SystemClock.elapsedRealtime();
        }
        frameCount++;

        // Whole seconds must exceed STATS_INTERVAL_SECONDS, so a window closes after at least 11
        // s; e.g. 121 frames over 11 s give fps 11.
        if ((SystemClock.elapsedRealtime() - lastFpsTimeMs) / 1000 > STATS_INTERVAL_SECONDS) {
            Timber.d("andrsdk-416 frame for stream: %s : %s x %s", getStreamId(), frame.getWidth(), frame.getHeight());
            // The rate uses the exact elapsed milliseconds, e.g. 121 frames over 11500 ms give
            // about 10.5 fps.
            fps = (double) frameCount * 1000 / (SystemClock.elapsedRealtime() - lastFpsTimeMs);
            // The frame that closed the window was counted in it; the next frame opens a new
            // window.
            lastFpsTimeMs = 0;
            frameCount = 0;
            publishStats();
        }

        lastFrame = frame;

        if (useGlView) {
            // Frames are drawn when the participant is unknown or has the camera on; queued frames
            // go to glRenderer, while the else branch destroys frames that nothing will draw.
            if ((participant == null || participant.isCameraOn()) && glRenderer != null) {
                glRenderer.queueFrame(frame);
                if (surfaceView != null) {
                    surfaceView.requestRender();
                }
            } else {
                frame.destroy();
            }
        } else {
            BufferManager.INSTANCE.writeI420ToRing(streamId, frame);
        }
    }

    @Override
    public void onVideoStats(SubscriberKit subscriber, SubscriberKit.SubscriberVideoStats stats) {
        // Null stats are ignored; otherwise they feed both the collector that publishStats diffs
        // and the manager's reporter.
        if (stats != null) {
            statsSource.onSubscriberVideoStats(streamId, stats);
            HLGssVideoManager.INSTANCE.getStatsReporter().onVideoStats(subscriber, stats);
        }
    }

    @Override
    public void onAudioStats(SubscriberKit subscriber, SubscriberKit.SubscriberAudioStats stats) {
        if (stats != null) {
            statsSource.onSubscriberAudioStats(streamId, stats);
            HLGssVideoManager.INSTANCE.getStatsReporter().onAudioStats(subscriber, stats);
        }
    }

    @Override
    public void onVideoPropertiesChanged(boolean b) {

    }

}
