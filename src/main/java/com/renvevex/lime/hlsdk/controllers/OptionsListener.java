package com.renvevex.lime.hlsdk.controllers;

public interface OptionsListener extends DismissListener {
    // Return options
    String[] getOptions();

    // Return currently selected index
    int getSelectedIndex();

    // Set selected index
    void setSelectedIndex(int index);
}
