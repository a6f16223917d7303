/*
 * Shows call quality statuses as one-line text rows by mapping each status to a localized label.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.lime.hlsdk.R

class CallQualityAdapter(
    context: Context,
    list: Array<HLCallQuality.Status>
) : ArrayAdapter<HLCallQuality.Status>(context, 0, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val cv = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)
        val textView = cv.findViewById<TextView>(android.R.id.text1)
        // null, UNKNOWN and AUDIO_PLUS all share the audio-plus label. R480P maps to SD video and
        // R720P to HD video.
        textView.text = when (getItem(position)) {
            null, HLCallQuality.Status.UNKNOWN, HLCallQuality.Status.AUDIO_PLUS -> context.getString(R.string.call_quality_menu_audio_plus)
            HLCallQuality.Status.R480P -> context.getString(R.string.call_quality_menu_sd_video)
            HLCallQuality.Status.R720P -> context.getString(R.string.call_quality_menu_hd_video)
        }
        return cv
    }
}
