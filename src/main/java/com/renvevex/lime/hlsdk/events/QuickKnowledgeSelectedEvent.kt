/*
 * Event data that carries only the local Uri picked through the quick knowledge selection.
 */
package com.renvevex.lime.hlsdk.events

import android.net.Uri

data class QuickKnowledgeSelectedEvent(val localUri: Uri)
