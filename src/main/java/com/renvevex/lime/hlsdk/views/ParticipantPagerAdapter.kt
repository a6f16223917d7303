/*
 * Gives a RecyclerView one empty, full-size FrameLayout per page and, on each bind, moves the
 * single shared participant view into the page being bound, so that view sits in one page at a
 * time. updateItems turns a participant count into a page count and refreshes the list only when
 * that count changes.
 */
package com.renvevex.lime.hlsdk.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Pages of the participant pager. One ParticipantLayout shows up to four participants and moves to
 * the page being bound.
 */
class ParticipantPagerAdapter(
    private val context: Context,
    private var pageCount: Int,
    private val participantLayout: View,
) : RecyclerView.Adapter<ParticipantPagerAdapter.ViewHolder>() {

    inner class ViewHolder(private val container: FrameLayout) : RecyclerView.ViewHolder(container) {
        fun bind() {
            // A view can have only one parent, so it is taken from the page that held it before
            // being added here; when this page already holds it, nothing is moved.
            if (participantLayout.parent === container) return
            (participantLayout.parent as? ViewGroup)?.removeView(participantLayout)
            container.addView(
                participantLayout,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val container = FrameLayout(context)
        container.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return ViewHolder(container)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind()
    }

    override fun getItemCount(): Int = pageCount

    /**
     * One page per four participants, and at least one page.
     */
    fun updateItems(participantCount: Int) {
        // Rounds up, with a floor of one page: 0 participants give 1 page, 4 give 1, and 5 give (5
        // + 3) / 4 = 2.
        val pages = maxOf(1, (participantCount + PARTICIPANTS_PER_PAGE - 1) / PARTICIPANTS_PER_PAGE)
        if (pages != pageCount) {
            pageCount = pages
            notifyDataSetChanged()
        }
    }

    companion object {
        private const val PARTICIPANTS_PER_PAGE = 4
    }
}
