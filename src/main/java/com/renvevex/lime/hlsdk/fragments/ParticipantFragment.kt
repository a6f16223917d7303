/*
 * Shows one participant's details and lets the viewer mute them, change their co-host status or
 * remove them. The participant arrives serialized in the fragment arguments under "participant".
 * onViewCreated sets up the toolbar, and updateControls then paints the avatar, mute button,
 * co-host switch and remove button from that snapshot. An observer on the view model's remote
 * participant list replaces the snapshot with the matching entry and repaints. If the entry is
 * gone, it navigates back instead. Mute and remove call HLGssVideoManager directly, while co-host
 * toggling goes through the view model.
 */
package com.renvevex.lime.hlsdk.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.transition.TransitionInflater

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.InCallActivity
import com.renvevex.lime.hlsdk.controllers.ParticipantsViewModel
import com.renvevex.lime.hlsdk.controllers.base.ConfigurationAwareFragment
import com.renvevex.lime.hlsdk.databinding.ParticipantMenuParticipantDetailBinding
import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.ParticipantStream

/**
 * Allows moderator to see and control details on the given participant
 */
internal class ParticipantFragment : ConfigurationAwareFragment() {
    /**
     * viewModels() scopes this instance to the fragment, not to the activity.
     */
    private val viewModel : ParticipantsViewModel by viewModels()
    /**
     * Set in onCreateView and replaced on every list update. Click listeners read this field when
     * clicked, so they always act on the latest snapshot.
     */
    private lateinit var participant: StateParticipant
    private lateinit var binding: ParticipantMenuParticipantDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting the transitions in onCreate makes them apply both when the fragment is added and
        // when it leaves.
        val inflater = TransitionInflater.from(requireContext())
        enterTransition = inflater.inflateTransition(R.transition.slide_in)
        exitTransition = inflater.inflateTransition(R.transition.slide_out)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mLIf = LayoutInflater.from(context)
        // Inflated without a parent; the returned root is attached by the fragment framework.
        binding = ParticipantMenuParticipantDetailBinding.inflate(mLIf, null, false)
        // If the arguments or the key are missing, or hold another type, the cast throws. Callers
        // must always supply a StateParticipant here.
        participant = arguments?.getSerializable("participant") as StateParticipant
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.topAppBar.title = participant.name
        // Back navigation goes through the host activity, which must be an InCallActivity or the
        // cast throws.
        binding.topAppBar.setNavigationOnClickListener { (requireActivity() as InCallActivity).onBackPressed() }

        updateControls()

        binding.buttonRemove.setOnClickListener { showRemoveDialog() }

        // A null list is skipped, which keeps the current snapshot and controls unchanged.
        viewModel.getRemoteParticipants().observe(viewLifecycleOwner) {
            if (it != null) {
                // Matching is by participantId, so the entry is found even when its other fields
                // differ from the snapshot.
                val mFoundParticipant = it.find { s -> s.participantId == participant.participantId }
                // When the id no longer appears in the list, the screen closes itself.
                if (mFoundParticipant == null) {
                    (requireActivity() as InCallActivity).onBackPressed()
                } else {
                    participant = mFoundParticipant
                    updateControls()
                }
            }
        }
    }

    /**
     * This can run on every list update because each listener is replaced rather than added.
     */
    private fun updateControls() {
        MediaUtils.instance.setAvatar(
            context,
            binding.participantAvatar,
            ParticipantStream(participant)
        )

        // The listener is detached before setting isChecked. Otherwise, syncing the switch to the
        // snapshot would fire toggleCoHost and flip the co-host state again.
        binding.participantCohostStatus.setOnCheckedChangeListener(null)
        binding.participantCohostStatus.isChecked = participant.isCoHost

        val micOn : Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.hltheme_ic_mic_on)
        val micOff : Drawable? = ContextCompat.getDrawable(requireContext(), R.drawable.hltheme_ic_mic_off)
        (binding.buttonMute as MaterialButton).icon = if (participant.isMicOn) (micOn) else (micOff)
        // The label names the action: a participant with the mic on shows "mute".
        binding.buttonMute.text = getString(if (participant.isMicOn) (R.string.mute) else (R.string.unmute))

        binding.buttonMute.setOnClickListener {
            // Only muting is sent to HLGssVideoManager. Tapping for a muted participant just shows
            // a snackbar containing their name.
            if (participant.isMicOn) {
                HLGssVideoManager.muteParticipant(participant.participantId)
            } else {
                Snackbar.make(
                    it,
                    getString(R.string.participant_menu_unmute_request, participant.name),
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }

        // For the host, the co-host switch is disabled and the remove button is hidden.
        if (viewModel.isHost(participant)) {
            binding.participantCohostStatus.isEnabled = false
            binding.buttonRemove.visibility = View.GONE
        } else {
            // For everyone else, the co-host switch is enabled only under the same condition that
            // isRemovable checks.
            binding.participantCohostStatus.isEnabled = isRemovable()
            binding.buttonRemove.visibility = View.VISIBLE
        }
        // Reattached only after isChecked is set. It ignores the new checked value and just asks
        // the view model to toggle.
        binding.participantCohostStatus.setOnCheckedChangeListener { _, _ -> viewModel.toggleCoHost(participant) }
    }

    private fun isRemovable() : Boolean {
        val remoteParticipantCount = HLGssVideoManager.remoteParticipants.size
        // This needs more than one remote participant and a participant who is not anonymous. For
        // example, with exactly one remote participant the result is false.
        return remoteParticipantCount > 1 && !participant.isAnonymous
    }

    private fun showRemoveDialog() {
        val dialog = MaterialAlertDialogBuilder(
            requireActivity()
        )
        // The view model returns a pair: first is the dialog message and second is the positive
        // button label. Only the positive button triggers removal.
        val appearance = viewModel.buildRemoveConfirmation(requireContext(), participant)
        dialog
            .setMessage(appearance.first)
            .setPositiveButton(appearance.second) { _, _ ->
                HLGssVideoManager.removeParticipant(participant.participantId)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
