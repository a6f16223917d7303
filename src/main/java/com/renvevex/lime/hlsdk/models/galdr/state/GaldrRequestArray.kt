package com.renvevex.lime.hlsdk.models.galdr.state

/**
 * The video request ids of a galdr session and whether we sent or received them.
 */
class GaldrRequestArray(val requestIds: Array<String>?, val requestDirection: RequestDirection) {
    enum class RequestDirection {
        NO_REQUEST, INCOMING, OUTGOING
    }
}
