/*
 * Pulls mono render audio from the bus and writes it to an AudioRenderSink on its own thread in 10
 * ms chunks. enable() initializes the sink. start() needs a ready sink: it plays the sink and
 * starts the loop. stop() ends the loop and stops the sink; disable() ends it and releases the
 * sink. samplesWritten counts samples accepted since start, and with the sink's playback position
 * it gives the render delay.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.media.AudioManager
import android.os.SystemClock
import com.opentok.android.BaseAudioDevice
import com.renvevex.lime.hlsdk.models.gss.av.AudioDevice2
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * Plays the audio bus's render data through the sink in 10 ms chunks at the device's output rate.
 */
class RenderAudioDevice(
    audioManager: AudioManager,
    private val renderSink: AudioRenderSink,
) : AudioDeviceLink {
    /**
     * Uses the device's reported output rate. If the property is missing or not a number,
     * SAMPLE_RATE is used instead: "48000" gives 48000, while null or "abc" falls back.
     */
    private val settings = BaseAudioDevice.AudioSettings(
        audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: AudioDevice2.SAMPLE_RATE,
        1
    )
    /**
     * For example, 48000 / 100 gives 480 samples (960 bytes), and 44100 gives 441.
     */
    private val chunkSamples = settings.sampleRate / CHUNKS_PER_SECOND
    private var busProvider: AudioBusProvider? = null
    private var renderThread: Thread? = null
    @Volatile
    private var running = false
    @Volatile
    private var samplesWritten = 0L

    override fun setAudioBusProvider(provider: AudioBusProvider) {
        busProvider = provider
    }

    override fun enable() {
        renderSink.initRenderer(settings)
    }

    override fun disable() {
        running = false
        renderThread?.join(JOIN_TIMEOUT_MS)
        renderThread = null
        renderSink.release()
    }

    override fun start() {
        if (!renderSink.isReady()) {
            throw IllegalStateException("startRenderer(): renderer not initialized")
        }
        if (running) {
            return
        }
        renderSink.play()
        // The counter is reset before the loop starts, so the delay counts only this run's writes.
        samplesWritten = 0
        running = true
        renderThread = thread(name = "AudioRenderThread") {
            val buffer = ByteBuffer.allocateDirect(chunkSamples * BYTES_PER_SAMPLE)
            val chunk = ByteArray(chunkSamples * BYTES_PER_SAMPLE)
            var next = SystemClock.uptimeMillis()
            while (running) {
                busProvider?.getAudioBus2()?.readRenderData(buffer, chunkSamples)
                // The sink takes byte arrays, so the bus data is rewound and copied out of the
                // direct buffer.
                buffer.rewind()
                buffer.get(chunk, 0, chunk.size)
                val written = renderSink.write(chunk, 0, chunk.size)
                if (written > 0) {
                    // write returns bytes, which are converted to samples. Zero or negative
                    // results are not counted.
                    samplesWritten += written / BYTES_PER_SAMPLE
                }
                // A sink that does not block is paced to real time.
                next += CHUNK_MS
                // The deadline advances 10 ms per loop from the start time, not from the end of
                // each write. For example, starting at 1000 with now at 1003 sleeps 7 ms. A write
                // that overran gives a wait of zero or less, and the loop catches up without
                // sleeping.
                val wait = next - SystemClock.uptimeMillis()
                if (wait > 0) {
                    Thread.sleep(wait)
                }
            }
        }
    }

    override fun stop() {
        running = false
        // Waits at most 500 ms, then stops the sink regardless.
        renderThread?.join(JOIN_TIMEOUT_MS)
        renderThread = null
        renderSink.stop()
    }

    override fun isRunning(): Boolean = running

    override fun getChannelCount(): Int = 1

    /** Audio written but not yet played, in milliseconds. */
    override fun estimatedRenderDelay(): Int {
        // For example, 4800 written with the position at 3840 leaves 960 pending, which is 20 ms
        // at 48000 Hz. A position at or past the count gives 0.
        val pending = samplesWritten - renderSink.playbackPosition()
        return if (pending > 0) (pending * 1000 / settings.sampleRate).toInt() else 0
    }

    override fun getAudioSettings(): BaseAudioDevice.AudioSettings = settings

    companion object {
        private const val CHUNKS_PER_SECOND = 100
        private const val CHUNK_MS = 1000L / CHUNKS_PER_SECOND
        private const val BYTES_PER_SAMPLE = 2
        private const val JOIN_TIMEOUT_MS = 500L
    }
}
