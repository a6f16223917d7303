package com.renvevex.lime.hlsdk.client;

import com.renvevex.libballyhooj.client.models.ResourceInfo;
import com.renvevex.libballyhooj.client.models.SessionMessage;

import java.io.InputStream;

import org.jdeferred2.Promise;

/**
 * The account server's session chat calls, as the chat screens use them.
 */
public interface HLNetworkFacade {
    Promise<SessionMessage, Throwable, Void> sendSessionMessage(String sessionId, String blob);

    Promise<Boolean, Throwable, Void> deleteSessionChat(String sessionId);

    Promise<String, Throwable, Void> uploadSessionResource(String sessionId, String mimeType, InputStream inputStream);

    Promise<ResourceInfo, Throwable, Void> getResourceForChat(String resourceId, String chatId);
}
