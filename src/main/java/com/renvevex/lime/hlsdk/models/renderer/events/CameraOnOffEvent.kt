package com.renvevex.lime.hlsdk.models.renderer.events

/**
 * Posted when the local camera is turned on or off.
 */
class CameraOnOffEvent
