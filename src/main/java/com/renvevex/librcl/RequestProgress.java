package com.renvevex.librcl;

/**
 * Progress of a streamed transfer.
 */
public interface RequestProgress {
    long getProcessedByteCount();

    boolean isRequestCompleted();
}
