/*
 * Turns OpenTok subscriber audio and video statistics into network reports. The stats callbacks
 * overwrite the cumulative counters in two StreamStats objects. A timer task then derives loss
 * rate and bitrate from the change since the previous tick and adds one bitrate and one loss
 * sample to two lists. Once batchSize samples have collected, the lists go to the galdr client as
 * a network event. The counters and lists are shared between callback and timer threads and are
 * guarded by this object's monitor. Call startReporting before stopReporting, which flushes what
 * is left.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.opentok.android.SubscriberKit;
import com.renvevex.lime.hlsdk.client.HLClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class StatsReporter implements SubscriberKit.VideoStatsListener, SubscriberKit.AudioStatsListener {
    public final static int MIN_BATCH_SIZE = 10;
    public List<Map<String, Object>> lossSamples = new ArrayList<>();
    public List<Map<String, Object>> bitrateSamples = new ArrayList<>();
    public Timer statsTimer;
    public StreamStats audioStats = new StreamStats();
    public StreamStats videoStats = new StreamStats();
    /**
     * Being static, this value is shared by every reporter instance.
     */
    public static int batchSize = 12; // number of samples taken before a report is sent to galdr

    @Override
    public synchronized void onVideoStats(SubscriberKit subscriber, SubscriberKit.SubscriberVideoStats stats) {
        videoStats.updateFromVideo(stats);
        // The call id is refreshed on every callback, and null becomes "", so reports always carry
        // a non-null string.
        videoStats.callId = HLGssVideoManager.INSTANCE.getCallId();
        if (videoStats.callId == null) videoStats.callId = "";
    }

    @Override
    public synchronized void onAudioStats(SubscriberKit subscriber, SubscriberKit.SubscriberAudioStats stats) {
        audioStats.updateFromAudio(stats);
        audioStats.callId = HLGssVideoManager.INSTANCE.getCallId();
        if (audioStats.callId == null) audioStats.callId = "";
    }

    public static class StreamStats {
        public int packetsLost; // all time rcv packets lost
        public int packetsReceived; // all time rcv packets received
        public int bytesReceived; // all time bytes
        public double timestampSeconds; // current stream timestamp in seconds
        public int prevPacketsLost;
        public int prevPacketsReceived;
        public double prevTimestampSeconds;
        public int prevBytesReceived;
        public int bitrate;
        public double lossRate;
        public String callId = "";

        public StreamStats() {

        }

        public void updateFromVideo(SubscriberKit.SubscriberVideoStats stats) {
            packetsLost = stats.videoPacketsLost;
            packetsReceived = stats.videoPacketsReceived;
            bytesReceived = stats.videoBytesReceived;
            // The SDK timestamp is in milliseconds and is stored here in seconds.
            timestampSeconds = stats.timeStamp / 1000.0;
        }

        public void updateFromAudio(SubscriberKit.SubscriberAudioStats stats) {
            packetsLost = stats.audioPacketsLost;
            packetsReceived = stats.audioPacketsReceived;
            bytesReceived = stats.audioBytesReceived;
            timestampSeconds = stats.timeStamp / 1000.0;
        }
        // update stats
        public void computeSample () {
            // The first sample, when prevPacketsReceived is still 0, only records the baseline and
            // keeps the previous lossRate, which starts at 0.0. Example: lost goes from 5 to 8 and
            // received from 1000 to 1097, so the deltas are 3 and 97 out of 100, giving 0.03.
            if (prevPacketsReceived != 0) {
                // deltas
                long packetsLostDelta = packetsLost - prevPacketsLost;
                long packetsReceivedDelta = packetsReceived - prevPacketsReceived;
                long packetsTotalDelta = packetsReceivedDelta + packetsLostDelta;
                lossRate = packetsTotalDelta > 0 ? ((double) packetsLostDelta) / (double) packetsTotalDelta : 0.0;
            }
            prevPacketsLost = packetsLost;
            prevPacketsReceived = packetsReceived;


            // Example: bytes go from 10000 to 22500 over 10 s, so 12500 × 8 / 10 gives 10000 bits
            // per second. On the first call the previous values are 0, so the delta covers
            // everything since timestamp 0.
            double bytesReceivedDelta = bytesReceived - prevBytesReceived;
            double bitsReceivedDelta = bytesReceivedDelta * 8;
            double timeDelta = timestampSeconds - prevTimestampSeconds;
            this.bitrate = (int) (bitsReceivedDelta / timeDelta);
            prevTimestampSeconds = timestampSeconds;
            prevBytesReceived = bytesReceived;

        }
    }

    // Compile Sample and package for a batch. Send to Galdr once batch size has reached
    public void startReporting() {
        statsTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                boolean batchFull;
                synchronized (StatsReporter.this) {
                    // compute current stats
                    audioStats.computeSample();
                    videoStats.computeSample();
                    // Multiplying by 1000 and dividing by 1000.0 leaves the video timestamp in
                    // seconds, so 12.5 becomes "12.500000". Locale.ROOT keeps the decimal point a
                    // period, and both maps share this video timestamp.
                    String timeStamp = String.format(Locale.ROOT,"%.6f", videoStats.timestampSeconds * 1000/1000.0);

                    Map<String, Object> bitrateMap = new HashMap<>();
                    bitrateMap.put("audio", audioStats.bitrate);
                    bitrateMap.put("timestamp", timeStamp);
                    bitrateMap.put("video", videoStats.bitrate);
                    bitrateMap.put("result", "N/A");
                    bitrateSamples.add(bitrateMap);

                    Map<String, Object> lossMap = new HashMap<>();
                    lossMap.put("audio", audioStats.lossRate);
                    lossMap.put("timestamp", timeStamp);
                    lossMap.put("video", videoStats.lossRate);
                    lossMap.put("result", "N/A");
                    lossSamples.add(lossMap);
                    // Only the bitrate list is checked. Both lists grow by one per tick, so they
                    // stay the same length.
                    batchFull = bitrateSamples.size() >= batchSize;
                }
                if (batchFull) {
                    // Called after the monitor is released. sendReport takes the lock again on its
                    // own.
                    sendReport();
                }
            }
        };
        // The first tick comes after 5000 ms and later ticks every 10000 ms. With a batch size of
        // 12, the first report goes out at about 5 + 11 × 10 = 115 s.
        statsTimer.schedule(task, TimeConstants.LONG_DELAY_MS, TimeConstants.LONG_DELAY_MS * 2);
    }

    // package batches and send to galdr
    public final void sendReport() {
        // capture samples;
        List<Map<String, Object>> capturedLossSamples;
        List<Map<String, Object>> capturedBitrateSamples;
        String capturedCallId;
        synchronized (this) {
            // The lists are copied and cleared under the lock, so sampling can keep filling them.
            // The network call below runs outside the lock and does not hold up the stats
            // callbacks.
            capturedLossSamples = new ArrayList<>(lossSamples);
            capturedBitrateSamples = new ArrayList<>(bitrateSamples);
            lossSamples.clear();
            bitrateSamples.clear();
            // The report uses the video stream's call id for both audio and video samples.
            capturedCallId = videoStats.callId;
        }
        // send out report
        HLClient.INSTANCE.getHlGaldrClient().sendNetworkEvent(capturedLossSamples, capturedBitrateSamples, capturedCallId);
    }



    public void stopReporting() {
        // The flush runs even if no samples have been collected. The null check lets this be
        // called before startReporting.
        sendReport(); // send what you have collected before cancelling;
        if (statsTimer != null) {
            statsTimer.cancel();
        }
    }
}
