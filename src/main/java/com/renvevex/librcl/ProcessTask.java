/*
 * Runnable that performs one periodic tick of the given connection: expiring timed-out messages
 * and resending queued ones.
 */
package com.renvevex.librcl;

public class ProcessTask implements Runnable {
    public final ReliableConnection connection;

    public ProcessTask(ReliableConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        ReliableConnection.runPeriodicTick(connection);
    }
}
