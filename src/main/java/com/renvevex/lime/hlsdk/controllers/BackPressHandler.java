/*
 * Contract with a single void onBackPressed callback for implementers.
 */
package com.renvevex.lime.hlsdk.controllers;

public interface  BackPressHandler {
    void onBackPressed();
}
