/*
 * Kinds of device that DeviceProfile.getDeviceType reports.
 */
package com.renvevex.lime.hlsdk.device;

public enum DeviceType {
    ANDROID,
    REALWEAR,
    VUZIX,
    ZEBRA
}
