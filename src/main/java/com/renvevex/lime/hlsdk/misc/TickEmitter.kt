/*
 * Publishes a Unit tick at once and then after each intervalMs pause, looping in the given scope
 * until it is cancelled.
 */
package com.renvevex.lime.hlsdk.misc

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class TickEmitter(externalScope: CoroutineScope, private val intervalMs: Long = TimeUnit.SECONDS.toMillis(5) ) {
    /**
     * No replay or buffer: ticks with no collector are dropped, and emit waits on slow collectors.
     */
    private val mutableTicks = MutableSharedFlow<Unit>()
    val ticks: SharedFlow<Unit> = mutableTicks.asSharedFlow()

    init {
        externalScope.launch {
            while(true) {
                mutableTicks.emit(Unit)
                delay(intervalMs)
            }
        }
    }

    companion object {
        const val DEFAULT_INTERVAL = 5L
    }
}
