/*
 * An immutable description of one state change. Callers send one through updateState or a list
 * through updateBatchState, and gssClientStateChanged and gssClientStateBatchChanged deliver them
 * from the server.
 */
package com.renvevex.libballyhooj.gss.models;

/**
 * One change of the session state: a path in the state, an operation and its parameters.
 */
public class GssStateCommand {

    private final String path;
    private final StateOperation stateOperation;
    private final Object parameters;
    /**
     * Set only through the five-argument constructor; the short constructor leaves it false.
     */
    private final boolean successful;
    private final boolean requiresExtendedDuration;

    /**
     * The short form sets both flags to false.
     */
    public GssStateCommand(String path, StateOperation stateOperation, Object parameters) {
        this(path, stateOperation, parameters, false, false);
    }

    public GssStateCommand(String path, StateOperation stateOperation, Object parameters,
                           boolean successful, boolean requiresExtendedDuration) {
        this.path = path;
        this.stateOperation = stateOperation;
        this.parameters = parameters;
        this.successful = successful;
        this.requiresExtendedDuration = requiresExtendedDuration;
    }

    public String getPath() {
        return path;
    }

    public StateOperation getStateOperation() {
        return stateOperation;
    }

    public Object getParameters() {
        return parameters;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public boolean isRequiresExtendedDuration() {
        return requiresExtendedDuration;
    }

    @Override
    public String toString() {
        // Leaves out both flags; each part prints through its own toString, and null parameters
        // print as "null".
        return "GssStateCommand{" + path + " " + stateOperation + " " + parameters + "}";
    }
}
