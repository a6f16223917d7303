package com.renvevex.lime.hlsdk.misc

/**
 * Wraps one value handed to observers; each instance is a new event, so equal values are told apart.
 */
class Resource2<T>(val data: T?)
