/*
 * Turns periodic publisher video statistics into a call-quality recommendation. startAnalyzing
 * runs a background loop that asks the CallStatsCollector for a video diff, converts it to kbps
 * and packet loss, and hands both to reportNetworkQuality on the main dispatcher.
 * reportNetworkQuality picks an HD, SD or AUDIO_PLUS profile and sends it with a StatsSummary to
 * the listener. updateStats feeds raw snapshots in, and stopAnalyzing ends the loop and zeroes
 * both stored snapshots.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import com.helplightning.camera.CallProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.concurrent.thread

internal class CallQualityAnalyzer {
    /**
     * Written by start/stop on other threads and read by the loop thread; volatile so a stop is
     * seen at the loop's next check.
     */
    @Volatile
    var analyzing = false
    /**
     * The loop exits once this no longer points at its own thread, so only the most recently
     * started loop keeps running.
     */
    @Volatile
    private var loopThread: Thread? = null
    /**
     * A zero timeStamp marks the baseline as unset, and updateStats then seeds it from the next
     * snapshot.
     */
    private var baselineStats: StreamStatsSnapshot = StreamStatsSnapshot(0.0,0,
            0, 0)
    private var latestStats: StreamStatsSnapshot = StreamStatsSnapshot(
            0.0, 0, 0, 0)

    private val statsCollector: CallStatsCollector

    private val recommendationListener: CallStatsListener

    /**
     * The diff window requested is intervalMs / 1000 samples: 5 at first, 10 after the slowdown.
     */
    private var intervalMs = DEFAULT_INTERVAL_MS

    constructor(recommendationListener: CallStatsListener, statsCollector: CallStatsCollector) {
        this.recommendationListener = recommendationListener
        this.statsCollector = statsCollector
    }

    fun updateStats(openTokRawPublisherStats: StreamStatsSnapshot) {
        // Only update our baseline if there isn't one currently, so it doesn't reset every analysis.
        if (baselineStats.timeStamp == 0.0) {
            baselineStats = openTokRawPublisherStats
        }
        // Let's take a copy to make it extra clear we are grabbing the raw stats (not the diff stats).
        latestStats = openTokRawPublisherStats
    }

    fun startAnalyzing() {
        Timber.d("andrsdk-150>>> start analyzing")
        if (!analyzing) {
            analyzing = true
            intervalMs = DEFAULT_INTERVAL_MS
            val loop = thread(start = false, block = {
                runLoop()
            })
            loopThread = loop
            loop.start()
        }
    }

    fun stopAnalyzing() {
        Timber.d("andrsdk-150>>> stop analyzing")
        analyzing = false
        baselineStats = StreamStatsSnapshot(
                0.0, 0, 0, 0)
        latestStats = StreamStatsSnapshot(
                0.0, 0, 0, 0)
    }

    private fun runLoop() {
        var slowTicks = 0

        // This first wait gives the collector about five one-second samples before the first diff.
        Thread.sleep(DEFAULT_INTERVAL_MS)
        while (analyzing && loopThread === Thread.currentThread()) {
            statsCollector.getPublisherVideoDiff((intervalMs / 1000).toInt())?.let { statsDiff ->
                val kbps = getKbps(statsDiff)
                val packetLoss = getPacketLossRatio(statsDiff)
                // Reporting and the baseline update run on the main dispatcher, not on the loop
                // thread.
                CoroutineScope(Dispatchers.Main).launch {
                    reportNetworkQuality(kbps, packetLoss)

                    // Update the baseline to the most recent stats sample.
                    baselineStats = latestStats
                }
            }
            Thread.sleep(intervalMs)
            // After three sleeps at 5000 ms, slowTicks reaches 3, so every later sleep and diff
            // window uses 10000 ms.
            if (intervalMs == DEFAULT_INTERVAL_MS) {
                slowTicks += 1
                if (slowTicks > 2) {
                    intervalMs = SLOW_INTERVAL_MS
                }
            }
        }
    }

    private fun reportNetworkQuality(kbps: Long, percentPacketLoss: Float) {
        Timber.d("andrsdk-150>>> reportNetworkQuality current kbps: %s current percentPacketLoss: %s", kbps, percentPacketLoss)
        // packets lost / packet loss percentage overall
        val totalPacketsSentPacketLostLbl = String.format("%s / %s%%", latestStats.packetsLost, 100 * (1.0f * latestStats.packetsLost/latestStats.packetsSent))
        // packets lost / packet loss percentage since the baseline
        val periodicPacketsSentPacketLostLbl = String.format("%s / %s%%", latestStats.packetsLost - baselineStats.packetsLost, if(percentPacketLoss.isNaN()) 0 else 100 * percentPacketLoss)
        val currentDownBandwidthLbl: String = kbps.toString()
        // Title, resolution and fps stay empty. Example: 20 lost of 1000 sent overall gives the
        // total label "20 / 2.0%".
        val statsInfo = StatsSummary("", "", "", totalPacketsSentPacketLostLbl, periodicPacketsSentPacketLostLbl, currentDownBandwidthLbl)

        // The three SD clauses share the 0.05 loss cap, so SD holds whenever kbps > 75 and loss <=
        // 0.05 and HD does not apply. Example: 200 kbps at 0.03 is SD, 600 kbps at 0.02 is SD, and
        // 60 kbps is AUDIO_PLUS. A NaN or infinite loss fails every comparison and lands on
        // AUDIO_PLUS.
        val level: CallProfile = if (
                (kbps >= HD_MIN_KBPS) &&
                (percentPacketLoss <= HD_MAX_PACKET_LOSS)
        ) {
            CallProfile.HD
        } else if (
                ((kbps >= SD_MIN_KBPS) &&
                (percentPacketLoss <= SD_MAX_PACKET_LOSS)) ||
                ((kbps > AUDIO_PLUS_MIN_KBPS) &&
                        (percentPacketLoss <= SD_MAX_PACKET_LOSS)) ||
                ((kbps > LOW_MIN_KBPS) &&
                        (percentPacketLoss <= SD_MAX_PACKET_LOSS))
        ) {
            CallProfile.SD
        } else {
            CallProfile.AUDIO_PLUS
        }

        recommendationListener.onCallStats(level, statsInfo)
    }

    companion object {
        const val HD_MIN_KBPS = 500
        const val SD_MIN_KBPS = 300
        const val AUDIO_PLUS_MIN_KBPS = 150
        const val LOW_MIN_KBPS = 75

        /**
         * Loss limits are ratios, not percents: 0.01 means 1%.
         */
        const val HD_MAX_PACKET_LOSS = 0.01
        const val SD_MAX_PACKET_LOSS = 0.05
        const val LOW_MAX_PACKET_LOSS = 0.10

        private const val DEFAULT_INTERVAL_MS = 5000L
        private const val SLOW_INTERVAL_MS = DEFAULT_INTERVAL_MS * 2

        /**
        Packet Loss=packetsLostDifference/packetsSentDifference
         */
        fun getPacketLossRatio(statsDiff: StreamStatsSnapshot): Float {
            // Example: 3 lost of 300 sent gives 0.01. With zero sent, the float division yields
            // NaN or infinity instead of throwing.
            return statsDiff.packetsLost.toFloat() / statsDiff.packetsSent
        }

        /**
        bitrate(kbps)=(byteSentDifference * 8)/(period * 1024 )
        Where:
        period = TimeStampDifference / 1000
         */
        fun getKbps(statsDiff: StreamStatsSnapshot): Long {
            // Example: 640000 bytes over a timeStamp span of 5000 gives 640000 * 8 / 1024 = 5000,
            // and 5000 / 5 = 1000 kbps.
            return (statsDiff.bytesSent * 8 / 1024 / (statsDiff.timeStamp / 1000)).toLong() // new value for bandwidth
        }
    }
}
