/*
 * Two-method contract with onShow and onHide callbacks.
 */
package com.renvevex.lime.hlsdk.controllers;

public interface Pausable {
    void onShow();
    void onHide();
}
