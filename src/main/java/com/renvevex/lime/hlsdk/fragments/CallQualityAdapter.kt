/*
 * Backs a list of call quality choices. Each row is the standard ArrayAdapter text row, inflated
 * from the selection layout and filled from the labels array. getView then checks the row whose
 * position equals selectedQuality and sets a fixed icon for the first three positions. Item ids
 * are the row positions and are reported as stable.
 */
package com.renvevex.lime.hlsdk.fragments

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

import androidx.appcompat.widget.AppCompatImageView

import com.renvevex.lime.hlsdk.R

/**
 * A [android.widget.ListAdapter] for selecting the quality of the call.
 */
internal class CallQualityAdapter(
    context: Context,
    statuses: Array<CharSequence>,
    private val selectedQuality: Int
) :
    ArrayAdapter<CharSequence?>(
        context,
        R.layout.hl_call_quality_selection_layout,
        R.id.call_quality_text,
        statuses
    ) {
    /**
     * The position doubles as the id, so row 2 reports id 2.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val icon: AppCompatImageView = view.findViewById(R.id.call_quality_icon)
        val textView: CheckedTextView = view.findViewById(R.id.call_quality_text)
        // Only the row at selectedQuality is checked. A selectedQuality outside the list's range
        // leaves every row unchecked.
        textView.isChecked = position == selectedQuality
        // Icons follow position, not label text: 0 gets HD, 1 gets SD and 2 gets audio-plus. Any
        // other position gets no icon from this code.
        when (position) {
            0 -> icon.setImageResource(R.drawable.hltheme_ic_call_quality_hd)
            1 -> icon.setImageResource(R.drawable.hltheme_ic_call_quality_sd)
            2 -> icon.setImageResource(R.drawable.hltheme_ic_call_quality_audio_plus)
        }
        return view
    }
}
