/*
 * Treats each emitted Unit as a tick. On each tick it converts the stream service's session time
 * into countdownSecondsData through VideoQualityUtils.toQuality, and skips the tick while no
 * service exists. The value is set directly rather than posted, so collection must run on the main
 * thread.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.lime.hlsdk.misc.VideoQualityUtils
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import kotlinx.coroutines.flow.FlowCollector

internal class VideoStreamQualityCollector(
    private val viewModel: InCallViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val videoStreamService = HLGssVideoManager.getVideoStreamService()
        if (videoStreamService != null) {
            viewModel.countdownSecondsData.value =
                VideoQualityUtils.toQuality(videoStreamService.getSessionTimeMillis())
        }
    }
}
