/*
 * Callback interface for text messages, resets, integer progress and changes to subscriber video.
 */
package com.renvevex.lime.hlsdk.models.gss;

public interface EventListener
{
    void onMessage(String message);
    void onReset();
    void onProgress(int pct);
    void onSubscriberVideoChanged();
}
