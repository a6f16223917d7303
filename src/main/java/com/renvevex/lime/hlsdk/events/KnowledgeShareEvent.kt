/*
 * Event data that pairs a local content Uri with a KnowledgeType value.
 */
package com.renvevex.lime.hlsdk.events

import android.net.Uri

data class KnowledgeShareEvent(val localUri: Uri, val knowledgeType: KnowledgeType)
