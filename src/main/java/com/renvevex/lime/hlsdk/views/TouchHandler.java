package com.renvevex.lime.hlsdk.views;

import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * Handles the touches of one gesture mode under the lock session of that mode.
 *
 * @param <T> the lock session type the handler works under
 */
public abstract class TouchHandler<T> {

    /**
     * @return true when the event was used
     */
    public abstract boolean handleTouch(MotionEvent motionEvent, Rect imageViewBounds, T lockSession, TouchGestureHandler.GestureMode gestureMode);

    /**
     * Called when the call screen comes back to the foreground.
     */
    public void resume() {
    }
}
