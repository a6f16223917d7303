package com.renvevex.lime.hlsdk.models.gss

/** The mic controls are the call's CallControlState. */
typealias MicStateMachine = CallControlState
