/*
 * Immutable snapshot of the document-sharing UI state: flags default to hidden, pages to 0 and the
 * page text to null.
 */
package com.renvevex.lime.hlsdk.controllers

data class DocSharingControls(
    val isShown: Boolean = false,
    val isNavigationModeButtonShown: Boolean = false,
    val isMarkupModeButtonShown: Boolean = false,
    val docSharingPageNumberText: String? = null,
    val isPdfViewShown: Boolean = false,
    val currentPage: Int = 0,
    val totalPage: Int = 0
)
