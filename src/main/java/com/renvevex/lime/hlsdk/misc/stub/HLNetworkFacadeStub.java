/*
 * Implements HLNetworkFacade with four methods, each of which throws NotImplementedError as soon
 * as it is called, so none of them ever returns a Promise.
 */
package com.renvevex.lime.hlsdk.misc.stub;

import com.renvevex.libballyhooj.client.models.ResourceInfo;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.lime.hlsdk.client.HLNetworkFacade;

import java.io.InputStream;

import kotlin.NotImplementedError;

import org.jdeferred2.Promise;

public final class HLNetworkFacadeStub implements HLNetworkFacade {
    @Override
    public Promise<SessionMessage, Throwable, Void> sendSessionMessage(String sessionId, String blob) {
        // The error is thrown synchronously, so a caller's done or fail callbacks never run and
        // the exception reaches the caller of sendSessionMessage directly.
        throw new NotImplementedError("An operation is not implemented: Not yet implemented");
    }

    @Override
    public Promise<Boolean, Throwable, Void> deleteSessionChat(String sessionId) {
        throw new NotImplementedError("An operation is not implemented: Not yet implemented");
    }

    @Override
    public Promise<String, Throwable, Void> uploadSessionResource(String sessionId, String mimeType, InputStream inputStream) {
        // The input stream is neither read nor closed here, so closing it stays with the caller.
        throw new NotImplementedError("An operation is not implemented: Not yet implemented");
    }

    @Override
    public Promise<ResourceInfo, Throwable, Void> getResourceForChat(String resourceId, String chatId) {
        throw new NotImplementedError("An operation is not implemented: Not yet implemented");
    }
}
