/*
 * Lists participants in a RecyclerView menu, each row showing a mic state icon, a name, a co-host
 * badge and an avatar. setParticipants replaces the adapter's own list and redraws every row. The
 * adapter hands the one ParticipantClickListener to each view holder it creates. Each bind then
 * sets a click handler that reports that row's participant to the listener.
 */
package com.renvevex.lime.hlsdk.views.actionbar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.databinding.ParticipantMenuRowLayoutBinding
import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.models.gss.ParticipantStream

class ParticipantAdapter(val listener: ParticipantClickListener) :
    RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder>() {

    /**
     * Owned by the adapter; later changes to the caller's list are not shown until setParticipants
     * is called again.
     */
    private val participants = ArrayList<StateParticipant>()

    /**
     * Clearing first means an empty list empties the menu; notifyDataSetChanged rebinds every row
     * with no per-item animation.
     */
    fun setParticipants(list: List<StateParticipant>) {
        participants.clear()
        if (list.isNotEmpty()) participants.addAll(list)
        notifyDataSetChanged()
    }

    class ParticipantViewHolder(
        val binding: ParticipantMenuRowLayoutBinding,
        val listener: ParticipantClickListener
    ) :
        RecyclerView.ViewHolder(
            binding.root
        ) {
        /**
         * Both mic drawables are loaded on every bind, and only one of them is shown.
         */
        fun bind(participant: StateParticipant) {
            val drawableOn = ContextCompat.getDrawable(
                itemView.context,
                R.drawable.hltheme_ic_mic_on
            )
            val drawableOff = ContextCompat.getDrawable(
                itemView.context,
                R.drawable.hltheme_ic_mic_off
            )
            // A participant whose mic is off gets the off icon; every other participant gets the
            // on icon.
            val drawable = if (!participant.isMicOn) drawableOff else drawableOn
            binding.participantMute.setImageDrawable(drawable)
            binding.participantName.text = participant.name
            // INVISIBLE keeps the badge's space in the row, so rows with and without the badge lay
            // out the same way.
            binding.participantIsHost.visibility =
                if (participant.isCoHost) View.VISIBLE else View.INVISIBLE
            MediaUtils.getInstance().setAvatar(
                binding.rootLayout.context,
                binding.participantAvatar, ParticipantStream(participant)
            )
            // The listener is replaced on each bind, so a recycled row reports the participant it
            // currently shows.
            binding.rootLayout.setOnClickListener { v: View? ->
                listener.onParticipantClick(
                    participant
                )
            }
        }
    }

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        //get your model item
        val model = participants[position]
        //bind item widgets with model items
        holder.bind(model)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        // The row is inflated against parent for its layout params but not attached, because
        // RecyclerView attaches rows itself.
        return ParticipantViewHolder(
            ParticipantMenuRowLayoutBinding.inflate(
                LayoutInflater.from(
                    parent.context
                ),
                parent,
                false
            ), listener
        )
    }

    override fun getItemCount(): Int {
        return participants.size
    }
}
