package com.renvevex.lime.hlsdk.models.gss.av.callstats

/**
 * One stream's figures for the debug panel: its resolution and its recent packet loss, one line
 * each.
 */
data class CallStats(
    val resolution: String?,
    val recentPacketLossLines: List<String>,
)
