/*
 * Polls every 300 ms until the drawable reports it is initialized, for at most 11 waits (about 3.3
 * s). It then posts the drawable's uid as the selected overlay or logs an error.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawable
import kotlinx.coroutines.delay
import timber.log.Timber

internal suspend fun awaitTelestrationInit(drawable: TelestrationDrawable, viewModel: InCallViewModel) {
    // delay till the QKO is about initialized.
    var iterations = 0
    while (!drawable.isInitialized && iterations <= 10) {
        iterations++
        delay(300)
    }
    if (drawable.isInitialized) {
        viewModel.selectedOverlayIdData.postValue(drawable.uid)
    } else {
        Timber.e("Failed to init QKO after adding it: $drawable")
    }
}
