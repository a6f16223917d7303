/*
 * Normalises OpenTok publisher and subscriber audio and video statistics into one snapshot shape
 * of timestamp, byte count, lost packets and sent packets. The factory methods build snapshots
 * from raw SDK stats, difference turns two snapshots into the change between them, and ordering by
 * timestamp lets snapshots be sorted as a time series.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit

data class StreamStatsSnapshot(
    val timeStamp: Double,
    val bytesSent: Long,
    @JvmField val packetsLost: Long,
    @JvmField val packetsSent: Long
): Comparable<StreamStatsSnapshot> {
    companion object {
        /**
         * Subtracts field by field, older from newer, so the result is a delta rather than a
         * reading; e.g. newer (2000.0, 5000, 3, 400) minus older (1000.0, 3000, 1, 250) gives
         * (1000.0, 2000, 2, 150). Swapped arguments yield negative values, and nothing here checks
         * the order.
         */
        fun difference(newerStats: StreamStatsSnapshot, olderStats: StreamStatsSnapshot): StreamStatsSnapshot {
            return StreamStatsSnapshot(
                newerStats.timeStamp - olderStats.timeStamp,
                newerStats.bytesSent - olderStats.bytesSent,
                newerStats.packetsLost - olderStats.packetsLost,
                newerStats.packetsSent - olderStats.packetsSent
            )
        }

        fun fromPublisherAudioStats(publisherAudioStats: PublisherKit.PublisherAudioStats): StreamStatsSnapshot {
            return StreamStatsSnapshot(
                publisherAudioStats.timeStamp,
                publisherAudioStats.audioBytesSent,
                publisherAudioStats.audioPacketsLost,
                publisherAudioStats.audioPacketsSent
            )
        }

        fun fromPublisherVideoStats(publisherVideoStats: PublisherKit.PublisherVideoStats): StreamStatsSnapshot {
            return StreamStatsSnapshot(
                publisherVideoStats.timeStamp,
                publisherVideoStats.videoBytesSent,
                publisherVideoStats.videoPacketsLost,
                publisherVideoStats.videoPacketsSent
            )
        }

        /**
         * Subscriber stats report received counts, which are widened to Long and stored in the
         * bytesSent and packetsSent fields, so for subscriber snapshots those fields hold received
         * totals.
         */
        fun fromSubscriberAudioStats(subscriberAudioStats: SubscriberKit.SubscriberAudioStats): StreamStatsSnapshot {
            return StreamStatsSnapshot(
                subscriberAudioStats.timeStamp,
                subscriberAudioStats.audioBytesReceived.toLong(),
                subscriberAudioStats.audioPacketsLost.toLong(),
                subscriberAudioStats.audioPacketsReceived.toLong()
            )
        }

        fun fromSubscriberVideoStats(subscriberVideoStats: SubscriberKit.SubscriberVideoStats): StreamStatsSnapshot {
            return StreamStatsSnapshot(
                subscriberVideoStats.timeStamp,
                subscriberVideoStats.videoBytesReceived.toLong(),
                subscriberVideoStats.videoPacketsLost.toLong(),
                subscriberVideoStats.videoPacketsReceived.toLong()
            )
        }
    }

    /**
     * Orders by timeStamp alone, so two snapshots with equal timestamps compare as 0 even when
     * their counts differ and equals returns false.
     */
    override fun compareTo(other: StreamStatsSnapshot): Int {
        return if(this.timeStamp == other.timeStamp) {
            0
        } else if(this.timeStamp > other.timeStamp) {
            1
        } else {
            -1
        }
    }

    override fun toString(): String {
        return String.format("timeStamp:\t%s\n", timeStamp) +
                String.format("bytesSent:\t%s\n", bytesSent) +
                String.format("packetsLost:\t%s\n", packetsLost) +
                String.format("packetsSent:\t%s\n", packetsSent)
    }
}
