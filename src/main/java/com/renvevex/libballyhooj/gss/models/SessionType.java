/*
 * Maps integer session type ids to constants, with -1 reserved for UNKNOWN.
 */
package com.renvevex.libballyhooj.gss.models;

public enum SessionType {
    UNKNOWN(-1),
    CALL(0),
    RECEPTION(1);

    private final int id;

    SessionType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static SessionType fromId(Integer id) {
        for (SessionType type : values()) {
            // A null id, or one with no match such as 5, yields UNKNOWN.
            if (id != null && type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
