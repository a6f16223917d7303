/*
 * Captures mono audio from an AudioCaptureSource and writes it to the audio bus reached through
 * the AudioBusProvider. initialize() opens the source with this device's settings. start() needs
 * an open source: it starts the source and spawns a thread that reads fixed chunks and writes each
 * to getAudioBus2(). stop() and release() clear the running flag, wait briefly for that thread,
 * then stop or release the source. The running flag is volatile because the capture thread polls
 * it while other threads clear it.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.content.Context
import com.opentok.android.BaseAudioDevice
import com.renvevex.lime.hlsdk.models.gss.av.AudioDevice2
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import timber.log.Timber

/**
 * Reads the capture source in 10 ms chunks on its own thread and writes them to the audio bus.
 */
class AudioCaptureDevice(
    private val context: Context,
    private val captureSource: AudioCaptureSource,
) : AudioDeviceControl {
    private val settings = BaseAudioDevice.AudioSettings(AudioDevice2.SAMPLE_RATE, 1)
    /**
     * Bytes per 10 ms chunk, with integer division. At 48000 Hz this is 48000 / 100 * 2 = 960
     * bytes, or 480 samples.
     */
    private val chunkBytes = settings.sampleRate / CHUNKS_PER_SECOND * BYTES_PER_SAMPLE
    private var busProvider: AudioBusProvider? = null
    private var captureThread: Thread? = null
    @Volatile
    private var running = false

    override fun setAudioBusProvider(provider: AudioBusProvider) {
        busProvider = provider
    }

    override fun initialize() {
        captureSource.open(context, settings)
    }

    override fun start() {
        if (!captureSource.isReady()) {
            throw IllegalStateException("startCapturer(): capturer not initialized")
        }
        // A second start while running returns without restarting the source. Readiness is checked
        // first, so an unopened source still throws.
        if (running) {
            return
        }
        captureSource.start()
        running = true
        captureThread = thread(name = "AudioCaptureThread") {
            // Both buffers are allocated once per thread and reused for every chunk.
            val chunk = ByteArray(chunkBytes)
            val buffer = ByteBuffer.allocateDirect(chunkBytes)
            while (running) {
                val read = captureSource.read(chunk, 0, chunkBytes)
                // A read of zero or less, such as -1 from an unopened source, waits one chunk
                // period instead of spinning.
                if (read <= 0) {
                    Timber.w("capture read returned %s", read)
                    Thread.sleep(CHUNK_MS)
                    continue
                }
                buffer.clear()
                buffer.put(chunk, 0, read)
                // The sample count is bytes / 2; a full 960-byte chunk gives 480. With no provider
                // or bus, the chunk is dropped.
                busProvider?.getAudioBus2()?.writeCaptureData(buffer, read / BYTES_PER_SAMPLE)
            }
        }
    }

    override fun stop() {
        if (!captureSource.isReady()) {
            throw IllegalStateException("stopCapturer(): capturer not initialized")
        }
        running = false
        // If the thread is still busy after 500 ms, stop continues anyway and stops the source.
        captureThread?.join(JOIN_TIMEOUT_MS)
        captureThread = null
        captureSource.stop()
    }

    override fun release() {
        running = false
        captureThread?.join(JOIN_TIMEOUT_MS)
        captureThread = null
        captureSource.release()
    }

    override fun isRunning(): Boolean = running

    override fun getBufferSize(): Int = chunkBytes

    override fun estimatedCaptureDelay(): Int = CHUNK_MS.toInt()

    override fun getAudioSettings(): BaseAudioDevice.AudioSettings = settings

    companion object {
        private const val CHUNKS_PER_SECOND = 100
        private const val CHUNK_MS = 1000L / CHUNKS_PER_SECOND
        private const val BYTES_PER_SAMPLE = 2
        private const val JOIN_TIMEOUT_MS = 500L
    }
}
