/*
 * Maps the integer AR tracking codes 0 to 3 to enum constants, and each constant back to its code.
 */
package com.renvevex.libballyhooj.gss.models;

public enum SessionArTrackingStatus {
    PROCESSING(0),
    AR_TRACKING_SUCCESS(1),
    AR_TRACKING_FAILED(2),
    AR_TRACKING_TRYING_AGAIN(3);

    private final int sessionArTrackingStatus;

    SessionArTrackingStatus(int sessionArTrackingStatus) {
        this.sessionArTrackingStatus = sessionArTrackingStatus;
    }

    public int getSessionArTrackingStatus() {
        return sessionArTrackingStatus;
    }

    /**
     * Scans the constants for a matching code. A code with no match, such as 4 or -1, returns null
     * rather than PROCESSING, so callers must handle null.
     */
    public static SessionArTrackingStatus fromInt(int value) {
        for (SessionArTrackingStatus status : values()) {
            if (status.sessionArTrackingStatus == value) {
                return status;
            }
        }
        return null;
    }
}
