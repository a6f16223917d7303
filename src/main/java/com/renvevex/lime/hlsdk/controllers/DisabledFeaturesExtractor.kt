/*
 * Turns a session state into its list of disabled features with null entries dropped, and can be
 * used as a plain function.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.libballyhooj.gss.models.state.Feature
import com.renvevex.libballyhooj.gss.models.state.GssSessionState

internal object DisabledFeaturesExtractor : (GssSessionState) -> List<Feature> {
    override fun invoke(it: GssSessionState) = it.disabledFeatures.filterNotNull()
}
