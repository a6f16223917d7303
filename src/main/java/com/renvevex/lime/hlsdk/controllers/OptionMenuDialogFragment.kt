/*
 * Shows an in-call options dialog with three panels: a home menu, a call-quality list and an
 * audio-output list. One panel is visible at a time, chosen by the screen value that the
 * activity-scoped CallControlsViewModel publishes. onCreateDialog builds the dialog, wires click
 * and switch handlers, then subscribes to view-model LiveData and the camera state so labels and
 * panels update as values arrive. Menu taps only ask the view model to change screens, while
 * switch changes, quality picks and minimize go to a CallStatusListener. Dismissal resets the view
 * model to the home screen and notifies the listener.
 */
package com.renvevex.lime.hlsdk.controllers

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality.Status
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.audio_controls.AudioOutputTypeItem
import com.renvevex.lime.hlsdk.databinding.OptionsMenuDialogLayoutBinding as HlOptionsMenuDialogLayoutBinding
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import timber.log.Timber

internal class OptionMenuDialogFragment(
    listener: CallStatusListener?,
    private val initialOptionA: Boolean,
    private val initialOptionB: Boolean
) : DialogFragment(), Dismissable {
    // The system recreates the dialog with no arguments: it then answers its activity, and the
    // switches get back their saved state.
    constructor() : this(null, false, false)

    /**
     * Resolved on first use: the listener passed in, else the host activity. The activity must
     * implement CallStatusListener or the cast throws, and requireActivity throws if the fragment
     * is not attached.
     */
    private val listener: CallStatusListener by lazy { listener ?: requireActivity() as CallStatusListener }

    lateinit var viewModel: CallControlsViewModel
    /**
     * Kept so applyOptionMenuState can reach the negative button on every screen change.
     */
    private lateinit var dialog: AlertDialog
    lateinit var binding: HlOptionsMenuDialogLayoutBinding
    /**
     * Starts empty in bindListeners and is refilled by updateAudioDeviceLabel each time the device
     * list is emitted.
     */
    private var audioAdapter: AudioDeviceAdapter? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val parentActivity = requireActivity()
        // Scoping to the activity gives this dialog the same view model instance that other users
        // of that activity's provider see, so the current screen and device list are shared.
        viewModel = ViewModelProvider(parentActivity).get(CallControlsViewModel::class.java)
        val ctx = requireContext()
        val dialogBuilder = MaterialAlertDialogBuilder(ctx)
        dialogBuilder.setBackgroundInsetTop(0)
        dialogBuilder.setBackgroundInsetBottom(0)
        val inflater = LayoutInflater.from(context)
        binding = HlOptionsMenuDialogLayoutBinding.inflate(inflater, null, false)
        dialogBuilder.setView(binding.getRoot())
        dialogBuilder.setTitle(getString(R.string.options_menu_title))
        // The null listener leaves AlertDialog's default behaviour, so this button just dismisses
        // the dialog, which runs onDismiss.
        dialogBuilder.setPositiveButton(android.R.string.cancel, null)

        binding.minimizeCallView.visibility =
            if (viewModel.getMinimizeEnabled()) View.VISIBLE else View.GONE

        binding.debugContainer.visibility =
            if (viewModel.isDebugMode(requireContext())) View.VISIBLE else View.GONE
        // Also created with a null listener, but applyOptionMenuState replaces the button's click
        // listener. Pressing it then returns to the home panel instead of closing the dialog.
        dialogBuilder.setNegativeButton(R.string.options_menu_back, null)

        // The dialog must exist before the observers are registered, because applyOptionMenuState
        // reads its buttons.
        dialog = dialogBuilder.create()
        bindListeners(binding)
        observeOptionState(binding)
        observeCallQualityAndCamera(binding)
        observeAudioDevices(binding)
        observeAudioVisibility(binding)
        return dialog
    }

    /**
     * Resetting to the home screen here means the next opening starts on the main menu, not on the
     * last sub-panel.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        viewModel.showHomeScreen()
        listener.onDismiss()
    }

    /**
     * Changing the switch from checked to unchecked fires its change listener, which sends
     * listener.setVideoOn(false); if it is already unchecked, nothing is sent.
     */
    override fun onCancel() {
        binding.flashlightSwitch.isChecked = false
    }

    private fun observeCallQualityAndCamera(b: HlOptionsMenuDialogLayoutBinding) {
        viewModel.callQuality.observe(this) { quality ->
            //set the call quality label for the base options menu
            val ctx = context
            // The context is null once the fragment is detached, and the label update is skipped
            // then.
            if (ctx != null) {
                b.callQualityText.text =
                    ctx.getString(
                        when (quality) {
                            // UNKNOWN and a null value both fall back to the audio-plus label; for
                            // example, a null emission shows call_quality_menu_audio_plus.
                            Status.UNKNOWN, Status.AUDIO_PLUS,
                            null -> R.string.call_quality_menu_audio_plus

                            Status.R480P -> R.string.call_quality_menu_sd_video
                            Status.R720P -> R.string.call_quality_menu_hd_video
                        }
                    )
            }
        }

        // The flashlight row is shown only while the shared camera state reports the camera on.
        HLGssVideoManager.isCameraOn.observe(this) { cameraOn ->
            b.flashlightView.visibility = if (cameraOn) View.VISIBLE else View.GONE
        }
    }

    private fun observeAudioDevices(binding: HlOptionsMenuDialogLayoutBinding) {
        viewModel.getAudioDevices().observe(this) {
            updateAudioDeviceLabel(binding, it)
        }
    }

    private fun observeOptionState(binding: HlOptionsMenuDialogLayoutBinding) {
        viewModel.getScreen().observe(this) {
            applyOptionMenuState(binding, it)
        }
    }

    private fun observeAudioVisibility(binding: HlOptionsMenuDialogLayoutBinding) {
        // The audio settings row is shown only while the view model reports the controls enabled.
        viewModel.getControlsEnabled().observe(this) { visible ->
                    Timber.d("audio setting visible: $visible")
                    binding.audioSettings.visibility = if (visible)
                        View.VISIBLE
                    else
                        View.GONE
        }
    }

    /**
     * Groups the four subscriptions that onCreateDialog makes. Each call registers new observers,
     * because every lambda is a new object.
     */
    private fun observeViewModel(binding: HlOptionsMenuDialogLayoutBinding) {
        observeOptionState(binding)
        observeCallQualityAndCamera(binding)
        observeAudioDevices(binding)
        observeAudioVisibility(binding)
    }

    private fun bindListeners(b: HlOptionsMenuDialogLayoutBinding) {
        // The debug switch reports its state through onAudioToggled, which calls
        // listener.setAudioOn.
        b.debugSwitch.setOnCheckedChangeListener { v, checked ->
            onAudioToggled(
                v,
                checked
            )
        }
        b.flashlightSwitch.setOnCheckedChangeListener { v, checked ->
            onVideoToggled(
                v,
                checked
            )
        }
        b.callQualityOption.setOnClickListener { v -> openCallQualityOptions(v) }
        b.audioSettings.setOnClickListener { v -> openAudioSettings(v) }

        //initial status
        b.debugSwitch.isChecked = initialOptionA
        // These values are set after the handlers are attached, so a true value fires them. For
        // example, initialOptionB = true moves the switch from false to true and calls
        // listener.setVideoOn(true).
        b.flashlightSwitch.isChecked = initialOptionB

        //call quality
        val qualitiesAdapter = CallQualityAdapter(
            b.root.context,
            Status.getSelectableValues()
        )
        // Rows come from Status.getSelectableValues(), so onQualitySelected reads the chosen
        // Status back from this adapter by position.
        b.callQualityList.adapter = qualitiesAdapter
        b.callQualityList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onQualitySelected(qualitiesAdapter, parent, view, position, id)
        }
        b.minimizeCallView.setOnClickListener { v ->
            onMinimizeClick(v)
        }

        //audio device
        audioAdapter = AudioDeviceAdapter(b.root.context, ArrayList())
        // Handing the adapter an empty list keeps the view valid until the first device list is
        // emitted.
        b.audioSettingsList.adapter = audioAdapter
        b.audioSettingsList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onAudioDeviceSelected(parent, view, position, id)
        }
    }

    private fun updateAudioDeviceLabel(
        binding: HlOptionsMenuDialogLayoutBinding,
        list: List<AudioOutputTypeItem>
    ) {
        // The label uses the selected device's non-empty name, else its nameResourceId. With no
        // selected device it uses the speakerphone string, so an empty list shows speakerphone.
        val selectedDevice = list.firstOrNull { it.selected }
        val selectedName = selectedDevice?.name
        if (selectedDevice != null && !selectedName.isNullOrEmpty()) {
            binding.audioSettingsSelection.setText(selectedDevice.name)
        } else {
            binding.audioSettingsSelection.setText(
                selectedDevice?.nameResourceId ?: R.string.audio_settings_menu_speakerphone
            )
        }
        // The adapter gets the same list, so list positions line up with the indices passed to
        // selectAudioDevice.
        audioAdapter?.updateItems(list)
    }

    private fun applyOptionMenuState(binding: HlOptionsMenuDialogLayoutBinding, state: InCallScreen?) {
        // Each screen shows exactly one content panel. A null state is treated as a programming
        // error and throws.
        when (state) {
            InCallScreen.HOME_SCREEN -> {
                Timber.d("home_screen")
                binding.menuContent.visibility = View.VISIBLE
                binding.callQualityContent.visibility = View.GONE
                binding.audioSettingsContent.visibility = View.GONE
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.INVISIBLE
            }
            InCallScreen.CALL_QUALITY_OPTIONS -> {
                Timber.d("call_quality")
                binding.menuContent.visibility = View.GONE
                binding.callQualityContent.visibility = View.VISIBLE
                binding.audioSettingsContent.visibility = View.GONE
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.VISIBLE
            }
            InCallScreen.AUDIO_SETTINGS -> {
                Timber.d("audio_settings")
                binding.menuContent.visibility = View.GONE
                binding.callQualityContent.visibility = View.GONE
                binding.audioSettingsContent.visibility = View.VISIBLE
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.VISIBLE
            }
            null -> throw IllegalStateException("OptionMenuState must not be null")
        }

        //generic logic based on state
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility =
            if (state == InCallScreen.HOME_SCREEN) View.INVISIBLE else View.VISIBLE
        // The listener is reapplied on every state change. It replaces the dialog's default
        // dismiss handling with a return to home.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { onBackClick() }
    }

    private fun onBackClick() {
        viewModel.showHomeScreen()
    }

    private fun openAudioSettings(v: View) {
        viewModel.showAudioSettings()
    }

    private fun openCallQualityOptions(v: View) {
        viewModel.showCallQualityOptions()
    }

    private fun onMinimizeClick(v: View) {
        listener.showControls()
        // dismiss() leads to onDismiss, which also resets to home and notifies the listener after
        // showControls.
        this.dismiss()
    }

    private fun onAudioToggled(
        v: CompoundButton,
        checked: Boolean
    ) {
        listener.setAudioOn(checked)
    }

    private fun onVideoToggled(
        v: CompoundButton,
        checked: Boolean
    ) {
        listener.setVideoOn(checked)
    }

    private fun onAudioDeviceSelected(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        // The panel returns to home before the device index is passed on. The index is the row
        // position in audioAdapter.
        viewModel.showHomeScreen()
        viewModel.selectAudioDevice(position)
    }

    private fun onQualitySelected(
        qualitiesAdapter: CallQualityAdapter,
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        // The adapter may return null for the position, and then the tap is ignored and the screen
        // stays on the quality list.
        val item = qualitiesAdapter.getItem(position)
        if (item != null) {
            viewModel.showHomeScreen()
            listener.onCallQualityChanged(item)
        }
    }

    companion object {
        const val OPTION_MENU_TAG = "option_menu"
    }
}
