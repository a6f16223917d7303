/*
 * Immutable state value holding an optional, nullable document-sharing URI.
 */
package com.renvevex.lime.hlsdk.message.datasource

import android.net.Uri

data class InCallUiState(
    val documentSharingUri: Uri?
)
