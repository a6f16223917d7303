/*
 * Minimal contract that fetches one workbox by numeric id as a map promise.
 */
package com.renvevex.lime.hlsdk.client.workbox;

import java.util.Map;

import org.jdeferred2.Promise;

public interface WorkboxProvider {
    Promise<Map<String, Object>, Throwable, Void> getWorkboxById(int contextId);
}
