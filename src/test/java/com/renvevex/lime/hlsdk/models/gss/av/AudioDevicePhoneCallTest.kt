/*
 * Checks that a phone call pauses the audio device's renderer and that, once the call ends, only
 * the renderer, which was running before the call, starts again. The capturer was initialised but
 * never started, so it stays stopped. The device is built from real session, route, renderer and
 * capturer objects over Robolectric's application, and the telephony shadow changes the call
 * state. Call-state changes reach the device through the main looper, so the test runs that looper
 * by hand after each change and only then checks the renderer and capturer.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.telephony.TelephonyManager
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioCaptureDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioFocusHelper
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioPlaybackDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioRecordWrapper
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioRouteDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioSessionDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.RenderAudioDevice
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioDevicePhoneCallTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun phoneCallPausesOnlyWhatWasRunning() {
        // Android requires both permissions: phone state to listen for call-state changes, and
        // record audio for the capturer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO)
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val renderer = RenderAudioDevice(audioManager, AudioFocusHelper())
        val capturer = AudioCaptureDevice(app, AudioRecordWrapper())
        val device = AudioDevice2(AudioSessionDevice(app, AudioPlaybackDevice(app)), AudioRouteDevice(app), renderer, capturer)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))

        assertTrue(device.initRenderer())
        assertTrue(device.startRenderer())
        assertTrue(device.initCapturer())

        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(renderer.isRunning())

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // idleFor also moves the clock on by five seconds, so a resume posted with a delay up to
        // that runs too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(renderer.isRunning())
        assertFalse(capturer.isRunning())

        device.destroyRenderer()
        device.destroyCapturer()
        assertFalse(renderer.isRunning())
    }
}
