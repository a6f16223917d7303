/*
 * Serializable data class holding one participant id, compared and hashed by value.
 */
package com.renvevex.lime.hlsdk.message.di

import java.io.Serializable

data class GssChatScopeData(val localParticipantId: String) : Serializable
