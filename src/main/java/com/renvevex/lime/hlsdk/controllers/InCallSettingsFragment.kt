/*
 * Preference screen for in-call settings, loaded from in_call_preferences and nested inside a
 * layout that adds a close button. The close button and the back key both remove the fragment and
 * hide the button's parent view. Changing video_stats toggles the host activity's camera.
 */
package com.renvevex.lime.hlsdk.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.renvevex.lime.hlsdk.R

internal class InCallSettingsFragment : PreferenceFragmentCompat(), BackPressInterceptor {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.in_call_preferences, rootKey)
        findPreference<Preference>("video_stats")?.apply {
            // The new value is ignored; any change just toggles the camera. Returning true keeps
            // the change, and the cast requires the host to be InCallActivity.
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    (activity as InCallActivity).toggleCameraEnabled()
                    true
                }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_in_call_settings, container, false)
        val closeButton = rootView.findViewById<AppCompatButton>(R.id.close_settings)
        closeButton.setOnClickListener {
            // The direct parent of the button is hidden after removal, whichever view that is.
            parentFragmentManager.beginTransaction().remove(this).commit()
            val layout = it.parent
            if (layout is View) {
                layout.visibility = View.GONE
            }
        }
        val frameLayout = rootView.findViewById<ViewGroup>(R.id.settings_frame_layout)
        // The preference list from the superclass is placed inside settings_frame_layout, under
        // the close button's layout.
        val superView = super.onCreateView(inflater, container, savedInstanceState)
        frameLayout.addView(superView)
        return rootView
    }

    // Back closes the settings the way the close button does.
    override fun onBackPressed(): Boolean {
        // Returns false before the view exists, so the back press goes on to other handling.
        val closeButton = view?.findViewById<View>(R.id.close_settings) ?: return false
        closeButton.performClick()
        return true
    }
}
