package com.renvevex.lime.hlsdk.events

/**
 * What kind of content the host app hands in with HLClient.onKnowledgeSelected.
 */
enum class KnowledgeType {
    PHOTO,
    DOCUMENT
}
