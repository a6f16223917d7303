package com.renvevex.lime.hlsdk.message.datasource

import android.net.Uri

/**
 * The photo or document picked from the chat for sharing in the call; null when there is none.
 */
data class DocumentSharingState(val documentSharingUri: Uri?)
