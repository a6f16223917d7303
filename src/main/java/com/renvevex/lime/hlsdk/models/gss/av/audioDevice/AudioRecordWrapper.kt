/*
 * Wraps AudioRecord as an AudioCaptureSource. open() builds a voice-communication recorder at the
 * given sample rate; start, stop, read and release act on it. isReady() is true from a successful
 * open until release.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.opentok.android.BaseAudioDevice

/**
 * Microphone input through AudioRecord, 16-bit mono.
 */
class AudioRecordWrapper : AudioCaptureSource {
    private var audioRecord: AudioRecord? = null

    override fun open(context: Context, audioSettings: BaseAudioDevice.AudioSettings) {
        val minBufSize = AudioRecord.getMinBufferSize(
            audioSettings.sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // The requested buffer is twice the platform's reported minimum for this rate and format.
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            audioSettings.sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBufSize * 2
        )
        // A recorder that failed to initialize is released before the throw. audioRecord keeps its
        // previous value.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("Audio capturer not initialized " + audioSettings.sampleRate)
        }
        audioRecord = record
    }

    override fun start() {
        // Throws unless open() has succeeded.
        audioRecord?.startRecording() ?: throw IllegalStateException("start() called on unopened AudioRecord")
    }

    override fun stop() {
        // Stops only while recording, so calling stop twice or before start does nothing.
        if (audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord?.stop()
        }
    }

    override fun release() {
        audioRecord?.release()
        audioRecord = null
    }

    override fun read(buf: ByteArray, offset: Int, len: Int): Int {
        // Returns -1 when not open, which AudioCaptureDevice treats as a failed read.
        return audioRecord?.read(buf, offset, len) ?: -1
    }

    override fun isReady(): Boolean {
        return audioRecord != null
    }
}
