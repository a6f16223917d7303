/*
 * Hands the knowledge to the view model's processDrawableOnIo and suspends until that call
 * returns.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableKnowledge

internal suspend fun setupTelestrationKnowledge(
    viewModel: InCallViewModel,
    knowledge: TelestrationDrawableKnowledge
) {
    viewModel.processDrawableOnIo(knowledge)
}
