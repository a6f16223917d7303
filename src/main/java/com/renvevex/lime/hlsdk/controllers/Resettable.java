/*
 * Single-method contract exposing an onReset callback.
 */
package com.renvevex.lime.hlsdk.controllers;

public interface Resettable {
    void onReset();
}
