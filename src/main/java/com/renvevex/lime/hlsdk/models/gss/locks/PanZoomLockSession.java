/*
 * Keeps a photo pan/zoom transform matrix in sync with the manager. It sends the current matrix
 * 100 ms after start and then every 500 ms. applyCommand swaps in the matrix carried by each
 * incoming command, and getCommands turns the matrix into a single state-update command.
 */
package com.renvevex.lime.hlsdk.models.gss.locks;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;

import java.util.Collections;
import java.util.List;

public class PanZoomLockSession extends AbstractLockSession {

    public float[] photoMatrix;

    public PanZoomLockSession(HLGssVideoManager manager) {
        super(manager, 100, 500, PhotoLockType.PAN_ZOOM);
        this.photoMatrix = manager.getPhotoTransformationMatrix();
    }

    @Override
    public void applyCommand(GssStateCommand command, TelestrationQueue.OperationType type) {
        synchronized (lock) {
            if (isInvalidated())
                return;
            // Clearing `completed` means a command that arrives after complete() keeps the session
            // ticking, until a later complete() is seen by a tick.
            completed = false;
            // The command's parameters must be a float[]; any other type throws
            // ClassCastException.
            this.photoMatrix = (float[]) command.getParameters();
        }
    }

    @Override
    public List<GssStateCommand> getCommands() {
        return Collections.singletonList(
                HLGssVideoManager.INSTANCE.getGssSessionState().buildUpdatePhotoTransformMatrixCommand(photoMatrix));
    }

    @Override
    public Deferred createDeferred() {
        return manager.updatePhotoTransformMatrix(photoMatrix);
    }
}
