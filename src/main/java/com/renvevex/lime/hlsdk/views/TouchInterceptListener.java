package com.renvevex.lime.hlsdk.views;

import android.view.MotionEvent;

/**
 * Sees every touch a layout's children are about to get, without taking it from them.
 */
public interface TouchInterceptListener {
    void onIntercept(MotionEvent event);
}
