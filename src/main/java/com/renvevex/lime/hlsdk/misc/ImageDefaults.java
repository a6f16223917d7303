/*
 * Holds one shared default image quality of 100, the top of the 0–100 scale.
 */
package com.renvevex.lime.hlsdk.misc;

@SuppressWarnings("WeakerAccess")
public final class ImageDefaults {

    public static final int DEFAULT_QUALITY = 100;
}
