package com.renvevex.lime.hlsdk.controllers.state

/**
 * One action bar button: shown, on, and whether its menu is open. The screen reads the first two
 * also as isVisible/visible and isActive/selected.
 */
data class BarButtonUiState(
    val isShown: Boolean,
    val isOn: Boolean,
    val isExpandedMenuOpen: Boolean
) {
    val isVisible: Boolean get() = isShown
    val visible: Boolean get() = isShown
    val isActive: Boolean get() = isOn
    val selected: Boolean get() = isOn
}
