/*
 * Drives the audio session device through Robolectric's audio and broadcast shadows and checks
 * which outputs it lists and selects as devices come and go. It also checks that a Bluetooth
 * switch that never connects is reported on EventBus. Each state change is read only after the
 * main looper runs, since broadcasts and posted work are handled there. The test instance
 * subscribes itself, so AudioDeviceSwitchError events end up in switchErrors.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import com.opentok.android.BaseAudioDevice.OutputMode
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioDeviceSwitchError
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioOutputType
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioPlaybackDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioSessionDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.PossibleAudioOutputType
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioRoutingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by handleBluetoothSwitchError, and only while this instance is registered with the
     * default EventBus.
     */
    private val switchErrors = mutableListOf<AudioDeviceSwitchError>()

    @Subscribe
    fun handleBluetoothSwitchError(error: AudioDeviceSwitchError) {
        switchErrors.add(error)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Keeps the output types whose selected flag is set, in list order. The tests compare the
     * result with a one-item list, which also checks that no second output is marked selected.
     */
    private fun selected(outputs: List<PossibleAudioOutputType>) = outputs.filter { it.selected }.map { it.outputType }

    private fun headset(plugged: Boolean) {
        // Sends a headset-plug broadcast with state 1 for plugged and 0 for unplugged, then runs
        // the looper so receivers see it before the test reads the route.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", if (plugged) 1 else 0).putExtra("name", "wired"))
        idle()
    }

    @Test
    fun routeFollowsTheDevicesThatComeAndGo() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true)
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The built-in speaker is the only output device at the start, so it is the route chosen
        // before any headset appears.
        shadowOf(audioManager).setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        val modes = mutableListOf<OutputMode>()
        val route = AudioSessionDevice(app, AudioPlaybackDevice(app))
        // Records each OutputMode passed to the listener, so modes.last() is the most recent one.
        route.setOutputModeChangeListener { modes.add(it); true }

        route.start()
        idle()
        assertEquals(listOf(AudioOutputType.SPEAKER_PHONE), selected(route.audioDeviceFlow.value))
        assertEquals(OutputMode.SpeakerPhone, modes.last())

        headset(true)
        assertEquals(setOf(AudioOutputType.SPEAKER_PHONE, AudioOutputType.HEAD_PHONES), route.audioDeviceFlow.value.map { it.outputType }.toSet())
        assertEquals(listOf(AudioOutputType.HEAD_PHONES), selected(route.audioDeviceFlow.value))
        assertEquals(OutputMode.Handset, modes.last())

        route.setAudioOutput(AudioOutputType.SPEAKER_PHONE)
        idle()
        assertEquals(listOf(AudioOutputType.SPEAKER_PHONE), selected(route.audioDeviceFlow.value))

        // Unplugging while the speaker is chosen by hand drops the headphones from the list and
        // reports SpeakerPhone again.
        headset(false)
        assertEquals(listOf(AudioOutputType.SPEAKER_PHONE), route.audioDeviceFlow.value.map { it.outputType })
        assertEquals(OutputMode.SpeakerPhone, modes.last())
    }

    @Test
    fun bluetoothThatNeverConnectsReportsAnError() {
        val route = AudioSessionDevice(app, AudioPlaybackDevice(app))
        route.start()
        idle()
        EventBus.getDefault().register(this)
        try {
            route.setAudioOutput(AudioOutputType.BLUETOOTH)
            // Five seconds of looper time is not yet enough for the error, and one more second is,
            // so the timeout lies between five and six seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertEquals(0, switchErrors.size)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(1, switchErrors.size)
        } finally {
            // Unregistering in finally stops the process-wide default bus from delivering to this
            // instance after the test.
            EventBus.getDefault().unregister(this)
        }
    }
}
