/*
 * Pairs a call quality status decoded from an integer with the id string of whoever updated it.
 * The status is resolved once in the constructor, and both fields are final.
 */
package com.renvevex.libballyhooj.gss.models.state;

/**
 * The call quality that a participant chose, as the session state holds it.
 */
public class HLCallQuality {

    public enum Status {
        UNKNOWN(-1),
        AUDIO_PLUS(0),
        R480P(1),
        R720P(2);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Example: fromInt(3) or fromInt(-2) finds no constant and returns UNKNOWN, the same
         * result as fromInt(-1).
         */
        public static Status fromInt(int value) {
            for (Status status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }

        /**
         * Excludes UNKNOWN. It returns a new array on each call, so callers may modify the result.
         */
        public static Status[] getSelectableValues() {
            return new Status[] {AUDIO_PLUS, R480P, R720P};
        }
    }

    private final Status status;
    private final String updatedBy;

    public HLCallQuality(int status, String updatedBy) {
        this.status = Status.fromInt(status);
        this.updatedBy = updatedBy;
    }

    public Status getStatus() {
        return status;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    @Override
    public String toString() {
        return "HLCallQuality{" + status + " by " + updatedBy + "}";
    }
}
