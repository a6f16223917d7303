/*
 * Contract whose single onBackPressed returns a boolean, unlike BackPressHandler's void variant.
 */
package com.renvevex.lime.hlsdk.controllers;

public interface BackPressInterceptor {
    boolean onBackPressed();
}
