/*
 * Single onDismiss callback, extended by several listener interfaces in this package.
 */
package com.renvevex.lime.hlsdk.controllers;

public interface DismissListener {
    void onDismiss();
}
