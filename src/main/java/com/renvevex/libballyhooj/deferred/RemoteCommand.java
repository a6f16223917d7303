/*
 * Sends a CommandRequest through RclMiddleMan and returns a Deferred that resolves with the
 * Payload received in reply. The block runs on the executor and waits on what sendRequest returns
 * for up to responseTimeout seconds.
 */
package com.renvevex.libballyhooj.deferred;

import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.TransmissionProgress;
import com.renvevex.libballyhooj.comm.models.CommandRequest;
import com.renvevex.libballyhooj.comm.models.Payload;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class RemoteCommand extends Command<Payload<?>> {
    public RemoteCommand(ExecutorService service) {
        super(service);
    }

    public Deferred build(final RclMiddleMan middleMan, final CommandRequest request, final Integer responseTimeout, final TransmissionProgress transmissionProgress) {
        return execute(() -> {
            Object response = middleMan.sendRequest(request, responseTimeout, transmissionProgress)
                    .poll(responseTimeout.intValue(), TimeUnit.SECONDS);
            // A Throwable in place of a reply rejects the Deferred with it; null from poll means
            // no reply arrived within the timeout.
            if (response instanceof Throwable) {
                throw (Exception) response;
            } else if (response == null) {
                throw new Exception("Timed out of sent request");
            }
            return (Payload<?>) response;
        });
    }
}
