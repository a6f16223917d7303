/*
 * Names each kind of change a state command can make, each paired with a lowercase text such as
 * clear_all.
 */
package com.renvevex.libballyhooj.gss.models;

/**
 * State operations; toString() is the wire text.
 */
public enum StateOperation {
    UNKNOWN("unknown"),
    APPEND("append"),
    CLEAR_ALL("clear_all"),
    CREATE("create"),
    DELETE("delete"),
    UPDATE("update"),
    ADD("add"),
    CLEAR_TOF("clear_tof"),
    CLEAR_TOS("clear_tos");

    /**
     * Both getStateOperation and toString return this field, so the two always agree.
     */
    private final String stateOperation;

    StateOperation(String stateOperation) {
        this.stateOperation = stateOperation;
    }

    public String getStateOperation() {
        return stateOperation;
    }

    @Override
    public String toString() {
        return stateOperation;
    }
}
