/*
 * Names the three kinds of telestration tool as constants.
 */
package com.renvevex.lime.hlsdk.views

enum class TelestrationTool {
    PEN, ARROW, PIN
}
