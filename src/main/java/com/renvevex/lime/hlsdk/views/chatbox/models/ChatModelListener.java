package com.renvevex.lime.hlsdk.views.chatbox.models;

/**
 * Receives an AttachItem each time the chat model changes it.
 */
public interface ChatModelListener {

    /**
     * @param attachItem updated model
     */
    void onModelChanged(AttachItem attachItem);
}
