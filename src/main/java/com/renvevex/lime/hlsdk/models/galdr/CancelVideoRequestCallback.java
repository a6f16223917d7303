/*
 * Deferred callback that cancels one video request in one session when it runs. The cancel call's
 * returned Deferred becomes the chain's next value.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.deferred.Callback;

public class CancelVideoRequestCallback implements Callback<Object>
{
    public final String sessionId;
    public final String requestId;
    public final GaldrSessionService service;

    public CancelVideoRequestCallback(final GaldrSessionService service,
                                      final String sessionId,
                                      final String requestId)
    {
        this.service = service;
        this.sessionId = sessionId;
        this.requestId = requestId;
    }

    @Override
    public Object cb(Object arg)
        throws Exception
    {
        // The incoming arg is ignored. sessionId and requestId are fixed at construction, so one
        // instance serves exactly one request.
        return service.client.getClient().sessionCancelVideoRequest(sessionId, requestId);
    }
}
