/*
 * Keeps a rolling, once-per-second history of publisher and subscriber stream statistics and
 * answers windowed difference queries over it. The publisher and subscriber callbacks store only
 * the latest snapshots. A thread started in init copies those snapshots into histories capped at
 * 30 samples each, under the instance lock that the get*Diff methods also take.
 * CallQualityAnalyzer gets each raw publisher video sample through updateStats and reads diffs
 * through getPublisherVideoDiff, while getTotalBandwidth combines video and audio diffs across
 * eligible participants. stop ends the sampling thread after its current sleep.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class CallStatsCollector : PublisherKit.VideoStatsListener, PublisherKit.AudioStatsListener {
    /**
     * Set from outside the class; startAnalysis, stopAnalysis and onVideoStats do nothing with it
     * while it is null.
     */
    internal var analyzer: CallQualityAnalyzer? = null
    /**
     * Each entry is one second's list of publisher snapshots, which is empty before any callback.
     * The diffs use only the first snapshot in a list.
     */
    private val publisherVideoHistory = mutableListOf<List<StreamStatsSnapshot>>()
    private val publisherAudioHistory = mutableListOf<List<StreamStatsSnapshot>>()

    /**
     * Keyed by subscriber stream id, with one snapshot appended per second for each stream.
     */
    private val subscriberVideoHistory = mutableMapOf<String, MutableList<StreamStatsSnapshot>>()
    private val subscriberAudioHistory = mutableMapOf<String, MutableList<StreamStatsSnapshot>>()

    /**
     * Written on the SDK callback thread and read by collectLoop; volatile so each pass sees the
     * newest list.
     */
    @Volatile
    private var latestPublisherVideoStats = emptyList<StreamStatsSnapshot>()
    @Volatile
    private var latestPublisherAudioStats = emptyList<StreamStatsSnapshot>()

    /**
     * A ConcurrentHashMap lets collectLoop iterate over it while subscriber callbacks write to it.
     */
    @JvmField
    var subscriberVideoStats: MutableMap<String, StreamStatsSnapshot> = ConcurrentHashMap()
    internal var subscriberAudioStats: MutableMap<String, StreamStatsSnapshot> = ConcurrentHashMap()

    @Volatile
    private var running = true
    init {
        thread(start = true, block = {
            collectLoop()
        })
    }

    /**
     * Appends outside collectLoop, and the next collectLoop pass trims the list back to 30.
     */
    internal fun addPublisherVideoHistory(openTokRawPublisherStats: List<StreamStatsSnapshot>) {
        publisherVideoHistory.add(openTokRawPublisherStats)
    }

    @Synchronized
    internal fun getPublisherVideoDiff(timeInterval: Int): StreamStatsSnapshot? {
        Timber.d("andrsdk-150 timeInterval: %s list size: %s", timeInterval, publisherVideoHistory.size)
        if (publisherVideoHistory.last().isEmpty()) {
            return null
        } else {
            return if (publisherVideoHistory.size - timeInterval >= 1) {
                return if (publisherVideoHistory[publisherVideoHistory.size - timeInterval - 1].isNotEmpty()) {
                    StreamStatsSnapshot.difference(publisherVideoHistory.last().first(), publisherVideoHistory[publisherVideoHistory.size - timeInterval - 1].first())
                } else {
                    null
                }
            } else {
                if (publisherVideoHistory.first().isNotEmpty()) {
                    StreamStatsSnapshot.difference(publisherVideoHistory.last().first(), publisherVideoHistory.first().first())
                }
                null
            }
        }
    }

    @Synchronized
    internal fun getPublisherAudioDiff(timeInterval: Int): StreamStatsSnapshot? {
        Timber.d("andrsdk-150 timeInterval: %s list size: %s", timeInterval, publisherAudioHistory.size)
        if (publisherAudioHistory.last().isEmpty()) {
            return null
        } else {
            return if (publisherAudioHistory.size - timeInterval >= 1) {
                return if (publisherAudioHistory[publisherAudioHistory.size - timeInterval - 1].isNotEmpty()) {
                    StreamStatsSnapshot.difference(publisherAudioHistory.last().first(), publisherAudioHistory[publisherAudioHistory.size - timeInterval - 1].first())
                } else {
                    null
                }
            } else {
                if (publisherAudioHistory.first().isNotEmpty()) {
                    StreamStatsSnapshot.difference(publisherAudioHistory.last().first(), publisherAudioHistory.first().first())
                }
                null
            }
        }
    }

    @Synchronized
    fun getSubscriberVideoDiff(timeInterval: Int, streamId: String): StreamStatsSnapshot? {
        val streamHistory = subscriberVideoHistory[streamId]
        return if (streamHistory.isNullOrEmpty()) return null
        else {
            if (streamHistory.size - timeInterval >= 1) {
                StreamStatsSnapshot.difference(streamHistory.last(), streamHistory[streamHistory.size - timeInterval - 1])
            } else {
                StreamStatsSnapshot.difference(streamHistory.last(), streamHistory.first())
            }
        }
    }

    @Synchronized
    fun getSubscriberAudioDiff(timeInterval: Int, streamId: String): StreamStatsSnapshot? {
        val streamHistory = subscriberAudioHistory[streamId]
        return if (streamHistory.isNullOrEmpty()) return null
        else {
            if (streamHistory.size - timeInterval >= 1) {
                StreamStatsSnapshot.difference(streamHistory.last(), streamHistory[streamHistory.size - timeInterval - 1])
            } else {
                StreamStatsSnapshot.difference(streamHistory.last(), streamHistory.first())
            }
        }
    }

    /**
     * Null stats are ignored, so collectLoop keeps sampling the previous snapshot.
     */
    fun onSubscriberAudioStats(streamId: String, stats: SubscriberKit.SubscriberAudioStats?) {
        if (stats != null) {
            subscriberAudioStats[streamId] = StreamStatsSnapshot.fromSubscriberAudioStats(stats)
        }
    }

    fun onSubscriberVideoStats(streamId: String, stats: SubscriberKit.SubscriberVideoStats?) {
        if (stats != null) {
            subscriberVideoStats[streamId] = StreamStatsSnapshot.fromSubscriberVideoStats(stats)
        }
    }

    /**
     * Clears only the latest snapshots, so collectLoop stops appending samples for this stream.
     */
    internal fun removeSubscriber(streamId: String) {
        subscriberVideoStats.remove(streamId)
        subscriberAudioStats.remove(streamId)
    }

    /**
     * Excludes participants whose camera is off and the one whose id matches observerId.
     */
    private fun isEligibleParticipant(participant: StateParticipant): Boolean {
        return HLGssVideoManager.isStateParticipantCameraOn(participant) && (participant.participantId != HLGssVideoManager.observerId)
    }

    /**
    Obtain the total bandwidth as a number, OR -1. This method still returns a value soon after
    the call starts and fewer than 30 samples exist. The correctness of
    the returned value is dubious if less samples exist because it is based on less data.
     */
    internal fun getTotalBandwidth(): Long {
        // Each eligible participant contributes video kbps plus audio kbps over a 5-sample window,
        // but only when both diffs exist. Example: local 800 + 40 and one remote 300 + 30 give
        // [330, 840], so 330 is returned; -1 means no participant gave both diffs.
        val bandwidthNumbers = mutableListOf<Long>()

        if (isEligibleParticipant(HLGssVideoManager.localParticipant)) {
            val bandWidthMaybe = getPublisherVideoDiff(5)?.let {
                CallQualityAnalyzer.getKbps(it)
            }
            val audioBandwidth = getPublisherAudioDiff(5)?.let { CallQualityAnalyzer.getKbps(it) }
            if (bandWidthMaybe != null && audioBandwidth != null) {
                bandwidthNumbers.add(bandWidthMaybe + audioBandwidth)
            }
        }

        HLGssVideoManager.remoteParticipants.forEach { stateParticipant ->
            if (isEligibleParticipant(stateParticipant)) {
                val bandWidthMaybe = getSubscriberVideoDiff(5, stateParticipant.openTokStreamId)?.let {
                    CallQualityAnalyzer.getKbps(it)
                }
                val audioBandwidth = getSubscriberAudioDiff(5, stateParticipant.openTokStreamId)?.let { CallQualityAnalyzer.getKbps(it) }
                if (bandWidthMaybe != null && audioBandwidth != null) {
                    bandwidthNumbers.add(bandWidthMaybe + audioBandwidth)
                }
            }
        }

        var returnValue: Long
        if (bandwidthNumbers.isNotEmpty()) {
            // returning the lowest bandwidth yet
            bandwidthNumbers.sort()
            Timber.d("total bandwidth numbers %s", bandwidthNumbers)
            returnValue = bandwidthNumbers.first()
        } else {
            returnValue = -1
        }

        return returnValue
    }

    /**
     * The sampling thread sees this after at most one more pass and one-second sleep.
     */
    internal fun stop() {
        running = false
    }

    internal fun startAnalysis() {
        analyzer?.startAnalyzing()
    }

    override fun onVideoStats(openTokPublisher: PublisherKit?, openTokRawPublisherStats: Array<out PublisherKit.PublisherVideoStats>?) {
        openTokRawPublisherStats?.let {
            latestPublisherVideoStats = openTokRawPublisherStats.map { stat ->
                StreamStatsSnapshot.fromPublisherVideoStats(stat)
            }
        }

        // Only the first publisher stat goes to the analyzer, while the whole mapped list goes to
        // the history.
        if (openTokRawPublisherStats != null && openTokRawPublisherStats[0] != null) {
            openTokRawPublisherStats[0]?.let {
                StreamStatsSnapshot.fromPublisherVideoStats(it)
            }?.let {
                analyzer?.updateStats(
                        it
                )
            }
        }
    }

    /**
     * Runs on the thread started in init. Each pass appends the current latest values, whether or
     * not a callback arrived since the previous pass.
     */
    private fun collectLoop() {
        while (running) {
            synchronized(this) {
            // Keep at most the last 30 samples of each history.
            publisherVideoHistory.add(latestPublisherVideoStats)
            while (publisherVideoHistory.size > 30) {
                publisherVideoHistory.removeAt(0)
            }

            publisherAudioHistory.add(latestPublisherAudioStats)
            while (publisherAudioHistory.size > 30) {
                publisherAudioHistory.removeAt(0)
            }

            for (entry in subscriberVideoStats.entries) {
                val subscriberStreamId = entry.key
                val snapshot = entry.value
                if (subscriberVideoHistory.containsKey(subscriberStreamId)) {
                    subscriberVideoHistory[subscriberStreamId]?.add(snapshot)
                    while (subscriberVideoHistory[subscriberStreamId]?.size?:0 > 30) {
                        subscriberVideoHistory[subscriberStreamId]?.removeAt(0)
                    }
                } else {
                    // A new stream id starts its history with a single sample.
                    subscriberVideoHistory[subscriberStreamId] = mutableListOf(snapshot)
                }
            }

            for (entry in subscriberAudioStats.entries) {
                val subscriberStreamId = entry.key
                val snapshot = entry.value
                if (subscriberAudioHistory.containsKey(subscriberStreamId)) {
                    subscriberAudioHistory[subscriberStreamId]?.add(snapshot)
                    while (subscriberAudioHistory[subscriberStreamId]?.size?:0 > 30) {
                        subscriberAudioHistory[subscriberStreamId]?.removeAt(0)
                    }
                } else {
                    subscriberAudioHistory[subscriberStreamId] = mutableListOf(snapshot)
                }
            }
            }
            // One sample per second.
            Thread.sleep(1000L)
        }
    }

    internal fun stopAnalysis() {
        analyzer?.stopAnalyzing()
    }

    /**
     * Unlike onVideoStats, this stores audio samples but does not send them to the analyzer.
     */
    override fun onAudioStats(openTokPublisher: PublisherKit?, openTokRawPublisherStats: Array<out PublisherKit.PublisherAudioStats>?) {
        openTokRawPublisherStats?.let {
            latestPublisherAudioStats = openTokRawPublisherStats.map { stat ->
                StreamStatsSnapshot.fromPublisherAudioStats(stat)
            }
        }
    }

}
