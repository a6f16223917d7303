/*
 * Shows the remote participants in a list under an app bar. onViewCreated wires the app bar,
 * builds the adapter and observes the view model's participant list. Each update refreshes the
 * adapter and recomputes whether the add-people item is visible. Tapping a participant adds a
 * ParticipantFragment, which receives the participant serialized in its arguments. The navigation
 * icon hands back handling to InCallActivity.
 */
package com.renvevex.lime.hlsdk.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.base.ConfigurationAwareFragment
import com.renvevex.lime.hlsdk.databinding.ParticipantMenuLayoutBinding
import com.renvevex.lime.hlsdk.fragments.ParticipantFragment
import com.renvevex.lime.hlsdk.views.actionbar.ParticipantAdapter

class ParticipantsFragment: ConfigurationAwareFragment() {

    private val viewModel by viewModels<ParticipantsViewModel>()
    private lateinit var adapter: ParticipantAdapter
    private lateinit var binding: ParticipantMenuLayoutBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent and not attached, since the fragment manager attaches the
        // returned root itself.
        binding = ParticipantMenuLayoutBinding.inflate(LayoutInflater.from(context), null, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.topAppBar.setNavigationOnClickListener { onNavigationClick(it) }
        binding.topAppBar.setOnMenuItemClickListener { onMenuItemClick(it) }

        // The adapter is lateinit and must exist before it is assigned below, or the access
        // throws.
        initAdapter()

        binding.recyclerParticipantMenu.adapter = adapter

        viewModel.getRemoteParticipants().observe(viewLifecycleOwner) {
            it?.let {
                adapter.setParticipants(it)
                // Visibility depends on the participant count, so it is recalculated on every list
                // change.
                binding.topAppBar.menu.findItem(R.id.actions_add_people).isVisible = viewModel.canAddParticipant()
            }
        }
    }

    private fun initAdapter() {
        adapter = ParticipantAdapter() {
            // Open the selected participant's settings
            openParticipantSettings(it)
        }
    }

    /**
     * Throws ClassCastException if the hosting activity is not an InCallActivity.
     */
    private fun onNavigationClick(view: View) {
        (requireActivity() as InCallActivity).onBackPressed()
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.actions_add_people -> {
                // Returning true marks the item as handled; any other id returns false.
                viewModel.inviteThirdParticipant()
                true
            }
            else -> false
        }
    }

    private fun openParticipantSettings(participant: StateParticipant) {
        val participantFragment = ParticipantFragment().apply {
            arguments = Bundle().apply { putSerializable("participant", participant) }
        }

        // add rather than replace keeps this list underneath, and the back stack entry lets back
        // remove the participant screen.
        requireActivity().supportFragmentManager
            .beginTransaction()
            .add(R.id.settings_fragment_container, participantFragment)
            .addToBackStack(null)
            .commit()
    }
}
