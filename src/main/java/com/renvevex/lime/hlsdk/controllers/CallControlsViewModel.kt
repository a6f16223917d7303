/*
 * Holds the in-call controls state that the UI observes: which sub-screen is shown, the list of
 * audio outputs, the call quality status, and whether controls and minimize are enabled. Call
 * quality is copied from HLGssVideoManager.callQuality by an observer that init registers with
 * observeForever and onCleared removes, so those two steps must stay paired. Audio outputs come
 * from collecting AudioOutputController.getAvailableOutputs() in viewModelScope, with each emitted
 * list mapped to items. selectAudioDevice reads the latest list by index and passes the chosen
 * type back to AudioOutputController.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.lime.hlsdk.controllers.audio_controls.AudioOutputController
import com.renvevex.lime.hlsdk.controllers.audio_controls.AudioOutputTypeItem
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.PossibleAudioOutputType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

internal class  CallControlsViewModel: ViewModel() {
    internal val mutableScreen = MutableLiveData(InCallScreen.HOME_SCREEN)
    private val mutableCallQuality = MutableLiveData(HLCallQuality.Status.UNKNOWN)
    private val mutableAudioDevices = MutableLiveData<List<AudioOutputTypeItem>>(emptyList())
    /**
     * Controls start disabled when call center mode is on; this value is read once at construction
     * and nothing here writes it again.
     */
    private val mutableControlsEnabled = MutableLiveData(!HLGssVideoManager.gssSessionState.callCenterModeEnabled)

    internal val screen: LiveData<InCallScreen> = mutableScreen
    internal val audioDevices: LiveData<List<AudioOutputTypeItem>> = mutableAudioDevices
    internal val controlsEnabled: LiveData<Boolean> = mutableControlsEnabled
    val callQuality get() = mutableCallQuality as LiveData<HLCallQuality.Status>
    /**
     * Keeps only the status of each HLCallQuality update.
     */
    private val callQualityObserver = Observer<HLCallQuality> { mutableCallQuality.value = it.status }
    /**
     * Evaluated once at construction; a null delegate or an anonymous local participant gives
     * false.
     */
    internal val minimizeEnabled =
        HLGssVideoManager.hlCallDelegate?.isMinimizeCallEnabled() == true && !HLGssVideoManager.localParticipant.isAnonymous

    init {

        // observeForever has no lifecycle owner, so the observer stays attached until onCleared
        // removes it.
        HLGssVideoManager.callQuality.observeForever(callQualityObserver)

        viewModelScope.launch {
            val audioDeviceCollector: FlowCollector<List<PossibleAudioOutputType>> =
                FlowCollector<List<PossibleAudioOutputType>> {
                    // postValue may be called from any thread; several posts before the main
                    // thread runs collapse so that only the latest list is delivered.
                    mutableAudioDevices.postValue(it.map { possibleAudioOutputType: PossibleAudioOutputType ->
                        AudioOutputController.toOutputItem(
                            possibleAudioOutputType
                        )
                    })
                }
            // collect suspends until the flow completes or viewModelScope is cancelled when the
            // view model is cleared.
            AudioOutputController.getAvailableOutputs().collect(audioDeviceCollector)
        }
    }

    /**
     * Reads the manager on every access rather than exposing LiveData, so callers get no change
     * notifications.
     */
    val cameraOn get() = HLGssVideoManager.isCameraOn

    fun getScreen() = screen
    fun getAudioDevices() = audioDevices
    fun getControlsEnabled() = controlsEnabled
    fun getMinimizeEnabled(): Boolean {
        return minimizeEnabled
    }

    /**
     * A null list or an out-of-range position is ignored: position 3 with two items does nothing,
     * and no analytics event is posted.
     */
    fun selectAudioDevice(position: Int) {
        audioDevices.value?.let {
            if (position in it.indices) {
                val audioDevice = it[position]
                EventBus.getDefault().post(AnalyticsEvent("Options - Audio Setting changed"))
                AudioOutputController.selectOutput(audioDevice.audioType)
            }
        }
    }

    fun isDebugMode(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns false when the key has never been stored.
        return prefs.getBoolean("debug_mode", false)
    }

    fun showCallQualityOptions() {
        mutableScreen.value = InCallScreen.CALL_QUALITY_OPTIONS
    }

    fun showAudioSettings() {
        mutableScreen.value = InCallScreen.AUDIO_SETTINGS
    }

    fun showHomeScreen() {
        mutableScreen.value = InCallScreen.HOME_SCREEN
    }

    override fun onCleared() {
        super.onCleared()
        HLGssVideoManager.callQuality.removeObserver(callQualityObserver)
    }
}
