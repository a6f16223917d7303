/*
 * Each HLNetworkFacade call is forwarded with its arguments unchanged to the held HLGaldrClient.
 * The client's Deferred answer is turned by the static promise helper into a jdeferred2 promise
 * typed for that call. HLWorkboxClient reuses the same helper for its workbox calls.
 */
package com.renvevex.lime.hlsdk.client;

import com.renvevex.libballyhooj.client.models.ResourceInfo;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;

import java.io.InputStream;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

/**
 * The out-of-call chat's session calls, made by the SDK's account client.
 */
public class HLGaldrNetworkFacade implements HLNetworkFacade {
    public final HLGaldrClient client;

    public HLGaldrNetworkFacade(HLGaldrClient client) {
        this.client = client;
    }

    /**
     * The account client's result as a typed promise: resolved with its value or rejected with its
     * error.
     */
    @SuppressWarnings("unchecked")
    public static <T> Promise<T, Throwable, Void> promise(Deferred deferred) {
        // A fresh jdeferred2 deferred bridges the two promise kinds: the account client's success
        // callback resolves it, its failure callback rejects it, and each callback returns its
        // input unchanged.
        DeferredObject<T, Throwable, Void> result = new DeferredObject<>();
        deferred.addBlocks(new Callback<Object>() {
            @Override
            public Object cb(Object value) {
                // The cast is unchecked and erased, so a value of the wrong type surfaces as a
                // ClassCastException only where a caller uses it.
                result.resolve((T) value);
                return value;
            }
        }, e -> {
            result.reject(e);
            return e;
        });
        return result.promise();
    }

    @Override
    public Promise<SessionMessage, Throwable, Void> sendSessionMessage(String sessionId, String blob) {
        return promise(client.sendSessionMessage(sessionId, blob));
    }

    @Override
    public Promise<Boolean, Throwable, Void> deleteSessionChat(String sessionId) {
        return promise(client.deleteSessionChat(sessionId));
    }

    @Override
    public Promise<String, Throwable, Void> uploadSessionResource(String sessionId, String mimeType, InputStream inputStream) {
        // The stream is handed on as is; this class neither reads nor closes it.
        return promise(client.uploadSessionResource(sessionId, mimeType, inputStream));
    }

    /**
     * Takes the session token, then the resource id, as GaldrNetworkDataSourceImpl passes them.
     */
    @Override
    public Promise<ResourceInfo, Throwable, Void> getResourceForChat(String sessionId, String resourceId) {
        return promise(client.getSessionResource(sessionId, resourceId));
    }
}
