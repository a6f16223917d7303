/*
 * Shows participants as a RecyclerView list of tappable rows, labelling the current participant
 * and the host and flagging the active and selected avatars. The owner sets a listener, then
 * pushes data through updateParticipants. Each bound row reads the stored list and the two stored
 * ids, and a tap on a row hands that participant back to the listener.
 */
package com.renvevex.lime.hlsdk.fragments

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.ParticipantActionsListener
import com.renvevex.lime.hlsdk.databinding.ParticipantOptionItemBinding

/**
 * ParticipantAdapter
 * a list of user names to show as options
 *
 */

class ParticipantAdapter(
    private val currentParticipantId: String,
    private val currentHostId: String
) :
    RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder>() {
    /**
     * These ids are compared against each row's participantId in bind: this one drives the
     * avatar's selected state, and the next one drives its activated state.
     */
    private var selectedParticipantId : String? = null
    private var activeParticipantId : String? = null
    /**
     * Must be set through setListener before the first row is bound, because onBindViewHolder
     * reads it and an unset lateinit throws.
     */
    private lateinit var listener: ParticipantActionsListener
    private var participants: List<StateParticipant> = emptyList()

    override fun getItemCount() = participants.size

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        val participant = participants[position]
        holder.bind(participant, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        return ParticipantViewHolder(
            ParticipantOptionItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    fun setListener(listener: ParticipantActionsListener) {
        this.listener = listener
    }

    /**
     * Replaces the list of participants when one is given and records the ids of the
     * selected and the active participant.
     */
    fun updateParticipants(
        participants: List<StateParticipant>?,
        selectedParticipantId : String?,
        activeParticipantId: String?
    ) {
        // A null list keeps the current rows while both ids are still replaced, so the selection
        // can change without new data.
        if (participants != null) this.participants = participants
        this.selectedParticipantId = selectedParticipantId
        this.activeParticipantId = activeParticipantId
    }

    inner class ParticipantViewHolder(val binding: ParticipantOptionItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(participant: StateParticipant, listener: ParticipantActionsListener) {
            var participantName = participant.name
            // The current-participant check wins: a participant who is also the host shows only
            // the stream_me string, not the host label.
            if (participant.participantId == currentParticipantId) {
                participantName = binding.root.context.getString(R.string.stream_me)
            } else if (participant.id == currentHostId) {
                participantName = binding.root.context.getString(R.string.stream_host, participantName)
            }

            binding.participantName.text = participantName
            binding.rootLayout.setOnClickListener {
                listener.onParticipantSelected(participant)
            }
            // Both flags are assigned on every bind, so a recycled row never keeps the previous
            // participant's avatar state.
            binding.avatar.isActivated = participant.participantId == activeParticipantId
            binding.avatar.isSelected = participant.participantId == selectedParticipantId
        }

    }
}
