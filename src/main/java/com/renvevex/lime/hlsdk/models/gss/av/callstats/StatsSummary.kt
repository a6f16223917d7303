/*
 * Holds preformatted call statistics strings and renders them as labelled, tab-separated lines for
 * display.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

class StatsSummary(val title: String,
                   @JvmField val resolution: String,
                   @JvmField val fps: String,
                   @JvmField val totalPacketLoss: String,
                   @JvmField val recentPacketLoss: String,
                   @JvmField val recentVideoKbps: String){
    /**
     * The output order differs from the constructor order: bitrate comes before the two
     * packet-loss lines.
     */
    fun toDisplayLines(): List<String> {
        return arrayListOf(
                "Stream:\t${title}",
                "Resolution:\t${resolution}",
                "FPS:\t${fps}",
                "Bitrate (kbps):\t${recentVideoKbps}",
                "Packet loss (total):\t${totalPacketLoss}",
                "Packet loss (recent):\t${recentPacketLoss}"
        )
    }
}
