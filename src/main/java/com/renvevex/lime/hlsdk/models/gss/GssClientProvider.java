/*
 * Hands out the GssClientInterface instance to code that needs one.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.gss.GssClientInterface;

public interface GssClientProvider {
    GssClientInterface getGssClient();
}
