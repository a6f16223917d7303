/*
 * Result event holding a success flag and an optional Throwable; the no-argument constructor marks
 * success with a null error, and the Throwable constructor marks failure carrying that error.
 */
package com.renvevex.lime.hlsdk.events;

public class SuccessOrErrorEvent {
    public final Throwable error;
    public final boolean success;

    public SuccessOrErrorEvent() {
        this(true, null);
    }

    public SuccessOrErrorEvent(Throwable error) {
        this(false, error);
    }

    public SuccessOrErrorEvent(boolean success, Throwable error) {
        this.success = success;
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

}
