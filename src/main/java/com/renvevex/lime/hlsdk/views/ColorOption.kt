package com.renvevex.lime.hlsdk.views

/**
 * Annotation colours: colorValue is the colour as telestrations carry it, colorHex the same colour
 * for Color.parseColor.
 */
enum class ColorOption(@JvmField val colorValue: String, val analyticsName: String) {
    RED("#E53935", "color_red"),
    BLUE("#1E88E5", "color_blue"),
    YELLOW("#FDD835", "color_yellow"),
    GREEN("#43A047", "color_green");

    val colorHex: String get() = colorValue
}
