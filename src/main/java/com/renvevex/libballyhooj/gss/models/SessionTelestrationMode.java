/*
 * Maps the integer telestration mode codes 0 and 1 to the 2D and 3D constants, and back.
 */
package com.renvevex.libballyhooj.gss.models;

public enum SessionTelestrationMode {
    TWO_D(0),
    THREE_D(1);

    private final int sessionTelestrationMode;

    SessionTelestrationMode(int sessionTelestrationMode) {
        this.sessionTelestrationMode = sessionTelestrationMode;
    }

    public int getSessionTelestrationMode() {
        return sessionTelestrationMode;
    }

    public static SessionTelestrationMode fromInt(int value) {
        for (SessionTelestrationMode mode : values()) {
            if (mode.sessionTelestrationMode == value) {
                return mode;
            }
        }
        // Any unmatched code, such as 2 or -1, falls back to TWO_D, so this never returns null.
        return TWO_D;
    }
}
