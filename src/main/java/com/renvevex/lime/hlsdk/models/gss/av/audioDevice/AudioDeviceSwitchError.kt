package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

/**
 * Posted when a requested Bluetooth output was not selected in time.
 */
class AudioDeviceSwitchError
