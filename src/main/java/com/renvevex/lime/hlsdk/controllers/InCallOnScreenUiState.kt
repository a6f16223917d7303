package com.renvevex.lime.hlsdk.controllers

/**
 * State of the on-screen In-Call UI views (buttons, rec indicator, doc-sharing controls).
 */
data class InCallOnScreenUiState(
    val isOnScreenCallQualityButtonShown: Boolean = false,
    val isClearSharedContentButtonShown: Boolean = false,
    val isTelestrationMenuShown: Boolean = false,
    val isShareMyCameraShown: Boolean = false,
    val isBackToLiveVideoShown: Boolean = false,
    val docSharingControls: DocSharingControls = DocSharingControls(false, false, false, null, false),
    val recButtonState: RecordingButtonUiState = RecordingButtonUiState(false, false, false),
)
