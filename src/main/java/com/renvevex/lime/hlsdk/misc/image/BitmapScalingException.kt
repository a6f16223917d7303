package com.renvevex.lime.hlsdk.misc.image

/**
 * Thrown when an image can't be decoded or scaled to the size asked for.
 */
class BitmapScalingException(message: String?, cause: Throwable? = null) : Exception(message, cause)
