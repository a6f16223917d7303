/*
 * On each configuration change, the fragment is detached and then reattached through its parent
 * fragment manager, so its view is rebuilt for the new configuration.
 */
package com.renvevex.lime.hlsdk.controllers.base

import android.content.res.Configuration
import androidx.fragment.app.Fragment

abstract class ConfigurationAwareFragment : Fragment() {
    override fun onConfigurationChanged(newConfig: Configuration) {
        parentFragmentManager.beginTransaction().detach(this).commitAllowingStateLoss()
        super.onConfigurationChanged(newConfig)
        parentFragmentManager.beginTransaction().attach(this).commitAllowingStateLoss()
    }
}
