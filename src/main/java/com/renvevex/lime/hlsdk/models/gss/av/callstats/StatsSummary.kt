package com.renvevex.lime.hlsdk.models.gss.av.callstats

/**
 * Holds the preformatted display strings for one stats report. recentVideoKbps is shown as the
 * bitrate line.
 */
internal class StatsSummary(val title: String,
                            val resolution: String,
                            val fps: String,
                            val totalPacketLoss: String,
                            val recentPacketLoss: String,
                            val recentVideoKbps: String){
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
