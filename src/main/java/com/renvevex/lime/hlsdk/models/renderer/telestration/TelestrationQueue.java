package com.renvevex.lime.hlsdk.models.renderer.telestration;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * State commands of one telestration waiting to be sent. ADD keeps every command in order; REPLACE
 * first drops a queued command for the same path and operation, so only the newest value of, say,
 * an arrow's end goes out.
 */
public class TelestrationQueue {
    public enum OperationType {
        ADD, REPLACE
    }

    private final List<GssStateCommand> commands = new ArrayList<>();

    public synchronized void addToQueue(GssStateCommand command, OperationType type) {
        if (type == OperationType.REPLACE) {
            Iterator<GssStateCommand> queued = commands.iterator();
            while (queued.hasNext()) {
                GssStateCommand old = queued.next();
                if (old.getPath().equals(command.getPath()) && old.getStateOperation() == command.getStateOperation()) {
                    queued.remove();
                }
            }
        }
        commands.add(command);
    }

    /**
     * Hands over the queued commands in order and empties the queue.
     */
    public synchronized List<GssStateCommand> takeCommands() {
        List<GssStateCommand> taken = new ArrayList<>(commands);
        commands.clear();
        return taken;
    }
}
