package com.renvevex.lime.hlsdk.controllers

/**
 * Something that reconnects a device in the background until it is stopped.
 */
fun interface ReconnectManager {
    fun stop()
}
