package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.util.List;

/**
 * A timed session that holds one photo lock and sends its queued commands.
 */
public interface LockSession {
    boolean isInvalidated();

    void invalidate();

    void start();

    void complete();

    PhotoLockType getLockType();

    void applyCommand(GssStateCommand command, TelestrationQueue.OperationType type);

    List<GssStateCommand> getCommands();
}
