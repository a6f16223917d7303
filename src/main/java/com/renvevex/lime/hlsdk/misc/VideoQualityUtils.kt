package com.renvevex.lime.hlsdk.misc

import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallQualityAnalyzer
import com.renvevex.lime.hlsdk.views.NetworkIndicatorView

object VideoQualityUtils {

    /**
     * The number of network bars for a measured bandwidth in kbps, on the call quality analyzer's
     * thresholds. A negative bandwidth means nothing was measured and shows all bars.
     */
    @JvmStatic
    fun toQuality(kbps: Long): Int = when {
        kbps < 0 -> NetworkIndicatorView.MAX_BARS
        kbps >= CallQualityAnalyzer.HD_MIN_KBPS -> 4
        kbps >= CallQualityAnalyzer.SD_MIN_KBPS -> 3
        kbps >= CallQualityAnalyzer.AUDIO_PLUS_MIN_KBPS -> 2
        kbps >= CallQualityAnalyzer.LOW_MIN_KBPS -> 1
        else -> 0
    }
}
