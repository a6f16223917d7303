/*
 * Extends DismissListener with ColorOption panel show/hide plus chat, close and refresh callbacks.
 */
package com.renvevex.lime.hlsdk.controllers;

import com.renvevex.lime.hlsdk.views.ColorOption;

public interface PanelListener extends DismissListener {
    void showPanel(ColorOption option);

    void hidePanel();

    void onOpenChat();

    void onClose();

    void onRefresh();
}
