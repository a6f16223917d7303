/*
 * Routes audio output through AudioSwitch and publishes the available outputs as a StateFlow of
 * PossibleAudioOutputType. start gives AudioSwitch a callback. On each device change that callback
 * rebuilds the list and reports SpeakerPhone or Handset to the output-mode listener.
 * setAudioOutput and setOutputMode pick a concrete device. Bluetooth requests arm a
 * BluetoothScoTimeout, and Bluetooth SCO state comes from the AudioPlaybackDevice, which activate
 * starts and deactivate stops. start, stop, activate and deactivate post their work to the main
 * looper, so they return before that work runs.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.opentok.android.BaseAudioDevice.BluetoothState
import com.opentok.android.BaseAudioDevice.OutputMode
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioDevice.BluetoothHeadset
import com.twilio.audioswitch.AudioDevice.Earpiece
import com.twilio.audioswitch.AudioDevice.Speakerphone
import com.twilio.audioswitch.AudioDevice.WiredHeadset
import com.twilio.audioswitch.AudioSwitch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class AudioSessionDevice(private val context: Context, private val bluetoothStateProvider: AudioPlaybackDevice) : AudioRouteController {
    /**
     * Starts empty and is filled only when AudioSwitch reports devices through
     * invalidateOutputTypes.
     */
    private val mutableDevices = MutableStateFlow<List<PossibleAudioOutputType>>(listOf())
    private val devices = mutableDevices.asStateFlow()

    override fun getBluetoothState(): BluetoothState {
        return bluetoothStateProvider.currentState()
    }

    override fun getAudioDeviceFlow(): StateFlow<List<PossibleAudioOutputType>> {
        return this.devices
    }

    /**
     * Fires 6 s after a Bluetooth request unless a later setAudioOutput or deactivate cancels it.
     * The error event is posted only if the device selected at that moment is not a Bluetooth
     * headset.
     */
    private val timeoutHandler =
        BluetoothScoTimeout {
            val device = audioSwitch.selectedAudioDevice
            Timber.d("timer is over, and bluetooth state is ${bluetoothStateProvider.currentState()}")
            if (device == null || device !is BluetoothHeadset) {
                Timber.d("current selected device is $device but bluetooth expected, show error message")
                EventBus.getDefault().post(AudioDeviceSwitchError())
            } else {
                Timber.d("current selected device is bluetooth, so skip showing error")
            }
        }

    override fun deactivate() {
        Timber.d("deactivate")
        Handler(Looper.getMainLooper()).post {
            bluetoothStateProvider.stop()
            audioSwitch.deactivate()
            timeoutHandler.cancel()
        }
    }

    override fun activate() {
        Timber.d("activate")
        Handler(Looper.getMainLooper()).post {
            bluetoothStateProvider.start()
            audioSwitch.activate()
        }
    }

    /**
     * Receives SpeakerPhone or Handset on each device update; its Boolean result is ignored.
     */
    private var outputModeListener: ((OutputMode) -> Boolean)? = null;

    /**
     * Preference order is wired headset, then Bluetooth headset, then speakerphone; the earpiece
     * is not listed.
     */
    private val audioSwitch: AudioSwitch =
        AudioSwitch(
            context,
            false,
            preferredDeviceList =
                listOf(
                    WiredHeadset::class.java,
                    BluetoothHeadset::class.java,
                    Speakerphone::class.java,
                )
        )

    private fun invalidateOutputTypes(audioDevices: List<AudioDevice>, selectedDevice: AudioDevice?) {
        Timber.d("invalidateOutputTypes, with selected: $selectedDevice")
        // A null selection falls through to SPEAKER_PHONE.
        val selectedType:AudioOutputType = if (selectedDevice is Earpiece) {
            AudioOutputType.EAR_PIECE
        } else if (selectedDevice is BluetoothHeadset) {
            AudioOutputType.BLUETOOTH
        } else if (selectedDevice is WiredHeadset) {
            AudioOutputType.HEAD_PHONES
        } else {
            AudioOutputType.SPEAKER_PHONE
        }

        // Every type except speakerphone is reported as Handset, including earpiece, Bluetooth and
        // headphones.
        if (selectedType == AudioOutputType.SPEAKER_PHONE) {
            this.outputModeListener?.invoke(OutputMode.SpeakerPhone)
        } else {
            this.outputModeListener?.invoke(OutputMode.Handset)
        }

        // The earpiece is dropped and the other devices keep their input order. For example,
        // devices [Earpiece, Speakerphone, BluetoothHeadset "H"] with the headset selected give
        // [SPEAKER_PHONE false, BLUETOOTH true "H"], and the listener gets Handset.
        val result = audioDevices.filter { it !is AudioDevice.Earpiece }.map { device ->
            when (device) {
                is BluetoothHeadset -> PossibleAudioOutputType(
                    AudioOutputType.BLUETOOTH,
                    selectedType == AudioOutputType.BLUETOOTH,
                    device.name
                )

                is WiredHeadset -> PossibleAudioOutputType(
                    AudioOutputType.HEAD_PHONES,
                    selectedType == AudioOutputType.HEAD_PHONES
                )

                is Speakerphone -> PossibleAudioOutputType(
                    AudioOutputType.SPEAKER_PHONE,
                    selectedType == AudioOutputType.SPEAKER_PHONE
                )

                is AudioDevice.Earpiece -> PossibleAudioOutputType(
                    AudioOutputType.EAR_PIECE,
                    selectedType == AudioOutputType.EAR_PIECE
                )
            }
        }
        mutableDevices.value = result
    }

    override fun setOutputModeChangeListener(listener: (OutputMode) -> Boolean) {
        this.outputModeListener = listener
    }

    override fun setAudioOutput(outputType: AudioOutputType) {
        Timber.d("setAudioOutput: $outputType")
        // Cancelling first means each new request replaces any pending Bluetooth timeout.
        timeoutHandler.cancel()
        val audioDevices = audioSwitch.availableAudioDevices

        val device =
                when (outputType) {
                    AudioOutputType.SPEAKER_PHONE -> audioDevices.firstOrNull { it is Speakerphone }
                    AudioOutputType.HEAD_PHONES -> audioDevices.firstOrNull { it is WiredHeadset }
                    AudioOutputType.EAR_PIECE -> audioDevices.firstOrNull { it is Earpiece }
                    AudioOutputType.BLUETOOTH -> audioDevices.firstOrNull { it is BluetoothHeadset }
                }

        Timber.d("selected type: $device")
        // The timeout is armed even when no Bluetooth device was found. In that case nothing is
        // selected, and after 6 s the error is posted unless a headset was selected in the
        // meantime.
        if (outputType == AudioOutputType.BLUETOOTH) {
            timeoutHandler.schedule()
        }
        if (device != null) {
            audioSwitch.selectDevice(device)
        }
    }

    override fun setOutputMode(mode: OutputMode) {
        Timber.d("setOutputMode: $mode")
        val type =
            when (mode) {
                // Handset maps to wired headphones, not the earpiece; any other mode returns
                // without changing the route.
                OutputMode.Handset -> AudioOutputType.HEAD_PHONES
                OutputMode.SpeakerPhone -> AudioOutputType.SPEAKER_PHONE
                else -> return
            }
        setAudioOutput(type)
    }

    override fun start() {
        Timber.d("start")
        Handler(Looper.getMainLooper()).post {
            audioSwitch.start { audioDevices: List<AudioDevice>, selected: AudioDevice? ->
                invalidateOutputTypes(audioDevices, selected)
            }

            val audioDevices = audioSwitch.availableAudioDevices
            for (device in audioDevices) {
                Timber.d("initial available: $device")
            }
            // Selects speakerphone whenever one is available, ahead of the wired and Bluetooth
            // preference order given to AudioSwitch.
            val device = audioDevices.firstOrNull { it is Speakerphone }
            if (device != null) {
                audioSwitch.selectDevice(device)
                Timber.d("select initially speakerphone")
            }
        }
    }

    override fun stop() {
        Timber.d("stop")
        Handler(Looper.getMainLooper()).post {
            audioSwitch.stop()
        }
    }
}
