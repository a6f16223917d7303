/*
 * Collects telestration commands in a TelestrationQueue and sends them in batches. applyCommand
 * adds a command under the base class's lock and drops it once the session is invalidated.
 * createDeferred takes the queued commands for one send. An empty batch gives a deferred from
 * runBlock that yields true, so callers always get a deferred back.
 */
package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.util.List;

/**
 * The telestration lock session: commands queue up and each tick sends what has queued.
 */
public class BaseLockSession extends AbstractLockSession {

    public final TelestrationQueue queue = new TelestrationQueue();

    public BaseLockSession(HLGssVideoManager manager) {
        super(manager, 100, 100, PhotoLockType.TELESTRATION);
    }

    /**
     * Has the same effect as applyCommand, including dropping commands after invalidation.
     */
    public void enqueue(GssStateCommand command, TelestrationQueue.OperationType type) {
        applyCommand(command, type);
    }

    @Override
    public void applyCommand(GssStateCommand command, TelestrationQueue.OperationType type) {
        // The invalidation check and the add run under one lock, so other holders of that lock
        // cannot run between them.
        synchronized (lock) {
            if (isInvalidated())
                return;
            queue.addToQueue(command, type);
        }
    }

    @Override
    public List<GssStateCommand> getCommands() {
        return queue.takeCommands();
    }

    @Override
    public Deferred createDeferred() {
        List<GssStateCommand> commands = getCommands();
        if (commands.isEmpty()) {
            // Nothing queued: no network send, just a deferred that yields true.
            return manager.runBlock(() -> true);
        }
        return manager.getTelestrationCommunicator().sendTelestrationCommands(commands);
    }
}
