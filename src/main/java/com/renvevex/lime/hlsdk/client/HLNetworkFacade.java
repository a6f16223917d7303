/*
 * Each call returns a jdeferred2 promise that resolves with the server's typed answer or rejects
 * with the Throwable. HLGaldrNetworkFacade implements it over HLGaldrClient.
 */
package com.renvevex.lime.hlsdk.client;

import com.renvevex.libballyhooj.client.models.ResourceInfo;
import com.renvevex.libballyhooj.client.models.SessionMessage;

import java.io.InputStream;

import org.jdeferred2.Promise;

/**
 * The account-server calls that the out-of-call chat makes for a session.
 */
public interface HLNetworkFacade {

    Promise<SessionMessage, Throwable, Void> sendSessionMessage(String sessionId, String blob);

    Promise<Boolean, Throwable, Void> deleteSessionChat(String sessionId);

    Promise<String, Throwable, Void> uploadSessionResource(String sessionId, String mimeType, InputStream inputStream);

    /**
     * HLGaldrNetworkFacade forwards both arguments, in this order, to the client's
     * getSessionResource.
     */
    Promise<ResourceInfo, Throwable, Void> getResourceForChat(String resourceId, String chatId);
}
