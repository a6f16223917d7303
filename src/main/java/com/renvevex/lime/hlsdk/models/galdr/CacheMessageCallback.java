/*
 * Deferred callback that records a session message in the service's repository.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.deferred.Callback;

public class CacheMessageCallback implements Callback<SessionMessage>
{
    public final GaldrSessionService service;

    public CacheMessageCallback(final GaldrSessionService service)
    {
        this.service = service;
    }

    @Override
    public SessionMessage cb(SessionMessage arg)
        throws Exception
    {
        service.getSessionEvents().onNewMessage(arg);
        // Returning arg unchanged keeps the message as the value later callbacks receive.
        return arg;
    }
}
