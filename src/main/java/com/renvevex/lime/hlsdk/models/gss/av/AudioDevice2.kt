package com.renvevex.lime.hlsdk.models.gss.av

import com.opentok.android.BaseAudioDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioBusProvider
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioDeviceControl
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioDeviceLifecycle
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioDeviceLink
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioOutputType
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioRouteController
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.PossibleAudioOutputType
import kotlinx.coroutines.flow.StateFlow
import timber.log.Timber

/**
 * Audio device that pauses rendering and capturing while a phone call is active.
 */
class AudioDevice2(
	val audioStateHolder: AudioRouteController,
	private val phoneStateHolder: AudioDeviceLifecycle,
	private val audioRenderer: AudioDeviceLink,
	private val audioCapturer: AudioDeviceControl,
) : BaseAudioDevice(), AudioBusProvider {

	/**
	 * These flags record which streams the phone call stopped, so onCallEnded restarts only those.
	 * onCallEnded and the destroy methods clear them.
	 */
	private var rendererStoppedByPhone = false
	private var capturerStoppedByPhone = false


	override fun getAudioBus2(): AudioBus = audioBus
	init {

		audioRenderer.setAudioBusProvider(this)
		audioCapturer.setAudioBusProvider(this)

		// Route changes from the controller go to super.setOutputMode and not to this class's
		// override, so they are not applied back to the controller.
		audioStateHolder.setOutputModeChangeListener {

			Timber.d("on audioModeChangeListener: $it")
			super.setOutputMode(it)

		}



		phoneStateHolder.setLifecycleListener(object: AudioDeviceLifecycle.LifecycleListener{

			override fun onCallStarted() {
				Timber.d("phoneStateChangesListener: onPhoneActive")
				// Only a stream that was running is stopped and flagged. A stream that was already
				// idle stays idle after the call.
				if(audioRenderer.isRunning())
				{
					stopRenderer()
					rendererStoppedByPhone = true
				}
				if(audioCapturer.isRunning())
				{
					stopCapturer()
					capturerStoppedByPhone = true
				}
			}

			override fun onCallEnded() {
				Timber.d("phoneStateChangesListener: onPhoneIdle")
				if(rendererStoppedByPhone)
					startRenderer()

				if(capturerStoppedByPhone)
					startCapturer()
				rendererStoppedByPhone = false
				capturerStoppedByPhone = false
			}

		})
	}


	val audioDeviceList: StateFlow<List<PossibleAudioOutputType>> get() = audioStateHolder.audioDeviceFlow


	/**
	 * Set an output type
	 *
	 * @param outputType audio output type
	 */

	fun setAudioOutput(outputType: AudioOutputType) {

		Timber.d("setAudioOutput: $outputType")
		audioStateHolder.setAudioOutput(outputType)

	}


	override fun destroyCapturer(): Boolean {
		Timber.d("destroyCapturer")
		// Clearing the flag keeps a later onCallEnded from restarting a destroyed capturer. Both
		// destroy methods stop the phone listener, so listening ends when whichever side is
		// destroyed first.
		audioCapturer.release()
		phoneStateHolder.unregisterPhoneStateListener()
		capturerStoppedByPhone = false

		return true
	}



	override fun destroyRenderer(): Boolean {

		Timber.d("destroyRenderer")

		audioRenderer.disable()
		// The route controller is started in initRenderer and stopped here, so its lifetime
		// follows the renderer, not the capturer.
		audioStateHolder.stop()
		phoneStateHolder.unregisterPhoneStateListener()
		rendererStoppedByPhone = false
		return true
	}

	/**
	 * @return the current bluetooth state
	 *
	 * @see BluetoothState
	 */
	override fun getBluetoothState(): BluetoothState {
		return audioStateHolder.bluetoothState
	}

	/**
	 * Get the audio settings used for the capturer.
	 *
	 * @return the audio settings used for the capturer
	 */
	override fun getCaptureSettings(): AudioSettings {
		return audioCapturer.audioSettings
	}

	override fun getEstimatedCaptureDelay(): Int {
		return audioCapturer.estimatedCaptureDelay()
	}

	/**
	 * Get an estimation of the delay from the time audio is delivered to the renderer until it is
	 * output via the current device.
	 *
	 * @return the estimated renderer delay
	 */
	override fun getEstimatedRenderDelay(): Int {
		return audioRenderer.estimatedRenderDelay()
	}

	/**
	 * Get the audio settings used for the renderer.
	 *
	 * @return the audio settings used for the renderer
	 */
	override fun getRenderSettings(): AudioSettings? {
		return audioRenderer.audioSettings
	}

	/**
	 * Initializes audio capture.
	 *
	 * @return a Boolean indicating whether audio capture was initialized
	 */
	override fun initCapturer(): Boolean {
		Timber.d("initCapturer")

		// Listening starts before initialize, so it stays on even if initialize fails. Only
		// IllegalArgumentException and IllegalStateException become false; other exceptions
		// propagate.
		phoneStateHolder.registerPhoneStateListener()
		return try{
			audioCapturer.initialize()
			true
		}catch (e: IllegalArgumentException){
			Timber.e(e)
			false
		}catch (e: IllegalStateException){
			Timber.e(e)
			false
		}

	}

	/**
	 * Initializes audio rendering.
	 *
	 * @return a Boolean indicating whether audio renderering was initialized
	 */
	override fun initRenderer(): Boolean {
		Timber.d("initRenderer")

		// The route controller is started before initialize and is not stopped here if initialize
		// throws; destroyRenderer stops it.
		audioStateHolder.start()

		phoneStateHolder.registerPhoneStateListener()
		return try{
			audioRenderer.enable()
			true
		}catch (e: IllegalStateException){
			Timber.e(e)
			false
		}
	}

	/**
	 * Called when the object is paused.
	 */

	@Synchronized
	override fun onPause() {
		Timber.d("onPause")
	}

	/**
	 * Called when the object is resumed.
	 */
	@Synchronized
	override fun onResume() {
		Timber.d("onResume() called")
	}

	/**
	 * Sets the output mode.
	 *
	 * @param mode the output mode
	 *
	 * @return always {@code true}
	 */
	override fun setOutputMode(mode: OutputMode): Boolean {
		Timber.d("outputmode set to : $mode")
		super.setOutputMode(mode)
		// The base class records the mode first, then the controller applies it.
		audioStateHolder.setOutputMode(mode)
		return true
	}

	/**
	 * Starts the capturer.
	 *
	 * @return a Boolean indicating whether audio capture was started
	 */
	override fun startCapturer(): Boolean {
		Timber.d("startCapturer")

		return try {
			audioCapturer.start()
			true
		}catch (e: IllegalStateException ){
			Timber.e(e)
			false
		}
	}



	/**
	 * Starts the renderer.
	 *
	 * @return a Boolean indicating whether audio renderer was started
	 */
	override fun startRenderer(): Boolean {
		Timber.d("Start Renderer")

		// The controller is notified before the renderer starts, even when start then fails.
		audioStateHolder.activate()

		return try {
			audioRenderer.start()
			true
		}catch (e: IllegalStateException){
			Timber.e(e)
			false
		}

	}

	/**
	 * Stops the capturer.
	 *
	 * @return a Boolean indicating whether audio capture was stopped
	 */
	override fun stopCapturer(): Boolean {
		Timber.d("stopCapturer")

		return try {
			audioCapturer.stop()
			true
		}catch (e: IllegalStateException){
			Timber.e(e)
			false
		}
	}

	/**
	 * Stops the renderer.
	 *
	 * @return a Boolean indicating whether audio renderering was stopped
	 */
	override fun stopRenderer(): Boolean {
		Timber.d("Stop Renderer")

		// The controller is notified before the renderer stops, even when stop then fails.
		audioStateHolder.deactivate()

		return try {
			audioRenderer.stop()
			true
		}catch (e : IllegalStateException){
			Timber.e(e)
			false
		}
	}


	companion object {
		const val SAMPLE_CHANNELS_MONO = 2
		const val SAMPLE_RATE = 44100 // 44.1 kHz
		const val SAMPLE_CHANNELS = 2 // Stereo
		const val TONE_LOW_HZ = 440
		const val TONE_HIGH_HZ = 1760
	}
}
