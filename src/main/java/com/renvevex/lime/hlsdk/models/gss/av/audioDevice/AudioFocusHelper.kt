/*
 * Plays mono 16-bit PCM through an AudioTrack on the voice-call stream. initRenderer must run
 * first to create the track. After that, write, play, playbackPosition and stop act on it. release
 * drops the track, so isReady turns false until initRenderer runs again.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.opentok.android.BaseAudioDevice

class AudioFocusHelper: AudioRenderSink {

    companion object {
        private const val MIN_TRACK_BUFFER_SIZE = 3000 * 2
    }

    private var audioTrack: AudioTrack? = null

    override fun initRenderer(rendererSettings: BaseAudioDevice.AudioSettings) {
        var minBufSize = AudioTrack.getMinBufferSize(
            rendererSettings.getSampleRate(),
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );
        // A minimum below 6000 bytes is doubled, so 3840 becomes 7680, while 8000 is kept as it
        // is.
        if (minBufSize < MIN_TRACK_BUFFER_SIZE) {
            minBufSize *= 2;
        }

        audioTrack = AudioTrack(
            AudioManager.STREAM_VOICE_CALL,
            rendererSettings.getSampleRate(),
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
            minBufSize,
            AudioTrack.MODE_STREAM
        );

        // The platform reports a track it could not set up through its state rather than an
        // exception, so the state is turned into one here.
        if (audioTrack!!.getState() != AudioTrack.STATE_INITIALIZED) {
            throw IllegalStateException(
                "Audio renderer not initialized " + rendererSettings.getSampleRate()
            )
        }
    }

    override fun write(tempBufPlay: ByteArray, offset: Int, size: Int): Int {
        // Returns -1 when no track exists; otherwise it returns AudioTrack's own count of bytes
        // written or its negative error code.
        return audioTrack?.write(tempBufPlay, offset, size) ?: -1
    }

    override fun isReady(): Boolean {
        return audioTrack != null
    }

    override fun playbackPosition(): Int {
        return audioTrack?.playbackHeadPosition  ?: 0
    }

    override fun play() {
        if(isReady()) {
            audioTrack?.play()
        }
    }

    override fun release() {
        audioTrack?.release()
        audioTrack = null
    }

    override fun stop() {
        if(!isReady()) {
            throw IllegalStateException("stopRenderer(): stop() called on uninitialized AudioTrack");
        }
        // Only a playing track is stopped, but queued data is flushed in either case.
        if (audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack?.stop();
        }
        audioTrack?.flush()
    }
}
