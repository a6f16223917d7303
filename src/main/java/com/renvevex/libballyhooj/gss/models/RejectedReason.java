/*
 * Maps numeric rejection ids to values.
 */
package com.renvevex.libballyhooj.gss.models;

public enum RejectedReason {
    UNKNOWN(0),
    REJECTED_BY_GSS_SCHEMA_INVALID(1);

    private final int id;

    RejectedReason(int id) {
        this.id = id;
    }

    /**
     * The null check comes before the unboxing compare, so a null id gives UNKNOWN without an
     * exception; 1 gives REJECTED_BY_GSS_SCHEMA_INVALID and 7 gives UNKNOWN.
     */
    public static RejectedReason fromId(Integer id) {
        for (RejectedReason reason : values()) {
            if (id != null && reason.id == id) {
                return reason;
            }
        }
        return UNKNOWN;
    }
}
