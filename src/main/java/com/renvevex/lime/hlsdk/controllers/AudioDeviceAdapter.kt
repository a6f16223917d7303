/*
 * Shows the audio output choices as rows of the platform's checked list layout. Each row comes
 * from an AudioOutputTypeItem: it is checked with a white check mark when the item is selected,
 * and is unchecked with a transparent mark otherwise. updateItems swaps the list contents in place
 * and redraws the list.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.audio_controls.AudioOutputTypeItem

class AudioDeviceAdapter(
    context: Context,
    private val items: ArrayList<AudioOutputTypeItem>
) : ArrayAdapter<AudioOutputTypeItem>(context, 0, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when there is one, and otherwise inflates the platform layout
        // without attaching it to the parent.
        val cv = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_checked, parent, false)
        val textView = cv.findViewById<CheckedTextView>(android.R.id.text1)
        val tintColor = if (getItem(position)?.selected == true) {
            textView.isChecked = true
            Color.WHITE
        } else {
            textView.isChecked = false
            Color.TRANSPARENT
        }
        // A transparent tint hides the check mark on unselected rows, so only the selected output
        // shows one.
        textView.checkMarkTintList = ColorStateList.valueOf(tintColor)
        // A non-empty name is used as given. A null or empty name uses nameResourceId. A null item
        // falls back to the speakerphone string.
        textView.text = if (getItem(position)?.name?.isNotEmpty() == true) getItem(position)?.name
        else context.getString(getItem(position)?.nameResourceId ?: R.string.audio_settings_menu_speakerphone)
        return cv
    }

    fun updateItems(updated: List<AudioOutputTypeItem>) {
        // items is the same list handed to ArrayAdapter, so changing it in place changes what
        // getItem returns. notifyDataSetChanged then asks the list to rebuild its rows.
        items.clear()
        items.addAll(updated)
        notifyDataSetChanged()
    }
}
