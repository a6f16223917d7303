package com.renvevex.lime.hlsdk.misc.theme;

/**
 * The app name shown in call notifications and messages.
 */
public interface AppNameRepository {
    String getAppName();
}
